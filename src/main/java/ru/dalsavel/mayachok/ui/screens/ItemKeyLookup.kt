/*
 * Maps a grid index to the key of the item at that index.
 */
package ru.dalsavel.mayachok.ui.screens

internal class ItemKeyLookup<T>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
