/*
 * Renders one token holding as a bordered, clickable card inside a lazy list. The class is invoked
 * with an index, looks the holding up in its list and wraps HoldingCardContent in a Card whose
 * click action is remembered per context and holding. Both the card click and the trailing icon
 * button start a view intent for the DEXSCREENER_URL page of the holding's mint address.
 */
package com.mibeza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Renders one holding as a bordered card.
class MeScreenHoldingItem(
    private val items: List<Holding>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes the list directly, so it must contain every index the lazy list passes in; an
        // out-of-range index throws.
        val item = items[index]
        // Keyed on both context and holding, so the lambda is rebuilt only when either changes and
        // the card keeps the same click instance across recompositions.
        val onClick = remember(key1 = context, key2 = item) {
            holdingClickAction(context, item)
        }
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = rnCard)
        ) {
            HoldingCardContent(item)
        }
    }
}

/** Opens DexScreener's page for the holding's mint. */
fun holdingClickAction(context: Context, holding: Holding): () -> Unit = {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$DEXSCREENER_URL/${holding.mintAddress}")))
}

@Composable
fun HoldingCardContent(holding: Holding) {
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(holding.imageUri, holding.symbol)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives this column all leftover width, which pushes the amount column and the
        // icon button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(holding.symbol, color = rnText, fontWeight = FontWeight.SemiBold)
            Text(shortAddress(holding.mintAddress), color = textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Prefers the preformatted amount string when present; only a null string falls back
            // to formatting the numeric uiAmount.
            Text(holding.uiAmountString ?: holding.uiAmount.formatTokenBalance(), color = rnText, fontFamily = FontFamily.Monospace)
            Text(holding.tokenProgram.label, color = textMuted, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.width(8.dp))
        // Builds a new action on each recomposition, unlike the card's remembered one, but both
        // open the same page.
        IconButton(onClick = holdingClickAction(context, holding)) {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in DexScreener", tint = textMuted)
        }
    }
}
