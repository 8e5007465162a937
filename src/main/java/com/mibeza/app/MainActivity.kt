package com.mibeza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender

class MainActivity : ComponentActivity() {
    // Created with the activity, before it is started, as the wallet adapter requires.
    private val sender = ActivityResultSender(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val walletController = WalletController(sender, getSharedPreferences("wallet", MODE_PRIVATE))
        setContent { MibeZaApp(walletController) }
    }
}
