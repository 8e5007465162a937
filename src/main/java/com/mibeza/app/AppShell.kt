/*
 * Hosts the Compose root of the app. It applies a dark Material theme built from the shared rn
 * colors and keeps wallet, selected tab and overlay state in MibeZaApp. From that state it shows a
 * token detail, a board detail or the tabbed MainShell. Screens get callbacks that set detail or
 * sector, and the root then recomposes to the matching route. Wallet changes from the Me tab flow
 * back through onWalletChanged into the root state.
 */
package com.mibeza.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Maps the shared rn palette onto Material roles so that stock Material components pick up the app
 * colors. onPrimary is a near-black green so text stays readable on the primary color.
 */
private val MemeColorScheme = darkColorScheme(
    primary = rnPrimaryBlue,
    onPrimary = Color(0xFF04220F),
    secondaryContainer = Color(0xFF0F3D26),
    onSecondaryContainer = rnPrimaryBlue,
    background = rnBackground,
    onBackground = rnText,
    surface = rnCard,
    onSurface = rnText,
    surfaceVariant = rnInputBg,
    onSurfaceVariant = rnTextSecondary,
    error = rnError,
    outline = rnBorder,
)

@Composable
fun MibeZaApp(walletController: WalletController) {
    MaterialTheme(colorScheme = MemeColorScheme) {
        Surface(color = rnBackground) {
            val scope = rememberCoroutineScope()
            // The wallet is read from the controller only when this composable first enters
            // composition. After that it changes only through onWalletChanged. It uses remember
            // rather than rememberSaveable, so it is not kept across activity recreation.
            var wallet by remember { mutableStateOf(walletController.load()) }
            // Only the tab is saveable. After recreation the last tab returns, but any open token
            // or board detail is gone.
            var tab by rememberSaveable { mutableStateOf(MainTab.Markets) }
            var detail by remember { mutableStateOf<TokenDetail?>(null) }
            var sector by remember { mutableStateOf<String?>(null) }
            // Back closes the token detail first, then the board detail.
            BackHandler(enabled = detail != null || sector != null) {
                // Detail is checked before sector. If a token was opened from a board, the first
                // back press returns to that board and the second closes it.
                when {
                    detail != null -> detail = null
                    else -> sector = null
                }
            }
            // These local vals let the compiler smart-cast the delegated state to non-null inside
            // the branches below.
            val currentDetail = detail
            val currentSector = sector
            when {
                // Token detail wins over board detail because sector is left set while a token is
                // open. Closing the token clears only detail, so the board view shows again.
                currentDetail != null -> TokenDetailRoute(wallet, walletController, currentDetail) { detail = null }.Content()
                // The board route gets a callback that sets detail, which makes a token open on
                // top of the board.
                currentSector != null -> BoardDetailRoute(currentSector, { detail = it }) { sector = null }.Content()
                // With no overlay open, the tabbed shell is shown. All navigation is passed in as
                // lambdas that write the root state.
                !wallet.connected -> MainShell(
                    selectedTab = tab,
                    onSelectTab = { tab = it },
                    wallet = wallet,
                    walletController = walletController,
                    onWalletChanged = { wallet = it },
                    onOpenToken = { detail = it },
                    onOpenSector = { sector = it },
                )
                else -> MainShell(
                    selectedTab = tab,
                    onSelectTab = { tab = it },
                    wallet = wallet,
                    walletController = walletController,
                    onWalletChanged = { wallet = it },
                    onOpenToken = { detail = it },
                    onOpenSector = { sector = it },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(
    selectedTab: MainTab,
    onSelectTab: (MainTab) -> Unit,
    wallet: WalletState,
    walletController: WalletController,
    onWalletChanged: (WalletState) -> Unit,
    onOpenToken: (TokenDetail) -> Unit,
    onOpenSector: (String) -> Unit,
) {
    // The context is captured during composition because startActivity is called later, from the
    // click handler.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedTab.label, color = rnText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) },
                actions = {
                    IconButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/example_profile"))) }) {
                        // Tapping this badge fires an ACTION_VIEW intent for an external profile
                        // URL, which the system hands to whatever app handles web links.
                        XLogoMark()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = rnBackground),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = rnBackground) {
                // The bar draws one item per MainTab entry, in declaration order. Adding an entry
                // also needs an icon branch below, or the when stops being exhaustive.
                MainTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = selectedTab == item,
                        onClick = { onSelectTab(item) },
                        icon = {
                            Icon(
                                when(item) {
                                    MainTab.Markets -> Icons.Default.ShowChart
                                    MainTab.Boards -> Icons.Default.ViewModule
                                    MainTab.Search -> Icons.Default.Search
                                    MainTab.Me -> Icons.Default.Person
                                },
                                contentDescription = item.label,
                            )
                        },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
            // The screen object for the selected tab is built fresh on each recomposition, and its
            // Content is then called. Each screen gets only the callbacks it needs.
            when (selectedTab) {
                MainTab.Markets -> MarketsTabScreen(onOpenToken).Content()
                MainTab.Boards -> BoardsTabScreen(onOpenSector).Content()
                MainTab.Search -> SearchTabScreen(onOpenToken, onOpenSector).Content()
                // Me is the only tab that gets the wallet and its controller. Its onWalletChanged
                // updates the wallet held in MibeZaApp, so a connect or disconnect there reaches
                // every route.
                MainTab.Me -> MeTabScreen(wallet, walletController, onWalletChanged, onOpenToken).Content()
            }
        }
    }
}

/**
 * Draws an 18dp white rounded square with a bold black letter, used as the profile-link icon.
 * Matching fontSize and lineHeight at 11sp keeps the glyph centered in the small box.
 */
@Composable
private fun XLogoMark() {
    Box(
        modifier = Modifier
            .size(18.dp)
            .background(Color.White, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text("X", color = Color.Black, fontSize = 11.sp, lineHeight = 11.sp, fontWeight = FontWeight.Black)
    }
}
