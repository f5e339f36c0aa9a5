/*
 * The game engine's part, as one short run under Robolectric (the Android host here) against the
 * cloud stand-in: an activity with its permissions granted, the SDK token and a zone URL set,
 * MistJuniperBridge(activity).init(), and a device walking into the lobby zone and out again.
 * It prints each location, notification and zone call. Run it with `mvn -B test -Pexample`.
 */
package com.galnorio.mistjuniperlibrary

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import cloudstandin.CloudStandIn
import com.dranotia.android.DevicePlayer
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistPoint
import com.galnorio.mistjuniperlibrary.bridge.MistJuniperBridge
import com.galnorio.mistjuniperlibrary.utility.MistJuniperUtility
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineExample {
    @Test
    fun run() {
        CloudStandIn.start()
        val zoneServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/zone") { exchange ->
                println("zone call:    ${exchange.requestMethod} ${exchange.requestURI}")
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }

        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MistJuniperUtility.sdkToken = CloudStandIn.data.token
        MistJuniperUtility.zoneEventURL = "http://127.0.0.1:${zoneServer.address.port}/zone"
        MistJuniperBridge(activity).init()

        // Print each location on its way to the module's callback handler.
        val handler = IndoorLocationManager.mistCallbacks.indoorLocationCallback!!
        IndoorLocationManager.setIndoorLocationCallback(object : IndoorLocationCallback by handler {
            override fun onRelativeLocationUpdated(relativeLocation: MistPoint?) {
                relativeLocation?.let { println("location:     x=%.1f y=%.1f map=%s lat=%.6f lon=%.6f".format(it.x, it.y, it.map?.name, it.lat, it.lon)) }
                handler.onRelativeLocationUpdated(relativeLocation)
            }
        })

        val beacons = CloudStandIn.data.devices.map { CloudStandIn.beaconIds(it).single() }
        val device = DevicePlayer()
        val walk = listOf(
            "the hall" to beacons.associateWith { -60 },
            "the lobby" to mapOf(beacons[0] to -60, beacons[2] to -60),
            "the hall again" to beacons.associateWith { -60 }
        )
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        var printed = 0
        for ((place, rssis) in walk) {
            println("walking to $place")
            device.rssis = rssis
            repeat(8) {
                Thread.sleep(1000)
                notifications.allNotifications.drop(printed).forEach {
                    println("notification: ${it.extras.getString(Notification.EXTRA_TEXT)}")
                    printed++
                }
            }
        }
        device.stop()
        IndoorLocationManager.stop()
        zoneServer.stop(0)
    }
}
