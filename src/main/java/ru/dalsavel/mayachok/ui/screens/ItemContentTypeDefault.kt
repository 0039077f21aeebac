/*
 * Content-type function that returns null for every item.
 */
package ru.dalsavel.mayachok.ui.screens

internal object ItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
