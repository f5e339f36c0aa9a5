/*
 * Receives indoor location callbacks and turns selected events into notifications and an HTTP GET
 * to a fixed zone-event URL. Relative location and map updates are only logged. onReceiveEvent
 * tests the event's subtype in order: errors and virtual beacon list updates raise a notification,
 * and zone entry and exit each fire the GET and raise a notification. Ranging is only logged, and
 * any other subtype is ignored. The context given at construction is used for every notification.
 */
package com.galnorio.mistjuniperlibrary.handler

import android.content.Context
import android.util.Log

import com.galnorio.mistjuniperlibrary.NotificationHandler
import com.galnorio.mistjuniperlibrary.utility.MistJuniperUtility
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.MistEvent
import com.dranotia.android.MistMap
import com.dranotia.android.MistPoint

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SDKCallbackHandler(private val context: Context) : IndoorLocationCallback {
    private val TAG = "SampleLocationApp"
    /**
     * One NotificationHandler is created per callback handler and reused for all events.
     */
    private val notificationHandler = NotificationHandler()
    override fun onRelativeLocationUpdated(relativeLocation: MistPoint?) {
        Log.v(TAG, "onRelativeLocationUpdated called")
    }

    override fun onMapUpdated(map: MistMap?) {
        Log.v(TAG, "onMapUpdated called")
    }

    override fun onReceiveEvent(event: MistEvent) {
        if (event is MistEvent.OnError) {
            Log.v(TAG, "onError called " + event.error.name)
            // The notification text is the error's name.
            notificationHandler.sendNotification(context, event.error.name)
        } else if (event is MistEvent.OnRangeVirtualBeacon) {
            Log.v(TAG, "didRangeVirtualBeacon called")
        } else if (event is MistEvent.OnUpdateVirtualBeaconList) {
            Log.v(TAG, "onVirtualBeaconListUpdated called")
            notificationHandler.sendNotification(context,"virtual beacon list updated")
        } else if (event is MistEvent.OnEnterZone) {
            Log.v(TAG, "onEnterZone called")
            sendGetRequest("http onEnterZone called")
            notificationHandler.sendNotification(context, "onEnterZone called")
        } else if (event is MistEvent.OnExitZone) {
            Log.v(TAG, "onExitZone called")
            sendGetRequest("http onExitZone called")
            notificationHandler.sendNotification(context, "onExitZone called")
        }
    }
    /**
     * Builds a new OkHttpClient on every call, so no connection pool or cache is shared between
     * zone events. The request never carries message, which is only logged after a successful
     * response.
     */
    fun sendGetRequest(message: String) {
        val client = OkHttpClient()

        val request = Request.Builder()
            .url(MistJuniperUtility.zoneEventURL)
            .build()

        // enqueue returns immediately and the callbacks run on an OkHttp worker thread, so the
        // location callback does not wait on the network.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when the status check throws, and a non-2xx status
                // throws before the body is read or the message logged.
                response.use {
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val responseData = response.body!!.string()
                    println(responseData)
                    Log.v(TAG, message)
                }
            }
        })
    }
}
