/*
 * Maps a grid index to its span by looking up the item and calling the span lambda with the grid's
 * span scope as receiver.
 */
package ru.dalsavel.mayachok.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLookup<T>(
    val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        spanScope: LazyGridItemSpanScope,
        index: Int
    ) = span(spanScope, items[index])
}
