package com.example.lalatvnative

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkSecurity {

    // True when the active network is a VPN or a system HTTP proxy is set
    fun isSecurityRiskDetected(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return true
        return !System.getProperty("http.proxyHost").isNullOrEmpty()
    }
}
