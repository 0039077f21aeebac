/*
 * Maps a grid index to the content type of the item at that index.
 */
package ru.dalsavel.mayachok.ui.screens

internal class ItemContentTypeLookup<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
