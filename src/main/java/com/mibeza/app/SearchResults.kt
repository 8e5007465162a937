package com.mibeza.app

/**
 * Token and tweet matches are held as two separate, independently sized lists.
 */
data class SearchResults(
    val tokens: List<TokenBasic>,
    val tweets: List<TweetResult>
)

/** A tweet match; nothing reads its fields yet. */
class TweetResult
