package com.wx.scf

/**
 * Platform services the Spark client library calls back for: the keys of its encrypted database,
 * opening links, and the network state.
 */
interface PlatformUtilsCallback {
    fun onStoreKey(alias: String, bytes: ByteArray)

    fun onGetKey(alias: String): ByteArray

    fun onCreateKey(alias: String): ByteArray

    fun onDeleteKey(alias: String)

    fun onOpenLinkInDefaultBrowser(url: String?)

    fun onBrowseToFile(file: String?)

    fun onIsNetworkConnectivityAvailable(): Boolean
}
