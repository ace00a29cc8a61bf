/*
 * Holds six optional place-name fields describing one location and renders them as a single
 * bracketed line with short labels.
 */
package com.welvelin.pushwize.client.android

import java.util.Locale

/**
 * Every field defaults to null and is a var, so an instance can start empty and be filled in piece
 * by piece.
 */
data class PushwizeGeotags(
        var countryCode: String? = null,
        var administrativeArea: String? = null,
        var subAdministrativeArea: String? = null,
        var locality: String? = null,
        var subLocality: String? = null,
        var postalCode: String? = null
) {
        override fun toString(): String {
                // Locale.ROOT keeps the output the same whatever the device locale is; a null
                // field prints as "null", so an instance with only countryCode "DE" gives "[CC=DE,
                // AA=null, SAA=null, L=null, SL=null, PC=null]".
                return String.format(Locale.ROOT,
                        "[CC=%s, AA=%s, SAA=%s, L=%s, SL=%s, PC=%s]",
                        countryCode,
                        administrativeArea,
                        subAdministrativeArea,
                        locality,
                        subLocality,
                        postalCode)
        }
}
