/*
 * Wraps one private SharedPreferences file with typed getters and setters. Writes are batched:
 * every put and remove goes into one lazily created editor that is not persisted until apply() is
 * called, while reads go straight to the stored values, so a value put but not yet applied is not
 * seen by the getters. Sets, serialized objects and dates are built on the basic types: objects as
 * Base64 text of Java serialization, dates as epoch milliseconds.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Base64InputStream
import android.util.Base64OutputStream
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Collections
import java.util.Date

internal abstract class PushwizeBasePreferences(context: Context, sharedPreferencesName: String) {

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    /**
     * Pending editor shared by all writes; null when nothing is waiting to be applied.
     */
    private var editor: SharedPreferences.Editor? = null

    private fun getEditor(): SharedPreferences.Editor {

        // Locking on this, as apply() does, keeps two threads from creating separate editors whose
        // changes would be applied apart.
        synchronized(this) {
            var e = editor

            if (e == null) {

                e = sharedPreferences.edit()
                editor = e
            }

            return e
        }
    }

    @Synchronized
    fun apply() {
        val e = editor

        if (e != null) {

            e.apply()
            // Dropping the editor makes the next write start a fresh batch instead of reusing one
            // already applied.
            editor = null
        }
    }

    fun getEntries(): Map<String, *> {
        return sharedPreferences.all
    }

    fun isSet(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    fun remove(key: String) {
        if (PushwizeLog.LOG_ENABLED) {
            Log.d("Pushwize", "Remove '$key' from preferences.")
        }

        getEditor().remove(key)
    }

    fun clear() {

        // Uses its own editor and applies it at once, so the clear does not wait for apply().
        sharedPreferences.edit()
                .apply {
                    clear()
                    apply()
                }
    }

    /* Boolean helpers */

    fun putBoolean(key: String, value: Boolean) {
        getEditor().putBoolean(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /* Int helpers */

    fun putInt(key: String, value: Int) {
        getEditor().putInt(key, value)
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    /* Long helpers */

    fun putLong(key: String, value: Long) {
        getEditor().putLong(key, value)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    /* String helpers */

    fun putString(key: String, value: String?) {
        getEditor().putString(key, value)
    }

    fun getString(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /* Set<String> helpers */

    fun putStringSet(key: String, value: Set<String>?) {
        getEditor().putStringSet(key, value)
    }

    fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? {

        val set = getStringSetInternal(key, defaultValue)
        // Callers get a read-only view, so they cannot change the set returned by
        // SharedPreferences.
        return if (set == null) null else Collections.unmodifiableSet(set)
    }

    private fun getStringSetInternal(key: String, defaultValue: Set<String>?): Set<String>? {

        /* First try the built in functionality. */
        try {
            return sharedPreferences.getStringSet(key, defaultValue)
        } catch (e: ClassCastException) {

            /* Fall back to a serialized Set; use default if not found. */
            val found = getSerializable(key, null)
                    ?: return defaultValue

            // Reached when the key holds another type, such as the Base64 string written by
            // putSerializable; only a Set whose items are all Strings is accepted, anything else
            // gives the default.
            if (found !is Set<*>) {

                if (PushwizeLog.LOG_ENABLED) {
                    Log.w("Pushwize", String.format("The data stored for key %s is not a Set: %s encountered.", key, found.javaClass.name))
                }

                return defaultValue
            }

            /* Check for the type. */
            for (o in found) {

                if (o !is String) {

                    if (PushwizeLog.LOG_ENABLED) {
                        Log.w("Pushwize", String.format("The Set stored for key %s contains items other than String: %s encountered.", key, o?.javaClass?.name))
                    }

                    return defaultValue
                }
            }

            /* Success. */

            @Suppress("UNCHECKED_CAST")
            return found as Set<String>
        }

    }

    /* Serializable helpers */

    @Throws(IOException::class)
    fun putSerializable(key: String, value: Serializable?) {

        val baos = ByteArrayOutputStream()
        // Base64 encoding happens inside the stream chain, so the bytes are ASCII text that
        // survives storage as a String; use closes the chain, which flushes the encoder's final
        // bytes.
        ObjectOutputStream(Base64OutputStream(baos, Base64.DEFAULT)).use { oos -> oos.writeObject(value) }
        val serialized = baos.toByteArray()

        putString(key, String(serialized))
    }

    fun getSerializable(key: String, defaultValue: Serializable?): Serializable? {

        /* Read the Base64 encoded String; use default if not found. */
        val found = getString(key, null) ?: return defaultValue

        val serialized = found.toByteArray()

        try {

            // Decodes in the reverse order of putSerializable: the string's bytes pass through
            // Base64 decoding and then Java deserialization.
            ByteArrayInputStream(serialized).use { bais ->
                ObjectInputStream(Base64InputStream(bais, Base64.DEFAULT)).use { ois ->
                    val o = ois.readObject()
                    return if (o is Serializable) o else defaultValue
                }
            }
        } catch (e: IOException) {

            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", "Failed to read serialized preferences item. " + e.message)
            }

        } catch (e: ClassNotFoundException) {

            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", "Failed to read serialized preferences item. " + e.message)
            }
        }

        // Reached after a read or class lookup failure, so a corrupt entry is logged and reads as
        // the default instead of throwing.
        return defaultValue
    }

    /* Date helpers */

    fun putDate(key: String, value: Date) {
        putLong(key, value.time)
    }

    fun putCurrentDate(key: String) {
        putDate(key, Date())
    }

    fun getDate(key: String, defaultValue: Date?): Date? {
        // Long.MIN_VALUE marks a missing key, so a Date stored with exactly that time also reads
        // as the default.
        val millis = getLong(key, java.lang.Long.MIN_VALUE)
        return if (millis != java.lang.Long.MIN_VALUE) Date(millis) else defaultValue
    }

    /* Helper for reading and writing classes. */

    fun putOrRemoveClass(key: String, clazz: Class<*>?) {

        // A null class removes the key, so a later read returns the caller's default.
        if (clazz != null) {
            putString(key, clazz.name)
        } else {
            remove(key)
        }
    }

    /**
     * Close failures are only logged, never rethrown.
     */
    fun closeStream(stream: Closeable) {
        try {
            stream.close()
        } catch (e: IOException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.w("Pushwize", "Failed to close stream when reading or writing preferences.", e)
            }
        }

    }
}
