package com.privolin.android.ui

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

import retrofit2.HttpException

/**
 * Lenient ISO-8601 instant parser. A value with an explicit offset (`Z` or `±HH:MM`)
 * parses as a normal [Instant]; a value without one falls back to `LocalDateTime`
 * and is treated as UTC. Returns the epoch instant if the value is completely
 * unparseable.
 */
fun parseInstantLeniently(iso: String): Instant =
    runCatching { Instant.parse(iso) }
        .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }
        .getOrDefault(Instant.EPOCH)

/**
 * True if [t] is an HTTP 401 from the backend, i.e. the user is not signed in.
 * Used to return a friendly sign-in message instead of a raw backend error.
 */
fun isNotSignedIn(t: Throwable): Boolean = t is HttpException && t.code() == 401

/**
 * Turn a caught [Throwable] into a screen error string. If [signedOutMessage]
 * is supplied and the error is a 401, that friendly sign-in message is shown
 * instead of the raw error; otherwise the message includes the exception class
 * and detail, falling back to `t.toString()` when `t.message` is null.
 */
fun describeError(
    prefix: String,
    t: Throwable,
    signedOutMessage: String? = null,
): String {
    // The sign-in message is used only when one was supplied; otherwise a 401 is described like
    // any other error.
    if (signedOutMessage != null && isNotSignedIn(t)) return signedOutMessage
    // When message is null, toString() supplies the detail so it never reads "null".
    val detail = t.message ?: t.toString()
    // For example, prefix "Load failed" with IOException("timeout") gives "Load failed:
    // IOException: timeout".
    return "$prefix: ${t::class.simpleName}: $detail"
}
