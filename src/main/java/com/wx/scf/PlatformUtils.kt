/*
 * Answers callback requests by forwarding key operations to a new EncryptionUtils built on the
 * application context, and handles link opening and connectivity checks itself. Key callbacks take
 * unprefixed aliases and hand back raw encoded key bytes, so callers never see the RSA wrapping or
 * the preference storage. Errors from the keystore and cipher calls are not caught here and reach
 * the caller.
 */
package com.wx.scf

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.cisco.uc.impl.SparkLogging
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

open class PlatformUtils(private val applicationContext: Context) : PlatformUtilsCallback {

    /**
     * Log tag for the key callbacks, kept apart from the tag EncryptionUtils uses.
     */
    val KEYSTORE_TAG = "KEYSTORE_TAG"
    /**
     * Stores the given encryption key under the alias, replacing the key pair
     * that protects it.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class,
            NoSuchPaddingException::class)
    override fun onStoreKey(alias: String, bytes: ByteArray) {
        SparkLogging.d(KEYSTORE_TAG, "Store key of size: ${bytes.size} bytes")
        // The Boolean result is dropped; a failure shows up only as a thrown exception.
        EncryptionUtils(applicationContext).storeNewDBKey(alias, bytes)
    }

    /**
     * Returns the existing encryption key for the alias, creating one if none is stored.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun onGetKey(alias: String): ByteArray {
        SparkLogging.d(KEYSTORE_TAG, "Requesting existing key for alias '$alias'")
        // With reset false, the saved key is returned when both entries exist; otherwise a new
        // 32-byte key is created, saved and returned.
        val secretKey = EncryptionUtils(applicationContext).getOrCreateDatabaseKey(alias, false)
        return secretKey.encoded
    }

    /**
     * Creates a new encryption key for the alias, to be used as pass-phrase
     * for the database encryption.
     */
    @Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
            IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun onCreateKey(alias: String): ByteArray {
        SparkLogging.d(KEYSTORE_TAG, "Requesting new key for alias '$alias'")
        // Passing reset=true replaces both the key pair and the saved key, so data encrypted under
        // the previous key for this alias can no longer be unwrapped here.
        return EncryptionUtils(applicationContext).getOrCreateDatabaseKey(alias, true).encoded
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun onDeleteKey(alias: String) {
        SparkLogging.d(KEYSTORE_TAG, "Delete existing key for alias '$alias'")
        // Removes the keystore pair and the saved preference value for the alias.
        EncryptionUtils(applicationContext).deleteKey(alias)
    }


    /**
     * Opens a browser hitting the url input
     */
    override fun onOpenLinkInDefaultBrowser(url: String?) {
        // ACTION_VIEW with the parsed URI lets the system pick whichever app handles its scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        applicationContext.startActivity(intent)
    }

    override fun onBrowseToFile(file: String?) {
    }

    override fun onIsNetworkConnectivityAvailable(): Boolean {
        // A missing service makes the safe call give null, which reports no connectivity.
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, so the result is true only
        // for a present network that reports itself connected.
        return info != null && info.isConnected
    }
}
