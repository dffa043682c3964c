/*
 * Runs a foreground service that posts one low-importance notification titled with the app name.
 * Callers use the companion's start and stop. On Android O and later, start uses
 * startForegroundService, and onStartCommand then calls startForeground, which the platform
 * requires soon after such a start.
 */
package com.prirebex.auto.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.prirebex.auto.R

/**
 * Keeps the app in the foreground, with its notification, while the user is logged in.
 */
class ForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // On O and later a notification needs a channel; registering the same channel id again
            // on later starts adds no second channel.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            // Before O there are no channels, so the builder takes only the context.
            Notification.Builder(this)
        }
        val notification = builder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.text_foreground_running))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "foreground"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }
}
