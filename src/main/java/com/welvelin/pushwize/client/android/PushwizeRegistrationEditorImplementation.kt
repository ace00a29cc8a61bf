/*
 * Collects pending changes to push and in-app flags, tags, properties and language on an editor
 * object, and `commit` writes them all to `PushwizePreferences` in one pass. Setters only touch
 * the pending fields and return the editor so calls can be chained. `commit` locks on the
 * preferences object and reads the stored values first. It then writes the merged state and
 * enforces the per-device property limit. Last, it hands the values it read at the start to a
 * synchronization task scheduled through `PushwizeExecutor`.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.util.Locale

internal class PushwizeRegistrationEditorImplementation(
    private val context: Context,
    private val preferences: PushwizePreferences
): PushwizeRegistrationEditor {
    /**
     * Null means the flag is left as stored; only a non-null value is written by commit.
     */
    private var pushEnabled: Boolean? = null
    private var inAppEnabled: Boolean? = null
    /**
     * Null means no full replacement was requested; when set, it becomes the base that tagsToAdd
     * and tagsToRemove are then applied to.
     */
    private var tagsToSet: MutableSet<String>? = null
    private val tagsToAdd = HashSet<String>()
    private val tagsToRemove = HashSet<String>()
    /**
     * Same role as tagsToSet: null keeps the stored properties as the base for the pending adds
     * and removals.
     */
    private var propertiesToSet: Map<String, String>? = null
    private val propertiesToAdd: MutableMap<String, String> = HashMap()
    private val propertiesToRemove: MutableSet<String> = HashSet()
    private var language: Locale? = null

    override fun enablePush(): PushwizeRegistrationEditorImplementation {
        pushEnabled = true
        return this
    }

    override fun disablePush(): PushwizeRegistrationEditorImplementation {
        pushEnabled = false
        return this
    }

    override fun setInAppEnabled(enabled: Boolean): PushwizeRegistrationEditor {
        inAppEnabled = enabled
        return this
    }

    @Throws(PushwizeTagNameTooLongException::class)
    override fun addTag(tag: String?): PushwizeRegistrationEditorImplementation {
        if (tag != null) {
            validateTag(tag)
            // A tag that is both added and removed cancels out, compared ignoring case:
            // removeTag("News") then addTag("news") drops "News" from the removals and queues
            // "news" for adding.
            if (containsItem(tagsToRemove, tag)) {
                tagsToRemove.removeAll { it.equals(tag, ignoreCase = true) }
            }

            // Stored with its exact case, because tagsToAdd is a plain HashSet and only
            // containsItem ignores case.
            tagsToAdd.add(tag)
        } else {
            warn("The tag is null, not adding")
        }

        return this
    }

    override fun removeTag(tag: String?): PushwizeRegistrationEditorImplementation {
        if (tag != null) {
            // Mirror of addTag: a pending add is cancelled ignoring case before the removal is
            // queued.
            if (containsItem(tagsToAdd, tag)) {
                tagsToAdd.removeAll { it.equals(tag, ignoreCase = true) }
            }

            tagsToRemove.add(tag)
        } else {
            warn("The tag is null, not removing")
        }

        return this
    }

    @Throws(PushwizeTagNameTooLongException::class)
    override fun setTags(tags: Set<String>?): PushwizeRegistrationEditorImplementation {
        if (tags != null) {
            val visitedTags = mutableSetOf<String>()
            // visitedTags.add returns false for a lowercase form already seen, so only the first
            // spelling is kept; for ["News", "news", "Sport"] the result is ["News", "Sport"].
            val uniqueTags = tags.filter { item ->
                visitedTags.add(item.lowercase())
            }
            // Validation runs before anything is cleared, so a too-long tag throws and leaves the
            // pending adds and removes untouched.
            uniqueTags.forEach { validateTag(it) }
            tagsToAdd.clear()
            tagsToRemove.clear()
            tagsToSet = HashSet(uniqueTags)
        } else {
            warn("The tags argument is null, not replacing")
        }

        return this
    }

    override fun putProperty(key: String, value: String): PushwizeRegistrationEditor {
        // Property keys match exactly, unlike tags, so "Color" and "color" are separate keys.
        if (propertiesToRemove.contains(key)) {
            propertiesToRemove.remove(key)
        }

        propertiesToAdd[key] = value
        return this
    }

    override fun removeProperty(key: String): PushwizeRegistrationEditor {
        if (propertiesToAdd.containsKey(key)) {
            propertiesToAdd.remove(key)
        }

        propertiesToRemove.add(key)
        return this
    }

    override fun setProperties(properties: Map<String, String>): PushwizeRegistrationEditor {
        propertiesToAdd.clear()
        propertiesToRemove.clear()
        // Copied into a new map, so later changes to the caller's map do not reach the pending
        // state.
        propertiesToSet = HashMap<String, String>().apply { putAll(properties) }
        return this
    }

    override fun setLanguage(locale: Locale): PushwizeRegistrationEditor {
        language = locale
        return this
    }

    @Throws(PushwizePropertyLimitExceededException::class)
    override fun commit() {
        commit(null)
    }

    @Throws(PushwizePropertyLimitExceededException::class)
    override fun commit(listener: PushwizeTaskListener?) {
        // The lock on the shared preferences object keeps the reads below and the writes that
        // follow from interleaving with another commit on the same preferences.
        synchronized(preferences) {
            // current state, handed to the synchronization task
            val oldPushEnabled = preferences.isPushEnabled
            val oldInAppFlag = preferences.isInAppEnabled
            val oldTags = preferences.tags
            val oldProperties: Map<String, String> = preferences.properties
            val oldQuietTime = preferences.quietTime
            val oldLanguage = preferences.language

            // save the new state to the preferences
            pushEnabled?.let { enabled ->
                debug("Persisting change: ",
                    if (pushEnabled == true) "enabling push"
                    else "disabling push"
                )
                preferences.isPushEnabled = enabled
            }
            inAppEnabled?.let { enabled ->
                debug("Persisting change: ",
                    if (inAppEnabled == true) "enabling in-app"
                    else "disabling in-app"
                )
                preferences.isInAppEnabled = enabled
            }
            language?.let { locale ->
                debug("Persisting change: ","changing language to " + locale.language)
                preferences.language = locale
            }
            // Tags are merged as base set, then adds, then removes. Removal comes last and ignores
            // case, so a stored "News" is dropped by a pending removal of "news".
            val newTags: MutableSet<String> =
                if (tagsToSet != null) {
                    debug("Persisting change: ","setting tags", tagsToSet!!)
                    // When tagsToSet is used, newTags is that same set object, so the additions
                    // and removals below also change the editor's tagsToSet.
                    tagsToSet ?:
                        preferences.tags.toMutableSet()
                } else {
                    preferences.tags.toMutableSet()
                }
            if (tagsToAdd.isNotEmpty()) {
                debug("Persisting change: ","adding tags", tagsToAdd)
                newTags.addAll(tagsToAdd)
            }
            if (tagsToRemove.isNotEmpty()) {
                debug("Persisting change: ","removing tags", tagsToRemove)
                newTags.removeAll { tag -> containsItem(tagsToRemove, tag) }
            }
            // Pending fields are not reset after commit, so calling commit again on the same
            // editor applies the same changes again.
            preferences.setTags(newTags)

            val newProperties: MutableMap<String, String> = HashMap()

            propertiesToSet?.let { newMap ->
                debug("Persisting change: ","setting properties", newMap.map { "${it.key} - ${it.value}" })
                newProperties.putAll(newMap)
            } ?: run {
                newProperties.putAll(preferences.properties)
            }
            if (propertiesToAdd.isNotEmpty()) {
                debug("Persisting change: ","adding properties", propertiesToAdd.map { "${it.key} - ${it.value}" })
                newProperties.putAll(propertiesToAdd)
            }
            if (propertiesToRemove.isNotEmpty()) {
                debug("Persisting change: ","removing properties", propertiesToRemove)
                propertiesToRemove.forEach { key -> newProperties.remove(key) }
            }

            val maxPropertyNumberPerDevice = preferences.maximumPropertyCountPerDevice

            // Example with a limit of 10: if 10 properties are saved and the merge yields 11, the
            // exception is thrown. Push, in-app, language and tags have already been written at
            // that point. No properties are saved and no sync task is scheduled.
            if (newProperties.size > maxPropertyNumberPerDevice) {
                val exception = PushwizePropertyLimitExceededException(maxPropertyNumberPerDevice)
                val savedPropertyCount = preferences.properties.size
                // The throw happens only when the stored set is within the limit. A device already
                // above it takes the branch below instead, so its existing keys can still be
                // updated.
                if (savedPropertyCount <= maxPropertyNumberPerDevice) {
                    throw exception
                }
                Log.e(
                    "Pushwize",
                    "User already has $savedPropertyCount properties " +
                            "saved but only $maxPropertyNumberPerDevice is allowed." +
                            " Properties have to be removed before new ones could be added.",
                    exception
                )

                // already over the limit: only values of keys that are saved already get updated
                val allowedProperties = oldProperties.keys
                // Keeps only merged entries whose key is already stored, so no new key is added
                // while over the limit.
                val propertiesToUpdate = newProperties.filter { (k, _) ->
                    allowedProperties.contains(k)
                }
                if (propertiesToUpdate.isNotEmpty()) {
                    if (PushwizeLog.LOG_ENABLED) {
                        Log.d(
                            "Pushwize",
                            "Following properties will be updated: ${propertiesToUpdate.keys.joinToString()}"
                        )
                    }
                    // Starts from the old map and overlays the updated values, so the stored key
                    // count does not grow.
                    val updatedProperties = oldProperties.toMutableMap()
                    updatedProperties.putAll(propertiesToUpdate)
                    preferences.setProperties(updatedProperties)
                }

                // These are the new keys that are dropped; they are only logged.
                val remainingNewProperties = newProperties
                    .minus(propertiesToUpdate.keys)

                if (remainingNewProperties.isNotEmpty() && PushwizeLog.LOG_ENABLED) {
                    Log.d(
                        "Pushwize",
                        "Maximum property count (${maxPropertyNumberPerDevice}) reached and " +
                                "certain properties won't be saved. You have to remove " +
                                "${(newProperties.size - maxPropertyNumberPerDevice) + 1} items before " +
                                "new properties could be added."
                    )
                    Log.d(
                        "Pushwize",
                        "Following keys won't be updated: ${remainingNewProperties.keys.joinToString()}"
                    )
                }
            } else {
                preferences.setProperties(newProperties)
            }

            // Scheduling stays inside the lock, after every preferences write for this commit is
            // done.
            val executor = PushwizeExecutor.getInstance()
            executor.executeTaskConditionallyAfterConfigUpdate(
                context,
                preferences,
                {
                    // Sync failures are logged and passed on, so the listener hears of them.
                    try {
                        // call() runs inside the lambda, so it happens whenever the executor runs
                        // the task, not at this point in commit.
                        return@executeTaskConditionallyAfterConfigUpdate PushwizeSynchronizationOfChangeTask(
                            context,
                            preferences,
                            oldPushEnabled,
                            oldInAppFlag,
                            oldTags,
                            oldProperties,
                            oldQuietTime,
                            oldLanguage
                        ).call()
                    } catch (e: PushwizeException) {
                        if (PushwizeLog.LOG_ENABLED) {
                            Log.e("Pushwize", "Failed to run SynchronizationOfChangeTask", e)
                        }
                        // Rethrown after logging so the executor, and through it the listener,
                        // sees the failure.
                        throw e
                    }
                },
                { true },
                listener
            )
        }
    }

    companion object {
        @JvmStatic
        @Throws(PushwizeTagNameTooLongException::class)
        @Synchronized fun validateTag(tag: String) {
            val length = tag.length
            if (length > PushwizeConstants.TAG_NAME_MAX_LENGTH) {
                throw PushwizeTagNameTooLongException(tag, PushwizeConstants.TAG_NAME_MAX_LENGTH)
            }
        }

        private fun warn(message: String) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", message)
            }
        }

        private fun debug(
            prefix: String,
            message: String,
            parameters: Collection<String>? = null
        ) {
            // The StringBuilder is only built while logging is enabled, so the message costs
            // nothing otherwise.
            if (PushwizeLog.LOG_ENABLED) {
                val builder = StringBuilder()

                builder.append(prefix)
                builder.append(message)

                // The parameters are appended as ": a, b" only when there are any; null and empty
                // both give just prefix plus message.
                if (!parameters.isNullOrEmpty()) {
                    builder.append(": ${parameters.joinToString(", ")}")
                }

                Log.d("Pushwize",builder.toString())
            }
        }
    }

    /**
     * Compares ignoring case, which is how the tag methods and commit match pending removals
     * against tags.
     */
    private fun containsItem(list: Set<String>, item: String): Boolean {
        return list.any { it.equals(item, ignoreCase = true) }
    }
}
