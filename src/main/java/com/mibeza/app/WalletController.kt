/*
 * Keeps one Solana Mobile Wallet Adapter client on mainnet and mirrors its session in the given
 * SharedPreferences. connect authorizes through the wallet and saves the first account's Base58
 * address, label and auth token. load rebuilds a connected state from those values without
 * contacting the wallet. disconnect wipes them, and signAndSendTransaction throws instead of
 * returning an error state.
 */
package com.mibeza.app

import android.content.SharedPreferences
import android.net.Uri
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult

/** Wraps the Solana Mobile Wallet Adapter session (connect / disconnect / sign). */
class WalletController(
    private val sender: ActivityResultSender,
    private val prefs: SharedPreferences,
) {
    /**
     * The adapter is built once per controller, so the token set below reflects prefs only at
     * construction time.
     */
    private val adapter = MobileWalletAdapter(
        connectionIdentity = ConnectionIdentity(
            identityUri = Uri.parse("https://identity.example"),
            iconUri = Uri.parse("favicon.ico"),
            identityName = "MibeZa",
        ),
    ).apply {
        blockchain = Solana.Mainnet
        // Restores the token written by connect, so a new controller starts from the earlier
        // authorization.
        authToken = prefs.getString(KEY_AUTH_TOKEN, null)
    }

    fun load(): WalletState {
        // A missing or blank saved key yields the default disconnected state; any non-blank value
        // counts as connected.
        val key = prefs.getString(KEY_PUBLIC_KEY, null).orEmpty()
        val label = prefs.getString(KEY_ACCOUNT_LABEL, null)
        return if (key.isBlank()) WalletState() else WalletState(key, label, connected = true)
    }

    suspend fun connect(): WalletState {
        // The block is empty, so the session does nothing beyond the authorization transact
        // performs, whose authResult supplies account and token.
        return when (val result = adapter.transact(sender) { }) {
            is TransactionResult.Success -> {
                // Only the first authorized account is used; first() throws if the list is empty.
                val account = result.authResult.accounts.first()
                val address = Base58Codec.encode(account.publicKey)
                // apply writes asynchronously, so the state returned below does not wait for the
                // save.
                prefs.edit()
                    .putString(KEY_PUBLIC_KEY, address)
                    .putString(KEY_ACCOUNT_LABEL, account.accountLabel)
                    .putString(KEY_AUTH_TOKEN, result.authResult.authToken)
                    .apply()
                WalletState(address, account.accountLabel, connected = true)
            }
            is TransactionResult.NoWalletFound -> WalletState(error = result.message)
            is TransactionResult.Failure -> WalletState(error = result.message)
        }
    }

    suspend fun disconnect(): WalletState {
        adapter.disconnect(sender)
        // clear removes every entry in these prefs, not only the three keys, so load afterwards
        // returns the default state.
        prefs.edit().clear().apply()
        return WalletState()
    }

    /** Has the user's mobile wallet sign and send the transaction; returns the first signature in Base58. */
    suspend fun signAndSendTransaction(transaction: ByteArray): String {
        val result = adapter.transact(sender) {
            signAndSendTransactions(arrayOf(transaction))
        }
        return when (result) {
            is TransactionResult.Success -> {
                val sigs = result.payload.signatures
                // Every failure, including a success with no signatures, surfaces as an
                // IllegalStateException from error.
                Base58Codec.encode(sigs.firstOrNull()
                    ?: error("No signature returned from wallet"))
            }
            is TransactionResult.NoWalletFound -> error(result.message)
            is TransactionResult.Failure -> error(result.message)
        }
    }

    private companion object {
        const val KEY_PUBLIC_KEY = "public_key"
        const val KEY_ACCOUNT_LABEL = "account_label"
        const val KEY_AUTH_TOKEN = "auth_token"
    }
}
