package app.obroria.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that position. */
internal class VaultItemsSpanAt<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through so span can read maxLineSpan; an out-of-range index throws.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
