// Stand-in for the MibeZa market backend (its server can't be had here): a small HTTP server on
// 127.0.0.1 serving every endpoint that MarketApi calls, computed from a data file (the sample is
// stubs/backend/market-data.json: tokens, sector definitions with name keywords, wallet balances,
// the SOL price). Point the app at it with -Dmibeza.apiBaseUrl=<baseUrl>.
package com.mibeza.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MarketBackend(private val data: JSONObject = sample()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL that MarketApi prefixes to each endpoint. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    /** Runs on the request's own thread before each reply; a test can hold a reply back here. */
    var beforeReply: (URI) -> Unit = {}

    fun start(): MarketBackend {
        server.createContext("/api/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun respond(exchange: HttpExchange) {
        beforeReply(exchange.requestURI)
        val (status, body) = try {
            200 to JSONObject().put("data", route(exchange.requestURI.path.removePrefix("/api"), query(exchange.requestURI.rawQuery)))
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    private fun route(path: String, q: Map<String, String>): JSONObject = when {
        path == "/markets/overview" -> overview()
        path == "/markets/sectors" -> JSONObject().put("sectors", JSONArray(sectors().map { summary(it) }))
        path.startsWith("/markets/sectors/") -> sector(URLDecoder.decode(path.removePrefix("/markets/sectors/"), "UTF-8"))
        path == "/search" -> search(q["q"].orEmpty(), q["limit"]?.toIntOrNull() ?: 20)
        path == "/wallet/balance" -> balance(q["walletAddress"].orEmpty())
        path == "/swap/quote" -> quote(q).let { (_, out, impact) ->
            JSONObject().put("outputAmount", "%.4f".format(Locale.US, out)).put("priceImpact", "%.2f".format(Locale.US, impact))
        }
        path == "/swap/prepare" -> prepare(q)
        else -> throw HttpError(404, "No endpoint $path")
    }

    private class Sector(val json: JSONObject, val tokens: List<JSONObject>)

    private fun tokens(): List<JSONObject> = data.getJSONArray("tokens").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun JSONObject.num(key: String): Double? = if (isNull(key)) null else getDouble(key)

    /** Tokens whose symbol or name contains one of the sector's keywords, by 24h volume. */
    private fun sectors(): List<Sector> {
        val all = tokens()
        val defs = data.getJSONArray("sectors")
        return List(defs.length()) { i ->
            val def = defs.getJSONObject(i)
            val keywords = def.getJSONArray("keywords").let { k -> List(k.length()) { k.getString(it).lowercase() } }
            val matches = all.filter { t ->
                val text = (t.getString("symbol") + " " + t.getString("name")).lowercase()
                keywords.any { it in text }
            }
            Sector(def, matches.sortedByDescending { it.num("volume24h") ?: 0.0 })
        }
    }

    private fun row(token: JSONObject, sectors: List<Sector>): JSONObject {
        val row = JSONObject(token.toString())
        row.remove("pairAgeMinutes")
        row.put("sectors", JSONArray(sectors.filter { s -> s.tokens.any { it === token } }.map { it.json.getString("id") }))
        row.put("pairCreatedAt", token.num("pairAgeMinutes")?.let { System.currentTimeMillis() - (it * 60_000).toLong() } ?: JSONObject.NULL)
        return row
    }

    private fun rows(tokens: List<JSONObject>, sectors: List<Sector>) = JSONArray(tokens.map { row(it, sectors) })

    private fun overview(): JSONObject {
        val all = tokens()
        val sectors = sectors()
        val def = data.getJSONObject("index")
        // Constituents: the most liquid sector-classified tokens with a change and liquidity.
        val constituents = all.filter { t -> sectors.any { s -> s.tokens.any { it === t } } }
            .filter { it.num("change24h") != null && (it.num("liquidityUsd") ?: 0.0) > 0 }
            .sortedByDescending { it.num("liquidityUsd") }
            .take(def.getInt("size"))
        val liquidity = constituents.sumOf { it.num("liquidityUsd")!! }
        val change = if (liquidity > 0) constituents.sumOf { it.num("liquidityUsd")!! * it.num("change24h")!! } / liquidity else 0.0
        val now = Instant.now().toString()
        val index = JSONObject().put("id", def.getString("id")).put("name", def.getString("name"))
            .put("value", def.getDouble("base") * (1 + change / 100)).put("change24h", change)
            .put("constituents", constituents.size).put("updatedAt", now)
        val withChange = all.filter { it.num("change24h") != null }
        val listings = all.filter { (it.num("pairAgeMinutes") ?: Double.MAX_VALUE) <= 24 * 60 }
            .sortedBy { it.num("pairAgeMinutes") }
        return JSONObject().put("index", index)
            .put("tape", rows(all.sortedByDescending { it.num("volume24h") ?: 0.0 }.take(10), sectors))
            .put("movers", rows(withChange.sortedByDescending { abs(it.num("change24h")!!) }.take(10), sectors))
            .put("listings", rows(listings, sectors))
            .put("updatedAt", now)
    }

    private fun summary(sector: Sector): JSONObject {
        val changes = sector.tokens.mapNotNull { it.num("change24h") }
        return JSONObject().put("id", sector.json.getString("id")).put("name", sector.json.getString("name"))
            .put("description", sector.json.getString("description")).put("tokenCount", sector.tokens.size)
            .put("change24h", if (changes.isEmpty()) JSONObject.NULL else changes.average())
            .put("topSymbols", JSONArray(sector.tokens.take(3).map { it.getString("symbol") }))
    }

    private fun sector(id: String): JSONObject {
        val sectors = sectors()
        val sector = sectors.firstOrNull { it.json.getString("id") == id } ?: throw HttpError(404, "No sector $id")
        return JSONObject().put("id", id).put("name", sector.json.getString("name"))
            .put("description", sector.json.getString("description")).put("tokens", rows(sector.tokens, sectors))
    }

    private fun search(q: String, limit: Int): JSONObject {
        if (q.isBlank()) throw HttpError(400, "q is required")
        val needle = q.trim().lowercase()
        val found = tokens().filter { needle in it.getString("symbol").lowercase() || needle in it.getString("name").lowercase() }
        return JSONObject().put("tokens", rows(found.take(limit), sectors()))
    }

    private fun balance(address: String): JSONObject {
        val wallet = data.getJSONObject("wallets").optJSONObject(address) ?: throw HttpError(404, "Unknown wallet $address")
        return JSONObject().put("sol", wallet.getDouble("sol")).put("tokens", wallet.getJSONArray("tokens"))
    }

    /** Buying with SOL: the token bought, its amount, and the price impact on the pool in percent. */
    private fun quote(q: Map<String, String>): Triple<JSONObject, Double, Double> {
        val amount = q["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw HttpError(400, "amount must be a positive number of SOL")
        val token = tokens().firstOrNull { it.getString("mintAddress") == q["outputMint"] } ?: throw HttpError(404, "Unknown token ${q["outputMint"]}")
        val price = token.num("price") ?: throw HttpError(422, "${token.getString("symbol")} has no price")
        val usd = amount * data.getDouble("solPriceUsd")
        val liquidity = token.num("liquidityUsd") ?: 0.0
        val impact = usd / (liquidity + usd) * 100
        // The pool gives less as the order eats into it.
        return Triple(token, usd / price * (1 - impact / 100), impact)
    }

    private fun prepare(q: Map<String, String>): JSONObject {
        val wallet = q["walletAddress"].orEmpty()
        if (wallet.isBlank()) throw HttpError(400, "walletAddress is required")
        val (token, out, _) = quote(q)
        val lamports = (q.getValue("amount").toDouble() * 1_000_000_000).toLong()
        val message = "swap|$wallet|$SOL_MINT|${token.getString("mintAddress")}|$lamports|${"%.6f".format(Locale.US, out)}"
        return JSONObject().put("transaction", Base64.getEncoder().encodeToString(message.toByteArray())).put("expectedOutput", out)
    }

    companion object {
        const val SOL_MINT = "So11111111111111111111111111111111111111112"

        /** The sample data, from the test class path. */
        fun sample(): JSONObject =
            JSONObject(MarketBackend::class.java.getResource("/market-data.json")!!.readText())
    }
}
