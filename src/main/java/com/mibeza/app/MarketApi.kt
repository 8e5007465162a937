/*
 * Fetches market, sector, search, wallet and swap data from a JSON HTTP backend and turns each
 * response into the app's model objects. Every public call is a suspend function that moves to
 * Dispatchers.IO, builds an endpoint path with URL-encoded parameters, and hands it to
 * requestJson, which performs a blocking GET and throws on any non-2xx status. Each reader then
 * takes the "data" object, or an empty one, and maps fields with opt defaults, so missing fields
 * produce defaults instead of exceptions. Every token list goes through parseTokenRows, which also
 * drops rows whose mintAddress repeats.
 */
package com.mibeza.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object MarketApi {
    suspend fun getOverview(): MarketOverview = withContext(Dispatchers.IO) {
        // A blank body becomes an empty object in requestJson, so a reply without "data" yields an
        // overview made entirely of the defaults below.
        val data = requestJson("/markets/overview").optJSONObject("data") ?: JSONObject()
        val indexObj = data.optJSONObject("index") ?: JSONObject()

        MarketOverview(
            index = MexIndex(
                id = indexObj.optString("id", "mex50"),
                name = indexObj.optString("name", "MEX 50"),
                value = indexObj.optDouble("value", 0.0),
                change24h = indexObj.optDouble("change24h", 0.0),
                constituents = indexObj.optInt("constituents", 0),
                updatedAt = indexObj.optString("updatedAt")
            ),
            tape = parseTokenRows(data.optJSONArray("tape")),
            movers = parseTokenRows(data.optJSONArray("movers")),
            listings = parseTokenRows(data.optJSONArray("listings")),
            updatedAt = data.optString("updatedAt")
        )
    }

    suspend fun getSectors(): List<SectorSummary> = withContext(Dispatchers.IO) {
        val data = requestJson("/markets/sectors").optJSONObject("data") ?: JSONObject()
        val array = data.optJSONArray("sectors") ?: JSONArray()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val topSymbols = item.optJSONArray("topSymbols") ?: JSONArray()
            // change24h stays null when absent or not numeric, unlike tokenCount, which falls back
            // to 0.
            SectorSummary(
                id = item.optString("id"),
                name = item.optString("name"),
                description = item.optString("description"),
                tokenCount = item.optInt("tokenCount", 0),
                change24h = item.optNullableDouble("change24h"),
                topSymbols = (0 until topSymbols.length()).map { symbolIndex -> topSymbols.optString(symbolIndex) }
            )
        }
    }

    suspend fun getSector(id: String): SectorDetail = withContext(Dispatchers.IO) {
        // The id is form-encoded into the path, so "a b" is sent as "a+b".
        val data = requestJson("/markets/sectors/${URLEncoder.encode(id, "UTF-8")}")
            .optJSONObject("data") ?: JSONObject()
        // When the payload lacks id or name, the requested id fills both.
        SectorDetail(
            id = data.optString("id", id),
            name = data.optString("name", id),
            description = data.optString("description"),
            tokens = parseTokenRows(data.optJSONArray("tokens"))
        )
    }

    suspend fun searchTokens(query: String, limit: Int = 20): List<MarketToken> = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(query, "UTF-8")
        // The query is encoded so characters such as & or = cannot split the query string; limit
        // is an Int and is inserted as is.
        val data = requestJson("/search?q=$encoded&type=all&limit=$limit").optJSONObject("data") ?: JSONObject()
        parseTokenRows(data.optJSONArray("tokens"))
    }

    suspend fun getWalletHoldings(walletAddress: String): Pair<Double, List<Holding>> =
        withContext(Dispatchers.IO) {
            // The first element of the returned pair is the "sol" field, or 0.0 when absent.
            val balance = payloadObject(
                requestJson("/wallet/balance?walletAddress=${URLEncoder.encode(walletAddress, "UTF-8")}")
            )
            val tokens = balance.optJSONArray("tokens") ?: JSONArray()
            val holdings = buildList {
                for (i in 0 until tokens.length()) {
                    val item = tokens.getJSONObject(i)
                    val amount = item.optDouble("uiAmount", 0.0)
                    // A missing uiAmount defaults to 0.0 and fails this check, so zero or absent
                    // balances never reach the holdings list.
                    if (amount > 0) {
                        add(
                            Holding(
                                mintAddress = item.optString("mintAddress"),
                                symbol = item.optString("symbol", "TOKEN"),
                                amount = amount
                            )
                        )
                    }
                }
            }
            (balance.optDouble("sol", 0.0) to holdings)
        }

    /** Quotes buying the token at outputMint with amountSol SOL. */
    suspend fun getSwapQuote(outputMint: String, amountSol: Double): SwapQuote = withContext(Dispatchers.IO) {
        // amountSol is written with Double.toString, so 0.5 is sent as "0.5" but 0.0001 as
        // "1.0E-4".
        val data = payloadObject(
            requestJson("/swap/quote?outputMint=${URLEncoder.encode(outputMint, "UTF-8")}&amount=$amountSol")
        )
        // outputAmount stays the raw string; a blank or missing priceImpact becomes null.
        SwapQuote(
            outputAmount = data.optString("outputAmount"),
            priceImpact = data.optString("priceImpact").ifBlank { null }
        )
    }

    /** Builds the swap transaction (base64) for walletAddress to sign and send. */
    suspend fun prepareSwap(walletAddress: String, outputMint: String, amountSol: Double): SwapPreparation =
        withContext(Dispatchers.IO) {
            val data = payloadObject(
                requestJson(
                    "/swap/prepare?walletAddress=${URLEncoder.encode(walletAddress, "UTF-8")}" +
                        "&outputMint=${URLEncoder.encode(outputMint, "UTF-8")}&amount=$amountSol"
                )
            )
            // transaction is an empty string when the payload has none; expectedOutput is null
            // when missing or not numeric.
            SwapPreparation(
                transaction = data.optString("transaction"),
                expectedOutput = data.optNullableDouble("expectedOutput")
            )
        }

    private fun payloadObject(json: JSONObject): JSONObject = json.optJSONObject("data") ?: JSONObject()

    private fun parseTokenRows(array: JSONArray?): List<MarketToken> {
        // A missing array yields an empty list rather than an error.
        if (array == null) return emptyList()
        // distinctBy keeps the first row per mintAddress in original order, so two rows with the
        // same mint leave one, and rows lacking mintAddress all share "" and collapse into one.
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val sectors = item.optJSONArray("sectors") ?: JSONArray()
            // pairCreatedAt is null only when missing or JSON null; a non-numeric value reads as 0
            // through optLong.
            MarketToken(
                mintAddress = item.optString("mintAddress"),
                symbol = item.optString("symbol", "UNKNOWN"),
                name = item.optString("name", "Unknown Token"),
                imageUri = item.optString("imageUri").ifBlank { null },
                price = item.optNullableDouble("price"),
                change24h = item.optNullableDouble("change24h"),
                marketCap = item.optNullableDouble("marketCap"),
                volume24h = item.optNullableDouble("volume24h"),
                liquidityUsd = item.optNullableDouble("liquidityUsd"),
                sectors = (0 until sectors.length()).map { sectorIndex -> sectors.optString(sectorIndex) },
                pairCreatedAt = if (item.isNull("pairCreatedAt")) null else item.optLong("pairCreatedAt"),
                pairUrl = item.optString("pairUrl").ifBlank { null }
            )
        }.distinctBy { token -> token.mintAddress }
    }

    private fun requestJson(endpoint: String): JSONObject {
        // The system property points a run or test at another backend.
        val fullUrl = System.getProperty("mibeza.apiBaseUrl", "https://backend.example/api") + endpoint
        // The cast holds for http and https URLs; the request is not sent until the response code
        // is read.
        val connection = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-api-key", "YOUR_API_KEY")
            // Timeouts are in milliseconds: 15 s to connect, 20 s per read.
            connectTimeout = 15000
            readTimeout = 20000
        }

        // Reading responseCode sends the request and blocks until headers arrive; a timeout
        // surfaces here as an exception.
        val responseCode = connection.responseCode
        // errorStream can be null when the server sends no body, so the safe calls leave raw as
        // "".
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (responseCode !in 200..299) {
            // The message carries the status, URL and error body for callers to surface.
            throw IllegalStateException("API error $responseCode at $fullUrl: $raw")
        }
        // A non-blank body that is not a JSON object throws JSONException from this constructor.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }
}

/** The value at key, or null when it is missing, JSON null or not a number. */
internal fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }
