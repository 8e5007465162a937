/*
 * Draws one ticker-tape entry as a pill-shaped, tappable row showing the symbol, price and 24-hour
 * change of the MarketToken at the given index. Tapping it converts the token with toTokenDetail
 * and hands the result to onOpenToken. A missing price or change shows a dash, and the change is
 * colored by its sign.
 */
package com.mibeza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TickerTapeItem(
    private val items: List<*>,
    private val onOpenToken: (TokenDetail) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a MarketToken, or this cast throws.
        val token = items[index] as MarketToken
        // Compose clamps the 999.dp corner radius to half the row's size, so the clip and border
        // draw fully rounded ends. Because clickable comes before padding, taps on the padding
        // also open the token.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(rnInputBg)
                .border(1.dp, rnBorder, RoundedCornerShape(999.dp))
                .clickable { onOpenToken(token.toTokenDetail()) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                token.symbol,
                color = rnText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.width(6.dp))

            // formatPrice runs only on a non-null price, and a null price shows an em dash.
            Text(
                token.price?.let(::formatPrice) ?: "—",
                color = rnTextSecondary,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )

            Spacer(Modifier.width(6.dp))

            val change = token.change24h
            // A null change is muted, zero or positive is primary blue, and negative is the error
            // color.
            val changeColor = when {
                change == null -> textMuted
                change >= 0 -> rnPrimaryBlue
                else -> rnError
            }
            // Only non-negative values get an added plus, because negative values already carry a
            // minus. For example, 2.36 gives "+2.4%", 0.0 gives "+0.0%" and -3.0 gives "-3.0%".
            // The decimal separator follows the default locale.
            Text(
                change?.let { pct ->
                    if (pct >= 0) "+${"%.1f".format(pct)}%" else "${"%.1f".format(pct)}%"
                } ?: "—",
                color = changeColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
