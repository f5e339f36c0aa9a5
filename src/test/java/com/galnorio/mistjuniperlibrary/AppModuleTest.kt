/*
 * Tests the app module under Robolectric: the notification channel, the permission flow of
 * MistJuniperBridge.init, and how SDKCallbackHandler reacts to events. With foreground permissions
 * missing, init shows a dialog and requests them with code 1 once it is dismissed. With them
 * granted, it asks for background location with code 2, and it opens the Bluetooth enable prompt
 * when the adapter is off. The SDK stays unconfigured in those cases and connects to
 * CloudStandIn's server once everything is granted. Each test starts with the manager stopped and
 * its config null, so a null config afterwards shows that init did not configure it.
 */
package com.galnorio.mistjuniperlibrary

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import cloudstandin.CloudStandIn
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistEvent
import com.dranotia.android.await
import com.galnorio.mistjuniperlibrary.bridge.MistJuniperBridge
import com.galnorio.mistjuniperlibrary.handler.SDKCallbackHandler
import com.galnorio.mistjuniperlibrary.utility.MistJuniperUtility
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppModuleTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns every notification posted so far rather than a snapshot.
     */
    private val notifications get() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var activity: Activity
    /**
     * Background location is kept out of this set; only the full-grant test adds it.
     */
    private val foreground = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
    )

    @Before
    fun setUp() {
        // IndoorLocationManager is shared across tests, so it is stopped and its config reset
        // before each one.
        IndoorLocationManager.stop()
        IndoorLocationManager.config = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = IndoorLocationManager.stop()

    /**
     * generateSequence ends at the first null, so this drains every queued for-result intent and a
     * second call returns an empty list; the result is reversed from the order the shadow hands
     * the intents out.
     */
    private fun startedActions() =
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList().asReversed()

    @Test
    fun applicationCreatesTheNotificationChannel() {
        // Nothing runs before this check, so the channel must already exist once the application
        // has started.
        assertNotNull(application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(NotificationHandler.CHANNEL_ID))
    }

    @Test
    fun missingPermissionsShowTheDialogThenRequestThem() {
        MistJuniperBridge(activity).init()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("This app needs bluetooth and location permission", shadowOf(dialog).title)
        // No request yet: the permissions are asked for only after the dialog goes away.
        assertNull(shadowOf(activity).lastRequestedPermission)
        dialog.dismiss()
        // Runs the work that the dismissal queued on the main looper; without it the request below
        // would still be missing.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        // assertArrayEquals checks order too: connect, scan, then fine location.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertNull(IndoorLocationManager.config)
    }

    @Test
    fun backgroundLocationIsAskedForBeforeStarting() {
        // Grants the three foreground permissions but not background location.
        shadowOf(application).grantPermissions(*foreground)
        // Both the enabled flag and STATE_ON are set, so the adapter reads as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        MistJuniperBridge(activity).init()
        val request = shadowOf(activity).lastRequestedPermission
        // Code 2 marks the background location request, apart from code 1 for the foreground
        // request.
        assertEquals(2, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), request.requestedPermissions)
        // Bluetooth is on, so no enable prompt either.
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS"), startedActions())
        // Still unconfigured while background location is pending.
        assertNull(IndoorLocationManager.config)
    }

    @Test
    fun bluetoothOffOpensTheEnablePrompt() {
        shadowOf(application).grantPermissions(*foreground)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        MistJuniperBridge(activity).init()
        // With the adapter off, the enable prompt appears ahead of the permission request that is
        // the only action when the adapter is on.
        assertEquals(listOf(BluetoothAdapter.ACTION_REQUEST_ENABLE, "android.content.pm.action.REQUEST_PERMISSIONS"), startedActions())
    }

    @Test
    fun everythingGrantedStartsTheSdkAgainstTheCloud() {
        CloudStandIn.start()
        shadowOf(application).grantPermissions(*foreground, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // The token must match CloudStandIn's data token, or its /sdk/enroll/ handler answers 401.
        MistJuniperUtility.sdkToken = CloudStandIn.data.token
        MistJuniperBridge(activity).init()
        await("the connection") { IndoorLocationManager.services?.epDataFlow?.wsConnectionFlow?.value?.isConnected == true }
        // Error notifications carry the ErrorType name as their text, as the last test shows with
        // failedToEnroll, so this checks that none was posted while connecting.
        assertFalse(notifications.any { it.extras.getString(Notification.EXTRA_TEXT) in ErrorType.values().map(ErrorType::name) })
    }

    @Test
    fun zoneEventsNotifyAndCallTheConfiguredUrlAndErrorsNotify() {
        val zoneServer = MockWebServer()
        // A single queued answer, enough for the one zone call this test expects.
        zoneServer.enqueue(MockResponse().setBody("ok"))
        zoneServer.start()
        // The zone URL is global utility state, read by the handler when a zone event arrives.
        MistJuniperUtility.zoneEventURL = zoneServer.url("/zone").toString()
        val handler = SDKCallbackHandler(application)
        handler.onReceiveEvent(MistEvent.OnEnterZone("Lobby"))
        // takeRequest returns null after 5 seconds without a request, and the !! then fails the
        // test.
        assertEquals("/zone", zoneServer.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // Waits for the log line written once the zone call is answered, before the error event is
        // sent.
        await("the zone call's answer") { ShadowLog.getLogsForTag("SampleLocationApp").any { it.msg == "http onEnterZone called" } }
        handler.onReceiveEvent(MistEvent.OnError(ErrorType.failedToEnroll))
        // Exactly two notifications in posting order: the zone one, then one for the error with
        // the enum name as its text.
        assertEquals(listOf("onEnterZone called", "failedToEnroll"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
        assertEquals(R.mipmap.ic_launcher, notifications.first().smallIcon.resId)
        zoneServer.shutdown()
    }
}
