/*
 * Builds a synchronization task triggered by local data changes by comparing the current
 * preferences with the old values passed in. The constructor computes the tag and property
 * differences once and decides whether the changes require a full sync.
 * shouldPerformSynchronization then runs the task if the base class asks for it or if any
 * difference exists. No fallback API call is provided.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import java.util.Locale

internal class PushwizeSynchronizationOfChangeTask(
    context: Context,
    preferences: PushwizePreferences,
    oldPushEnabled: Boolean,
    oldInAppEnabled: Boolean,
    oldTags: Set<String>,
    oldProperties: Map<String, String>,
    oldQuietTime: PushwizeQuietTime?,
    oldLanguage: Locale
) : PushwizeSynchronizationTask(context, preferences) {

    private val addedTags: Set<String>

    private val removedTags: Set<String>

    private val addedProperties: Map<String, String>

    private val removedProperties: Map<String, String>

    private val changedProperties: Map<String, String>

    private val changesRequireFullSync: Boolean

    init {
        val pushEnabled = preferences.isPushEnabled
        val inAppEnabled = preferences.isInAppEnabled
        val language = preferences.language
        val tags = preferences.tags
        val properties = preferences.properties
        val quietTime = preferences.quietTime

        addedTags = difference(tags, oldTags)
        removedTags = difference(oldTags, tags)
        addedProperties = properties.differenceByKey(oldProperties)
        removedProperties = oldProperties.differenceByKey(properties)
        // Holds keys present in both maps whose value differs, keeping the old value: old {a=1}
        // and new {a=2} give {a=1}.
        changedProperties = oldProperties.differenceByValue(properties)

        // A single added or removed tag alone does not force a full sync, but two changes do: one
        // added plus one removed gives 2 > 1. Any property addition, removal or value change
        // forces one, and so does a quiet time that appeared, disappeared or changed.
        changesRequireFullSync = pushEnabled != oldPushEnabled ||
                inAppEnabled != oldInAppEnabled ||
                oldLanguage != language ||
                (quietTime == null) xor (oldQuietTime == null) ||
                (quietTime != null && quietTime != oldQuietTime) ||
                addedTags.size + removedTags.size > 1 ||
                (addedProperties.size + removedProperties.size) > 0 ||
                changedProperties.isNotEmpty()
    }

    override val name =
        "Synchronization due to data changes"

    override fun shouldPerformSynchronization(preferences: PushwizePreferences) =
        super.shouldPerformSynchronization(preferences) ||
                changesRequireFullSync ||
                addedTags.isNotEmpty() ||
                removedTags.isNotEmpty() ||
                addedProperties.isNotEmpty() ||
                removedProperties.isNotEmpty() ||
                changedProperties.isNotEmpty()

    override fun getNoActionApiCall(
        context: Context,
        preferences: PushwizePreferences
    ): PushwizeApiCall<*>? {
        return null
    }

    companion object {

        /**
         * Returns the elements of set1 that are not in set2. It works on a copy of set1, so
         * neither argument is modified.
         */
        private fun <T> difference(set1: Set<T>, set2: Set<T>): Set<T> {
            val newSet = HashSet(set1)
            newSet.removeAll(set2)
            return newSet
        }

        /**
         * Returns the entries whose key is absent from other. Values are ignored, so a changed
         * value is not reported here.
         */
        private fun <T> Map<T, T>.differenceByKey(other: Map<T, T>): Map<T, T> {
            val result = mutableMapOf<T, T>()
            forEach { (key, value) ->
                if (!other.containsKey(key))
                    result[key] = value
            }
            return result
        }

        private fun <T> Map<T, T>.differenceByValue(other: Map<T, T>): Map<T, T> {
            val result = mutableMapOf<T, T>()
            forEach { (key, value) ->
                if (other.containsKey(key) && other[key] != value)
                    result[key] = value
            }
            return result
        }
    }
}
