package com.wx.scf

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.cisco.uc.impl.SparkLogging
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * A wrapper around the Android KeyStore for database encryption keys
 */

class EncryptionUtils(private val context: Context) {

    companion object {
        /**
         * Companion values are mutable vars shared by every instance, so reassigning one changes
         * behavior for all callers; TAG labels every log line written here.
         */
        var TAG = "KeyStore"
        /**
         * The same provider name goes to KeyStore.getInstance and to the RSA KeyPairGenerator, so
         * generated pairs land in the store that getOrCreateDatabaseKey, storeNewDBKey and
         * deleteKey read.
         */
        var AndroidKeyStore = "AndroidKeyStore"
        // SharedPreferences file holding the encrypted symmetric keys, keyed by alias
        var SharedPrefNode = "com.webex.teams.db.prefs"
        var Algorithm_AES = "AES"
        /**
         * One transformation serves both wrapping and unwrapping, so changing it would leave keys
         * already stored in preferences undecryptable. With PKCS#1 v1.5 padding a 1024-bit RSA key
         * accepts at most 117 bytes of input, which the 32-byte AES key fits.
         */
        var TransformPadding = "RSA/ECB/PKCS1Padding"
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun createSymmetricKey(): SecretKey {
        // Create an AES symmetric key
        val keyGen = KeyGenerator.getInstance(Algorithm_AES)
        // 256 bits yields a 32-byte key, which encryptSymmetricKey later wraps with RSA.
        keyGen.init(256)
        val key = keyGen.generateKey()
        // Rebuilding the key as a SecretKeySpec from its raw bytes gives a key whose encoded form
        // can be passed to the RSA cipher.
        return SecretKeySpec(key.encoded, Algorithm_AES)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    private fun decryptSymmetricKey(encryptedKey: ByteArray, keyPair: KeyPair): SecretKey {
        // Retrieve the symmetric key from ByteArray and decrypt it with RSA private key
        val cipher = Cipher.getInstance(TransformPadding)
        // Only the private half of the pair is used; it stays in the Android KeyStore and the
        // cipher works with it from there.
        cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
        val decrypted = cipher.doFinal(encryptedKey)
        // The decrypted bytes are taken as the raw AES key; a wrong pair or corrupted input
        // surfaces as an exception from doFinal.
        return SecretKeySpec(decrypted, Algorithm_AES)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    private fun encryptSymmetricKey(symmetricKey: SecretKey, keyPair: KeyPair): ByteArray {
        // Encrypt symmetric key with RSA public key
        val cipher = Cipher.getInstance(TransformPadding)
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.public)
        // For a 1024-bit key the output is 128 bytes, which Base64.DEFAULT turns into 172
        // characters plus line breaks.
        return cipher.doFinal(symmetricKey.encoded)
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generateAsymmetricKey(alias: String): KeyPair {
    // Generate a new RSA asymmetric key with a given alias
        return generateAsymmetricKey21(alias)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    private fun generateAsymmetricKey21(alias: String): KeyPair {
        val keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, AndroidKeyStore)
        val notBefore = Calendar.getInstance()
        val notAfter = Calendar.getInstance()
        // The certificate is valid from now for 20 years.
        notAfter.add(Calendar.YEAR, 20)

        // The serial number is always 1 and the subject embeds the alias, e.g. alias db-key-abc
        // gives CN=db-key-abc CA Certificate.
        keyGenerator.initialize(KeyPairGeneratorSpec.Builder(context).setAlias(alias)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(X500Principal("CN=$alias CA Certificate"))
                .setStartDate(notBefore.time)
                .setEndDate(notAfter.time)
                .setKeySize(1024)
                .build())

        // Generating the pair also stores it under the alias in the Android KeyStore; the returned
        // pair is used directly without reading it back.
        val kp = keyGenerator.generateKeyPair()
        return kp
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class)
    private fun getAsymmetricKey(existingKeyStore: KeyStore, alias: String): KeyPair {
        // Retrieve RSA keys from the key store
        val privateKey = existingKeyStore.getKey(alias, null) as PrivateKey
        // Expects the alias to hold a private key entry with a certificate; the cast to PrivateKey
        // or the certificate lookup throws if either is absent.
        val publicKey = existingKeyStore.getCertificate(alias).publicKey
        return KeyPair(publicKey, privateKey)
    }

    /**
     * Takes the unprefixed name and runs makeAlias itself, so callers must not pass a value that
     * already went through makeAlias.
     */
    fun clearSharedPrefEntry(subAlias: String) {
        val alias = makeAlias(subAlias)
        val sharedPreferences = context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE)
        // Drop the stashed encrypted symmetric key for this alias
        if (sharedPreferences.contains(alias)) {
            val editor = sharedPreferences.edit()
            editor.remove(alias)
            // apply writes to disk asynchronously, but the in-memory preferences already lack the
            // entry when this returns.
            editor.apply()
        }
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteKey(alias: String) {
        val keyStore = KeyStore.getInstance(AndroidKeyStore)
        // An Android KeyStore must be loaded, with null parameters, before any entry can be read
        // or deleted.
        keyStore.load(null)
        keyStore.deleteEntry(makeAlias(alias))
        // Removing both the RSA pair and the wrapped AES key leaves nothing to recover the old key
        // from, so data encrypted with it becomes unreadable; the next getOrCreateDatabaseKey
        // builds a fresh pair and key.
        clearSharedPrefEntry(alias)
    }

    @SuppressLint("ApplySharedPref")
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Returns the AES key for subAlias, reusing the stored one when both the RSA pair and the
     * wrapped key exist. reset=true forces a new RSA pair and a new AES key, replacing the stored
     * entry for the alias.
     */
    fun getOrCreateDatabaseKey(subAlias: String, reset: Boolean = false): SecretKey {

        /**
         * Preferences map the key alias to the Base64-encoded encrypted symmetric key.
         */

        val alias = makeAlias(subAlias)
        SparkLogging.d(TAG, "Get or create for alias: $alias with reset set as: $reset")
        val existingKeyStore = KeyStore.getInstance(AndroidKeyStore)
        existingKeyStore.load(null)

        // reset is folded into this flag, so a reset follows the same path as a missing alias.
        val hasKeyPair = existingKeyStore.containsAlias(alias) && !reset
        val keyPair =
                if (hasKeyPair) {
                    SparkLogging.d(TAG, "Should already have asymmetric key")
                    // Get the RSA key pair for encryption/decryption of our symmetric key
                    getAsymmetricKey(existingKeyStore, alias)
                } else {
                    SparkLogging.d(TAG, "Gen new asymmetric key")
                    generateAsymmetricKey(alias)
                }

        // Three cases: pair and entry present decrypts the stored key; pair present but entry
        // missing keeps the pair and creates a new AES key; pair missing or reset creates both,
        // overwriting any old entry.
        return if (hasKeyPair && context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE).contains(alias)) {
            SparkLogging.d(TAG, "Decrypt existing symmetric key")
            val sharedPreferences = context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE)

            // contains was checked just above, so the value is expected to be present.
            val encryptedKeyB64 = sharedPreferences.getString(alias, null)
            SparkLogging.d(TAG, "Attempt to decrypt encoded symmetric key: $encryptedKeyB64")
            // We were able to extract the encrypted symmetric key from preferences: retrieve it
            val encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT)
            decryptSymmetricKey(encryptedKey, keyPair)
        } else {
            SparkLogging.d(TAG, "Create new symmetric key")
            // No key was found in preferences, or its key pair is gone (or reset requested): create a symmetric one and store it in preferences
            val symmetricKey = createSymmetricKey()

            val sharedPreferences = context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE)
            // Encrypt the symmetric key and stash the pair:  key alias -> symmetric key
            val editor = sharedPreferences.edit()
            // Only the RSA-wrapped key, never the raw AES key, is written to preferences.
            val encryptedKeyB64 = Base64.encodeToString(encryptSymmetricKey(symmetricKey, keyPair), Base64.DEFAULT)
            SparkLogging.d(TAG, "Stash encoded encrypted symmetric key: $encryptedKeyB64")
            editor.putString(alias, encryptedKeyB64)
            // The key is returned without waiting for the asynchronous write to reach disk.
            editor.apply()
            symmetricKey
        }
    }

    fun makeAlias(subAlias: String): String {
        // Example: subAlias "main" becomes "db-key-main"; this one string is both the key store
        // alias and the preferences key.
        return "db-key-$subAlias"
    }

    @SuppressLint("ApplySharedPref")
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class,
            NoSuchPaddingException::class)
    /**
     * Imports a raw AES key from the caller: any existing RSA pair for the alias is dropped, a new
     * one is generated, and the key is wrapped with it and stored, replacing any earlier
     * preferences entry.
     */
    fun storeNewDBKey(subAlias: String, existingSymmetricKeyEncoded: ByteArray): Boolean {
        // The given byte array represents the symmetric key encoded, recreate it and stash it

        val alias = makeAlias(subAlias)
        val existingKeyStore = KeyStore.getInstance(AndroidKeyStore)
        existingKeyStore.load(null)

        if (existingKeyStore.containsAlias(alias)) {
            SparkLogging.d(TAG, "Unexpectedly found an existing store entry for alias: $alias")
            // Deleting first ties the wrapped key to a freshly generated pair.
            existingKeyStore.deleteEntry(alias)
        }
        val keyPair = generateAsymmetricKey(alias)

        if (context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE).contains(alias)) {
            SparkLogging.d(TAG, "Shared prefs unexpectedly has existing entry of DB Key for alias; $alias")
        }

        // The bytes are not length-checked here; an empty array makes SecretKeySpec throw
        // IllegalArgumentException, and more than 117 bytes makes the RSA wrap fail.
        val symmetricKey = SecretKeySpec(existingSymmetricKeyEncoded, Algorithm_AES)

        val sharedPreferences = context.getSharedPreferences(SharedPrefNode, Context.MODE_PRIVATE)
        // Encrypt the symmetric key and stash the pair:  key alias -> symmetric key
        val editor = sharedPreferences.edit()
        val encryptedKeyB64 = Base64.encodeToString(encryptSymmetricKey(symmetricKey, keyPair), Base64.DEFAULT)
        SparkLogging.d(TAG, "Stash encoded encrypted sym key for $alias : $encryptedKeyB64")
        editor.putString(alias, encryptedKeyB64)
        editor.apply()


        // Returns true whenever it returns at all; every failure reaches the caller as an
        // exception instead.
        return true
    }
}
