/*
 * Holds the app's two shared Gson instances, each built once on first use from the same two
 * adapters, so maps and Ints read alike everywhere. They differ only in pretty printing.
 */
package com.lorsalin.video.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Built on first access. HTML characters are written unescaped, and output is pretty-printed.
 */
val GSON: Gson by lazy {
    val builder = GsonBuilder()
    // Map<String, Any> targets go through MapDeserializerDoubleAsIntFix and Int targets through
    // IntJsonDeserializer.
    builder.registerTypeAdapter(
        object : TypeToken<Map<String, Any>>() {}.type,
        MapDeserializerDoubleAsIntFix()
    )
        .registerTypeAdapter(Int::class.java, IntJsonDeserializer())
        .disableHtmlEscaping()
        .setPrettyPrinting()
    builder.create()
}

/**
 * Same adapters as GSON, but with compact output.
 */
val COMPACT_GSON: Gson by lazy {
    val builder = GsonBuilder()
    builder.registerTypeAdapter(
        object : TypeToken<Map<String, Any>>() {}.type,
        MapDeserializerDoubleAsIntFix()
    )
        .registerTypeAdapter(Int::class.java, IntJsonDeserializer())
        .disableHtmlEscaping()
    builder.create()
}
