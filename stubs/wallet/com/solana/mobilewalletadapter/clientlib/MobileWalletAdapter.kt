// Stand-in for the Solana Mobile Wallet Adapter client and the wallet app behind it (no registry
// here serves either): only the members WalletController calls. The "wallet" is one Ed25519 key
// pair read from the key file that the system property mibeza.walletKeyFile names (the sample is
// stubs/wallet/sample-wallet.key); it approves every request and signs transactions with that key
// for real. Sending to the Solana network is left out. With no key file set it answers
// NoWalletFound, as the real client does when no wallet app is installed.
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import java.io.File
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

sealed class Solana(val chainId: String) {
    object Mainnet : Solana("solana:mainnet")
}

class AuthorizedAccount(val publicKey: ByteArray, val accountLabel: String?)

class AuthorizationResult(val authToken: String, val accounts: List<AuthorizedAccount>)

class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
}

/** What a transact block may ask of the authorized wallet. */
class AdapterOperations internal constructor(private val key: PrivateKey) {
    suspend fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult =
        SignAndSendTransactionsResult(
            Array(transactions.size) { i ->
                Signature.getInstance("Ed25519").run {
                    initSign(key)
                    update(transactions[i])
                    sign()
                }
            },
        )
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    var blockchain: Solana = Solana.Mainnet
    var authToken: String? = null

    /** Authorizes (reusing authToken when set), then runs block against the wallet. */
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T,
    ): TransactionResult<T> {
        val path = System.getProperty(KEY_FILE_PROPERTY)
        if (path.isNullOrBlank()) return TransactionResult.NoWalletFound("No compatible wallet found.")
        return try {
            // Line 1: the PKCS#8 private key, line 2: the X.509 public key, both base64.
            val (privateLine, publicLine) = File(path).readLines().filter { it.isNotBlank() }
            val keys = KeyFactory.getInstance("Ed25519")
            val privateKey = keys.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateLine.trim())))
            val encodedPublic = keys.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicLine.trim()))).encoded
            // The raw 32-byte key ends the X.509 encoding.
            val publicKey = encodedPublic.copyOfRange(encodedPublic.size - 32, encodedPublic.size)
            val token = authToken ?: UUID.randomUUID().toString()
            authToken = token
            val auth = AuthorizationResult(token, listOf(AuthorizedAccount(publicKey, "Sample wallet")))
            TransactionResult.Success(AdapterOperations(privateKey).block(auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: e.toString(), e)
        }
    }

    /** Revokes the current authorization. */
    suspend fun disconnect(sender: ActivityResultSender) {
        authToken = null
    }

    private companion object {
        const val KEY_FILE_PROPERTY = "mibeza.walletKeyFile"
    }
}
