package com.mibeza.app

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * X logo icon for the action that opens MibeZa on X; created once and reused.
 */
internal fun xLogoIcon(): @Composable () -> Unit {
    val cached = xLogoIcon
    // Later calls return the stored lambda, so every caller shares one instance.
    if (cached != null) {
        return cached
    } else {
        val created: @Composable () -> Unit = {
            Icon(painter = painterResource(id = R.drawable.ic_x_logo), "Open MibeZa on X", tint = MaterialTheme.colorScheme.onSurface)
        }
        xLogoIcon = created
        return created
    }
}

/**
 * Null until xLogoIcon() first runs; afterwards never reset.
 */
private var xLogoIcon: (@Composable () -> Unit)? = null
