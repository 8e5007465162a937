// Stand-in for the Solana Mobile Wallet Adapter client (no registry here serves it): the handle
// through which the real client starts the wallet app for a result. This one starts nothing.
package com.solana.mobilewalletadapter.clientlib

import androidx.activity.ComponentActivity

class ActivityResultSender(val rootActivity: ComponentActivity)
