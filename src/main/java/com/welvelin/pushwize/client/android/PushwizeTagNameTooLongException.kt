/*
 * Signals a tag name longer than the allowed length, keeping that limit readable by callers.
 */
package com.welvelin.pushwize.client.android

import java.util.Locale

class PushwizeTagNameTooLongException(tag: String, val tagNameLengthLimit: Int) : PushwizeRegistrationDataException(String.format(
        Locale.ROOT, "Tag name too long: \"%s\" shouldn't exceed %d characters", tag, tagNameLengthLimit)) {
}
