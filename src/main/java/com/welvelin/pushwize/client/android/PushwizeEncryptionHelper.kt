/*
 * Keeps the device's EC key pair and auth secret in PushwizePreferences, each created on first
 * request under the object's lock so concurrent callers get one value. decryptFromJwt reads the
 * private key that getPublicKeyStr stores, so the public key must have been requested before any
 * encrypted push can be opened. Decryption agrees a secret with the header's ephemeral key, turns
 * it into the AES key with concatKdf and opens the AES-GCM ciphertext; every failure on that path
 * comes out as one PushwizeException.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Payload encryption. It is off unless the remote configuration turns it on. The device then sends
 * its P-256 public key and an auth secret at registration, and the server sends the custom fields
 * of a push as a JWE (compact form, `ECDH-ES` with `A128GCM` or `A256GCM`) in `PNS-Encrypted-Payload`.
 */
internal object PushwizeEncryptionHelper {
    private const val KEY_PUBLIC_KEY = "encryptionDevicePublicKey"
    private const val KEY_PRIVATE_KEY = "encryptionDevicePrivateKey"
    private const val KEY_AUTH_SECRET = "encryptionAuthSecret"

    fun isEncryptionEnabled(context: Context): Boolean =
        PushwizePreferences.getInstance(context).isEncryptionEnabled == true

    fun isPayloadEncrypted(rawData: Map<String, String>): Boolean =
        !rawData[PushwizeConstants.PUSH_BUNDLE_FIELD_ENCRYPTED_PAYLOAD].isNullOrEmpty()

    /** The device's public key (X.509, Base64), made on first use. */
    @Synchronized
    fun getPublicKeyStr(context: Context): String? {
        val preferences = PushwizePreferences.getInstance(context)
        preferences.getString(KEY_PUBLIC_KEY, null)?.let { return it }
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = generator.generateKeyPair()
        preferences.putString(KEY_PRIVATE_KEY, encode(keyPair.private.encoded))
        preferences.putString(KEY_PUBLIC_KEY, encode(keyPair.public.encoded))
        preferences.apply()
        return preferences.getString(KEY_PUBLIC_KEY, null)
    }

    @Synchronized
    fun getAuthSecretStr(context: Context): String? {
        val preferences = PushwizePreferences.getInstance(context)
        preferences.getString(KEY_AUTH_SECRET, null)?.let { return it }
        // 16 random bytes, which Base64 turns into 24 characters.
        preferences.putString(KEY_AUTH_SECRET, encode(ByteArray(16).also { SecureRandom().nextBytes(it) }))
        preferences.apply()
        return preferences.getString(KEY_AUTH_SECRET, null)
    }

    /** Decrypts the JWE into the string fields of its JSON payload. */
    @Throws(PushwizeException::class)
    fun decryptFromJwt(context: Context, jwt: String?): Map<String, String> {
        try {
            // Segments are header, encrypted key, IV, ciphertext and tag; the second stays unread
            // because direct ECDH-ES agreement leaves it empty.
            val parts = jwt!!.split('.')
            val header = JSONObject(String(decodeUrl(parts[0])))
            val enc = header.getString("enc")
            val privateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(
                Base64.decode(PushwizePreferences.getInstance(context).getString(KEY_PRIVATE_KEY, null)!!, Base64.NO_WRAP))) as ECPrivateKey
            val epk = header.getJSONObject("epk")
            // Sign 1 reads the coordinates as unsigned, so a first byte of 0x80 or more stays
            // positive.
            val point = ECPoint(BigInteger(1, decodeUrl(epk.getString("x"))), BigInteger(1, decodeUrl(epk.getString("y"))))
            val ephemeralKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, privateKey.params))
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(privateKey)
            agreement.doPhase(ephemeralKey, true)
            // "A128GCM" gives a 128-bit key; any other value, such as "A256GCM", gives 256 bits.
            val key = concatKdf(agreement.generateSecret(), enc, if (enc == "A128GCM") 128 else 256)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, decodeUrl(parts[2])))
            // The additional data is the header segment as received, not its decoded JSON;
            // anything else fails the tag check.
            cipher.updateAAD(parts[0].toByteArray(Charsets.US_ASCII))
            // Java's GCM cipher expects the tag after the ciphertext; a wrong key or altered data
            // throws here.
            val payload = JSONObject(String(cipher.doFinal(decodeUrl(parts[3]) + decodeUrl(parts[4])), Charsets.UTF_8))
            // Each top-level value becomes its toString: {"n":5} maps n to "5".
            return payload.keys().asSequence().associateWith { payload.get(it).toString() }
        } catch (e: Exception) {
            throw PushwizeException("Failed to decrypt the push payload.", e)
        }
    }

    /** RFC 7518 4.6.2: Concat KDF with SHA-256, empty PartyUInfo and PartyVInfo. */
    private fun concatKdf(sharedSecret: ByteArray, algorithm: String, keyBits: Int): ByteArray {
        fun lengthPrefixed(bytes: ByteArray) = intBytes(bytes.size) + bytes
        val digest = MessageDigest.getInstance("SHA-256")
        // Counter 1: a single SHA-256 round gives 256 bits, enough for either key size.
        digest.update(intBytes(1))
        digest.update(sharedSecret)
        // AlgorithmID is the enc value, length-prefixed: "A128GCM" enters as 00 00 00 07 followed
        // by its seven bytes.
        digest.update(lengthPrefixed(algorithm.toByteArray(Charsets.US_ASCII)))
        digest.update(lengthPrefixed(ByteArray(0)))
        digest.update(lengthPrefixed(ByteArray(0)))
        // The key length in bits, e.g. 128 as 00 00 00 80.
        digest.update(intBytes(keyBits))
        // Keeps 16 of the 32 digest bytes for 128 bits, all 32 for 256.
        return digest.digest().copyOf(keyBits / 8)
    }

    private fun intBytes(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeUrl(text: String) = Base64.decode(text, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
