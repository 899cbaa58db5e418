/*
 * Home-screen widget provider that renders WidgetData into RemoteViews and wires the widget's tap
 * targets. The custom refresh broadcast, onUpdate and onEnabled all run WidgetRepository.refresh
 * on a background thread, keeping the broadcast alive with goAsync until it finishes. onUpdate and
 * onEnabled also reschedule the periodic job and enqueue an immediate worker run. The companion
 * object builds the two PendingIntents, and pushAll applies one RemoteViews to every placed widget
 * instance.
 */
package com.norvania.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import kotlinx.coroutines.runBlocking

class UvWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // The refresh button's broadcast is handled here and returns early, so it never reaches
        // the base class dispatch.
        if (intent.action == ACTION_REFRESH) {
            // goAsync keeps the receiver alive after onReceive returns, and finish in the finally
            // block releases it even if refresh throws.
            val pending = goAsync()
            Thread {
                try {
                    runBlocking {
                        WidgetRepository.refresh(context.applicationContext)
                    }
                } finally {
                    pending.finish()
                }
            }.start()
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        WidgetScheduler.schedulePeriodic(context)
        WidgetUpdateWorker.enqueueImmediate(context)
        val pending = goAsync()
        Thread {
            try {
                runBlocking {
                    WidgetRepository.refresh(context.applicationContext)
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    override fun onEnabled(context: Context) {
        WidgetScheduler.schedulePeriodic(context.applicationContext)
        WidgetUpdateWorker.enqueueImmediate(context.applicationContext)
        val pending = goAsync()
        Thread {
            try {
                runBlocking {
                    WidgetRepository.refresh(context.applicationContext)
                }
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val ACTION_REFRESH: String = "com.norvania.widget.ACTION_REFRESH"
        private const val REQ_REFRESH = 1002
        private const val REQ_PWA = 1003

        /**
         * FLAG_UPDATE_CURRENT updates an existing matching PendingIntent in place, and
         * FLAG_IMMUTABLE prevents the holder from altering the wrapped intent.
         */
        private fun immutableFlags(): Int =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        fun refreshIntent(context: Context): PendingIntent {
            val refreshIntent = Intent(context, UvWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            return PendingIntent.getBroadcast(
                context,
                REQ_REFRESH,
                refreshIntent,
                immutableFlags()
            )
        }

        fun pwaLaunchIntent(context: Context): PendingIntent {
            // FLAG_ACTIVITY_NEW_TASK is needed because the launch comes from the home screen,
            // outside any activity task.
            val openApp = Intent(context, PwaGatewayActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return PendingIntent.getActivity(
                context,
                REQ_PWA,
                openApp,
                immutableFlags()
            )
        }

        fun updateViews(context: Context, data: WidgetData): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_uv)
            views.setTextViewText(R.id.w_temp, data.tempText)
            views.setTextViewText(R.id.w_uv, data.uvText)
            views.setTextViewText(R.id.w_place, data.placeLabel)
            views.setTextViewText(R.id.w_updated, data.updatedText)
            views.setContentDescription(
                R.id.widget_refresh,
                context.getString(R.string.widget_refresh_cd)
            )
            // A tap anywhere on the widget opens the gateway activity, while the refresh view has
            // its own handler that sends the refresh broadcast.
            views.setOnClickPendingIntent(R.id.widget_root, pwaLaunchIntent(context))
            views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context))
            return views
        }

        fun pushAll(context: Context, data: WidgetData) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, UvWidgetProvider::class.java))
            // When no widgets are placed there is nothing to render, so the views are never built.
            if (ids.isEmpty()) return
            // The RemoteViews is built once and reused for every id, so all instances show the
            // same data.
            val views = updateViews(context, data)
            for (id in ids) {
                mgr.updateAppWidget(id, views)
            }
        }
    }
}
