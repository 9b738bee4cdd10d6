/*
 * Produces a payload-plus-HMAC-SHA256 signature string from a key, a version and JSON.
 */
package com.lorsalin.video.utils

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SignUtils {
    /**
     * Signs [json] for the risk API: "<base64 of json>.<hex HMAC-SHA256 of "version.json" keyed with
     * key>", so the server can read the data and check it with the same key.
     */
    fun sign(key: String, version: String, json: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 in all; negative bytes
        // format unsigned, e.g. -1 as "ff".
        val digest = mac.doFinal("$version.$json".toByteArray()).joinToString("") { "%02x".format(it) }
        return Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP) + "." + digest
    }
}
