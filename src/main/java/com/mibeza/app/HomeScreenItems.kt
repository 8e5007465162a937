/*
 * Each function returns a composable lambda whose LazyItemScope receiver lets it be passed
 * directly as lazy-list item content.
 */
package com.mibeza.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Section headers and the empty state of the home screen list.
 */
internal fun tickerTapeTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("TICKER TAPE")
}

internal fun topMoversTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("TOP MOVERS")
}

internal fun newListingsTitle(): @Composable LazyItemScope.() -> Unit = {
    SectionTitle("NEW LISTINGS")
}

/**
 * Shown when no tokens pass the filters; the text points the user to pull-to-refresh.
 */
internal fun marketsQuietEmptyState(): @Composable LazyItemScope.() -> Unit = {
    EmptyState("Markets are quiet right now", "No tokens passed the live filters. Pull to refresh.")
}
