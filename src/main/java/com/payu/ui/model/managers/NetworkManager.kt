package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.payu.ui.model.utils.ViewUtils

/** Watches the connection once the checkout finds itself offline, and takes the no-internet message away when it is back. */
object NetworkManager {
    private var receiver: BroadcastReceiver? = null

    @Suppress("DEPRECATION")
    fun registerReceiver(context: Context) {
        // Only one receiver at a time, so a second call while waiting does nothing.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts that arrive while still offline are ignored.
                if (!ViewUtils.isInternetAvailable(context)) return
                ViewUtils.dismissSnackBar()
                // The receiver removes itself after the first broadcast that finds the connection
                // back. Clearing the field lets a later offline spell register again.
                context.applicationContext.unregisterReceiver(this)
                receiver = null
            }
        }
        // Registered on the application context so it outlives the screen that asked for it.
        context.applicationContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
