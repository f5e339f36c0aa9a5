/*
 * Creates one notification channel and posts each message on it as a separate, auto-cancelling
 * notification titled with the app name. createNotificationChannel has to run before
 * sendNotification on platforms that require channels, because the builder refers to CHANNEL_ID.
 */
package com.galnorio.mistjuniperlibrary

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Posts the SDK's messages as notifications on one channel.
 */
class NotificationHandler {
    companion object {
        const val CHANNEL_ID = "indoor_location"
        private const val CHANNEL_NAME = "Indoor location"
        /**
         * Lives in the companion, so every instance shares it, and it is not synchronized. It is
         * pre-incremented, so the first notification gets id 1 and each later post gets a new id,
         * leaving earlier notifications in place.
         */
        private var notificationId = 0
    }

    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun sendNotification(context: Context, message: String) {
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(++notificationId, notification)
    }
}
