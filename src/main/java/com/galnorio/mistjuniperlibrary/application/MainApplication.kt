/*
 * At process start, before any activity or service exists, hands the application context to
 * NotificationHandler.createNotificationChannel.
 */
package com.galnorio.mistjuniperlibrary.application

import android.app.Application

import com.galnorio.mistjuniperlibrary.NotificationHandler

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val notificationHandler = NotificationHandler()
        notificationHandler.createNotificationChannel(applicationContext)
    }
}
