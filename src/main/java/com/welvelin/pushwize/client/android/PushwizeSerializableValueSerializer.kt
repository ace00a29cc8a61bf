/*
 * Converts loosely typed Serializable values to and from a single JSON primitive by delegating to
 * the JsonPrimitive serializer. Serialization passes null, booleans, numbers and strings straight
 * through. Deserialization recovers strings, null, booleans and the narrowest fitting number.
 * Unsupported values are logged and become null on either path.
 */
package com.welvelin.pushwize.client.android

import java.io.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal object PushwizeSerializableValueSerializer : KSerializer<Serializable?> {

    private val delegateSerializer = JsonPrimitive.serializer()

    /**
     * Reusing the delegate's descriptor makes the schema identical to a plain JSON primitive.
     */
    override val descriptor: SerialDescriptor = delegateSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Serializable?) {
        encoder.encodeSerializableValue(delegateSerializer, value.toJsonPrimitive())
    }

    override fun deserialize(decoder: Decoder): Serializable? =
        decoder.decodeSerializableValue(delegateSerializer).toSerializableValue()

    private fun Serializable?.toJsonPrimitive(): JsonPrimitive {
        return when (this) {
            null -> JsonNull
            is JsonPrimitive -> this
            is Boolean -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is String -> JsonPrimitive(this)
            else -> {
                // Any other type, such as a list, is written as JSON null rather than failing, so
                // its value is lost.
                PushwizeLog.warning("Not supported type during serialization: $this", null)
                JsonNull
            }
        }
    }

    private fun JsonPrimitive.toSerializableValue(): Serializable? {
        // A quoted JSON string stays a String even when its text is "true" or "42". Only unquoted
        // content is interpreted below, with null and booleans compared ignoring case.
        if (isString) {
            return content
        } else if (content.equals("null", ignoreCase = true)) {
            return null
        } else if (content.equals("true", ignoreCase = true)) {
            return true
        } else if (content.equals("false", ignoreCase = true)) {
            return false
        }
        // Types are tried narrowest first: 5 becomes Int, 5000000000 overflows Int and becomes
        // Long, and 1.5 becomes Double.
        content.toIntOrNull()?.let { return it }
        content.toLongOrNull()?.let { return it }
        content.toDoubleOrNull()?.let { return it }
        PushwizeLog.warning("Not supported type during deserialization: $this", null)
        return null
    }
}
