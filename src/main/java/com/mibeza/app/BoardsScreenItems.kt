/*
 * Builds composable lambdas for a boards list: a sectors note and an empty-state row, usable as
 * lazy-list item content, and a back-arrow icon.
 */
package com.mibeza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver lets this be passed straight as item content; the body never uses it.
 */
internal fun sectorsNote(): @Composable LazyItemScope.() -> Unit = {
    Text(text = "Sectors are keyword-heuristic groupings of live Solana tokens. See About for methodology.", color = textMuted, style = MaterialTheme.typography.labelSmall)
}

/**
 * With no receiver, this fits an icon slot, and the auto-mirrored arrow flips in right-to-left
 * layouts.
 */
internal fun backIcon(): @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = rnText)
}

internal fun noTokensEmptyState(): @Composable LazyItemScope.() -> Unit = {
    EmptyState("No tokens in this board right now", "Nothing passed the live filters. Pull to refresh.")
}
