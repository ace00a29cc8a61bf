/*
 * Serializes a nullable Date as a string in PushwizeConstants.DATE_FORMAT with Locale.ROOT, and a
 * null Date as null. Each call creates its own SimpleDateFormat, so no formatter instance is
 * shared across threads. No time zone is set, so both formatting and parsing use the default time
 * zone.
 */
package com.welvelin.pushwize.client.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PushwizeDateSerializer : KSerializer<Date?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(serialName = "Instant", kind = PrimitiveKind.LONG)
    override fun deserialize(decoder: Decoder): Date? {
        val dateString = decoder.decodeString()

        // SimpleDateFormat.parse throws ParseException when the start of the string does not match
        // the pattern.
        return SimpleDateFormat(PushwizeConstants.DATE_FORMAT, Locale.ROOT).parse(dateString)
    }

    /**
     * A null date is encoded as null.
     */
    override fun serialize(encoder: Encoder, value: Date?) {
        if (value != null) {
            encoder.encodeString(SimpleDateFormat(PushwizeConstants.DATE_FORMAT, Locale.ROOT).format(value))
        } else {
            encoder.encodeNull()
        }
    }
}
