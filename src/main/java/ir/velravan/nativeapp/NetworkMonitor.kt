package ir.velravan.nativeapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Connectivity state from ConnectivityManager. [onChanged] is called with the new state whenever
 * the default network comes or goes.
 */
class NetworkMonitor(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    var onChanged: ((Boolean) -> Unit)? = null

    var isOnline: Boolean = check()
        private set

    init {
        runCatching {
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = update()
                override fun onLost(network: Network) = update()
            })
        }
    }

    /** Reads the state again. */
    fun refresh() {
        isOnline = check()
    }

    private fun update() {
        val before = isOnline
        refresh()
        if (isOnline != before) onChanged?.invoke(isOnline)
    }

    private fun check(): Boolean {
        val caps = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) return true
        // Without capabilities for the default network, the connected state of the active network
        // decides.
        @Suppress("DEPRECATION")
        return connectivity?.activeNetworkInfo?.isConnected == true
    }
}
