/*
 * Stores the watchlist as one JSON array string under a single key in private SharedPreferences.
 * Each call rereads and reparses the whole array through all, and each change writes the full list
 * back through persist, so there is no cache to keep in sync. Entries are matched by mintAddress,
 * and toggle inserts at the front to keep newest first.
 */
package com.mibeza.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Locally persisted watchlist, ordered newest first. */
object WatchlistStore {
    private const val PREFS = "watchlist"
    private const val KEY = "watchlist_json"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(context: Context): List<MarketToken> {
        val raw = prefs(context).getString(KEY, null) ?: return emptyList()
        // Any parse error, such as a non-array string or a non-object element, makes the whole
        // list empty, and the next persist overwrites the stored text.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { i ->
                val o = array.getJSONObject(i)
                MarketToken(
                    mintAddress = o.optString("mintAddress"),
                    symbol = o.optString("symbol", "UNKNOWN"),
                    name = o.optString("name", "Unknown Token"),
                    imageUri = o.optString("imageUri").ifBlank { null },
                    price = o.optNullableDouble("price"),
                    change24h = o.optNullableDouble("change24h"),
                    marketCap = o.optNullableDouble("marketCap"),
                    volume24h = o.optNullableDouble("volume24h"),
                    liquidityUsd = null,
                    pairUrl = o.optString("pairUrl").ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    fun contains(context: Context, mintAddress: String) =
        all(context).any { it.mintAddress == mintAddress }

    /** Adds the token (if absent) or removes it (if present). Returns the new starred state. */
    fun toggle(context: Context, token: MarketToken): Boolean {
        val current = all(context).toMutableList()
        val existing = current.indexOfFirst { it.mintAddress == token.mintAddress }
        // Example: with stored [A, B], toggling B removes it, saves [A] and returns false;
        // toggling C saves [C, A] and returns true.
        return if (existing >= 0) {
            current.removeAt(existing)
            persist(context, current)
            false
        } else {
            current.add(0, token)
            persist(context, current)
            true
        }
    }

    fun remove(context: Context, mintAddress: String) {
        // Removes every entry with that mint; an absent mint still rewrites the unchanged list.
        persist(context, all(context).filterNot { it.mintAddress == mintAddress })
    }

    private fun persist(context: Context, tokens: List<MarketToken>) {
        val array = JSONArray()
        tokens.forEach { t ->
            array.put(
                JSONObject()
                    .put("mintAddress", t.mintAddress)
                    .put("symbol", t.symbol)
                    .put("name", t.name)
                    .put("imageUri", t.imageUri ?: "")
                    .put("price", t.price ?: JSONObject.NULL)
                    .put("change24h", t.change24h ?: JSONObject.NULL)
                    .put("marketCap", t.marketCap ?: JSONObject.NULL)
                    .put("volume24h", t.volume24h ?: JSONObject.NULL)
                    .put("pairUrl", t.pairUrl ?: ""),
            )
        }
        prefs(context).edit().putString(KEY, array.toString()).apply()
    }
}
