package com.mibeza.app

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Renders one holding as a bordered card.
class MeScreenHoldingItem(
    private val items: List<Holding>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val item = items[index]
        val shape = RoundedCornerShape(16.dp)
        val colors = CardDefaults.cardColors(
            containerColor = rnCard
        )
        val modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, rnBorder, RoundedCornerShape(16.dp))
        // Keyed on context and item, so recompositions reuse one click action until either
        // changes.
        val onClick = remember(key1 = context, key2 = item) {
            holdingClickAction(context, item)
        }
        androidx.compose.material3.Card(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = colors
        ) {
            HoldingCardContent(item)
        }
    }
}
