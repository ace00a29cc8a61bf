/*
 * Converts a Locale to and from its BCP 47 language tag string.
 */
package com.welvelin.pushwize.client.android

import java.util.Locale

internal fun Locale.getLanguageCode(): String {
    return this.toLanguageTag()
}

internal fun String.asLocale(): Locale {
    return Locale.forLanguageTag(this)
}
