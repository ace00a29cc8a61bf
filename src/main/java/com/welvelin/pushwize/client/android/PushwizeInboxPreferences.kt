/*
 * Keeps inbox state in preferences: the listener's class name, the serialized item list and the
 * last update time, behind one shared instance. The listener is stored only as a class name and
 * rebuilt by reflection on every read, so each read returns a new instance or null. Items
 * round-trip as a serialized ArrayList. The stored update time is turned into an age in
 * milliseconds that callers compare against a limit. Each mutator calls apply after writing.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.io.IOException
import java.lang.reflect.Modifier
import java.util.Date

internal class PushwizeInboxPreferences private constructor(context: Context) : PushwizeGlobalPreferences(context) {
    companion object {
        private const val KEY_INBOX_MANAGER_LISTENER = "inboxManagerListener"
        private const val KEY_INBOX_ITEMS = "inboxItems"
        private const val KEY_LAST_INBOX_UPDATE_TIME = "lastInboxUpdateTime"

        /**
         * Created from whichever context reaches getInstance first; contexts passed later are
         * ignored.
         */
        private var sInstance: PushwizeInboxPreferences? = null

        /**
         * Synchronized so concurrent first calls cannot create two instances.
         */
        @Synchronized
        @JvmStatic
        fun getInstance(context: Context): PushwizeInboxPreferences {
            var localInstance = sInstance
            if (localInstance == null) {
                localInstance = PushwizeInboxPreferences(context)
                sInstance = localInstance
            }
            return localInstance
        }
    }

    fun setInboxManagerListener(listenerClass: Class<out PushwizeInboxManagerListener>?) {
        putOrRemoveClass(KEY_INBOX_MANAGER_LISTENER, listenerClass)
        apply()
    }

    val inboxManagerListener: PushwizeInboxManagerListener?
        get() {
            val className = getString(KEY_INBOX_MANAGER_LISTENER, null)
            // No stored name returns null without any reflection.
            if (className.isNullOrEmpty()) {
                return null
            }

            try {
                val foundClass = Class.forName(className)
                val clazz = validateInboxManagerListener(foundClass)
                // newInstance needs an accessible nullary constructor; the access and
                // instantiation failures are caught below.
                val listener = clazz?.newInstance()
                if (listener != null) {
                    return listener
                }
                // Reached when validation returned null, meaning the class is not a listener type
                // or is abstract.
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        String.format("Inbox manager listener class is invalid: %s", className)
                    )
                }
            } catch (e: ClassNotFoundException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        String.format("Inbox manager listener class not found: %s", className),
                        e
                    )
                }
            } catch (e: IllegalAccessException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        String.format(
                            "Inbox manager listener class or its nullary constructor is not accessible.: %s",
                            className
                        ),
                        e
                    )
                }
            } catch (e: InstantiationException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        String.format("Failed to instantiate inbox manager listener class: %s", className),
                        e
                    )
                }
            }
            // Every failure path ends here with null, after logging when enabled.
            return null
        }

    var inboxItems: List<PushwizeInboxItem>
        set(inboxItems) {
            try {
                // Copied into an ArrayList because the value has to be Serializable and the
                // List type does not promise that.
                putSerializable(KEY_INBOX_ITEMS, ArrayList(inboxItems))
                // Runs only if serialization succeeded; on IOException nothing is applied and the
                // old value stays.
                apply()
            } catch (e: IOException) {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e("Pushwize", "Failed to serialize inbox items", e)
                }
            }
        }

        get() {
            // An absent key yields an empty ArrayList.
            val serializable = getSerializable(KEY_INBOX_ITEMS, ArrayList<PushwizeInboxItem>())
            // The cast checks only that the value is a List, not its element types; any other
            // value gives a new empty list.
            @Suppress("UNCHECKED_CAST")
            return if (serializable is List<*>) serializable as MutableList<PushwizeInboxItem> else mutableListOf()
        }

    val lastInboxUpdateTime: Date?
        get() = getDate(KEY_LAST_INBOX_UPDATE_TIME, null)

    val lastInboxUpdateAge: Long?
        get() {
            val lastUpdateTime = lastInboxUpdateTime ?: return null
            // Age in milliseconds: stored 1000 and now 61000 give 60000. It is negative if the
            // clock moved back.
            return Date().time - lastUpdateTime.time
        }

    fun setLastInboxUpdateTime() {
        putCurrentDate(KEY_LAST_INBOX_UPDATE_TIME)
        apply()
    }

    fun clearLastInboxUpdateTime() {
        // With no stored time the age is null, so the update work downloads only when
        // updateIfNotAvailable is true.
        remove(KEY_LAST_INBOX_UPDATE_TIME)
        apply()
    }

    private fun validateInboxManagerListener(classToTest: Class<*>): Class<out PushwizeInboxManagerListener?>? {
        // Accepts only non-abstract classes assignable to the listener type; interfaces carry the
        // abstract modifier, so they are rejected too.
        return if (PushwizeInboxManagerListener::class.java.isAssignableFrom(classToTest) && !Modifier.isAbstract(
                classToTest.modifiers
            )
        ) {
            @Suppress("UNCHECKED_CAST")
            classToTest as Class<out PushwizeInboxManagerListener?>
        } else {
            null
        }
    }
}
