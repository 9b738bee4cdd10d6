/*
 * Turns Gson's parsed trees into plain Kotlin values. MapDeserializerDoubleAsIntFix walks a
 * JsonElement recursively into LinkedHashMaps, Lists, Booleans, Strings and the narrowest fitting
 * number. IntJsonDeserializer reads loose input into an Int. GsonExtensions registers both on the
 * app's Gson instances.
 */
package com.lorsalin.video.common

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Reads a JSON object as a map in which whole numbers become Int (or Long when too big) instead of Double. */
class MapDeserializerDoubleAsIntFix : JsonDeserializer<Map<String, Any>> {
    /**
     * The cast fails for a top-level array or primitive, which then gives an empty map.
     */
    @Suppress("UNCHECKED_CAST")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Map<String, Any> =
        read(json) as? Map<String, Any> ?: emptyMap()

    private fun read(e: JsonElement): Any? = when {
        // LinkedHashMap keeps the keys in JSON order, and JSON null values become null entries.
        e.isJsonObject -> LinkedHashMap<String, Any?>().apply { e.asJsonObject.entrySet().forEach { put(it.key, read(it.value)) } }
        e.isJsonArray -> e.asJsonArray.map(::read)
        e.isJsonPrimitive -> e.asJsonPrimitive.let { p ->
            when {
                p.isBoolean -> p.asBoolean
                p.isString -> p.asString
                else -> p.asNumber.toDouble().let { d ->
                    when {
                        // 2.5 stays a Double and 7.0 becomes the Int 7. 3000000000.0 is outside
                        // Int, so it is read again as a Long.
                        d % 1 != 0.0 -> d
                        d >= Int.MIN_VALUE && d <= Int.MAX_VALUE -> d.toInt()
                        else -> p.asLong
                    }
                }
            }
        }
        else -> null
    }
}

/** Reads an Int from a number, a numeric text ("12", "3.0") or a boolean; blank or bad text gives 0. */
class IntJsonDeserializer : JsonDeserializer<Int> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int {
        // Objects and arrays give 0.
        val p = json.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return 0
        return when {
            // toInt truncates toward zero, so 3.9 gives 3 and -2.9 gives -2, and values beyond Int
            // are clamped to its bounds.
            p.isNumber -> p.asNumber.toDouble().toInt()
            p.isBoolean -> if (p.asBoolean) 1 else 0
            else -> p.asString.trim().toDoubleOrNull()?.toInt() ?: 0
        }
    }
}
