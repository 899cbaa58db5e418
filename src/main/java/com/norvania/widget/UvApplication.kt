/*
 * Keeps the widget's periodic refresh scheduled and adds an immediate update when the screen turns
 * on or the device is unlocked. onCreate schedules the periodic job and registers a receiver for
 * those two broadcasts. The receiver throttles itself with a timestamp field, so a burst of events
 * triggers at most one refresh per 45 seconds.
 */
package com.norvania.widget

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class UvApplication : Application() {

    /**
     * Wall-clock time of the last screen-triggered refresh; the initial 0 lets the first event
     * through.
     */
    private var lastScreenRefreshMs = 0L

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> {
                    val now = System.currentTimeMillis()
                    // If the screen turns on and the device is unlocked 10 s later, the unlock
                    // event is skipped.
                    if (now - lastScreenRefreshMs < SCREEN_THROTTLE_MS) return
                    lastScreenRefreshMs = now
                    WidgetScheduler.schedulePeriodic(context.applicationContext)
                    WidgetUpdateWorker.enqueueImmediate(context.applicationContext)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        WidgetScheduler.schedulePeriodic(applicationContext)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenReceiver, filter)
        }
    }

    override fun onTerminate() {
        try {
            unregisterReceiver(screenReceiver)
        } catch (_: Exception) {
        }
        super.onTerminate()
    }

    companion object {
        private const val SCREEN_THROTTLE_MS = 45_000L
    }
}
