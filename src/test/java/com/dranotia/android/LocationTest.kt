/*
 * End-to-end location tests. DevicePlayer's thread feeds advertisements and motion events to the
 * shadows while the SDK talks to CloudStandIn. The first test checks that the fix follows the
 * RSSIs heard and gains lat/lon once the map's geo-reference arrives, and that only the org's
 * beacons are sent to the server. The second cuts the connection and checks that dead reckoning
 * walks the fix on in one direction until the cloud answers again.
 */
package com.dranotia.android

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.hardware.Sensor
import android.hardware.SensorManager
import cloudstandin.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowSensor

/**
 * Plays the device's part: advertises beacons at the RSSIs set and feeds the motion sensors,
 * walking (a step each half second) or standing.
 */
class DevicePlayer {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).map { ShadowSensor.newInstance(it) }
    @Volatile var rssis: Map<String, Int> = emptyMap()
    @Volatile var walking = false
    /**
     * Cleared by stop; the loop sees it within one 20 ms sleep.
     */
    @Volatile private var running = true
    private val thread = Thread {
        // One tick every 20 ms: beacons are advertised every 5 ticks (100 ms), and while walking
        // every 25th tick (500 ms) lifts the accelerometer to 12 for a step.
        var tick = 0
        while (running) {
            if (tick % 5 == 0) advertise()
            val magnitude = if (walking && tick % 25 == 0) 12f else 9.8f
            // Both sensors get an event on each tick, and the gyroscope always reads zero, so the
            // walk has no turning.
            shadowOf(sensorManager).sendSensorEventToListeners(event(sensors[0], floatArrayOf(0f, 0f, magnitude)))
            shadowOf(sensorManager).sendSensorEventToListeners(event(sensors[1], floatArrayOf(0f, 0f, 0f)))
            tick++
            Thread.sleep(20)
        }
    }

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        sensors.forEach { shadowOf(sensorManager).addSensor(it) }
        thread.start()
    }

    fun stop() {
        running = false
        // join waits for the loop to end, so no events are sent after stop returns.
        thread.join()
    }

    private fun event(sensor: Sensor, values: FloatArray) =
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build()

    private fun advertise() {
        // While the adapter has no LE scanner, this tick advertises nothing.
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner ?: return)
        for ((id, rssi) in rssis) {
            // The id's two dotted hex parts become the namespace and instance bytes, placed after
            // a fixed header and followed by two zero bytes.
            val (namespace, instance) = id.split(".").map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
            val bytes = byteArrayOf(2, 1, 6, 3, 3, 0xAA.toByte(), 0xFE.toByte(), 23, 0x16, 0xAA.toByte(), 0xFE.toByte(), 0, -21) +
                    namespace + instance + byteArrayOf(0, 0)
            val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(bytes), rssi, System.nanoTime())
            scanner.scanCallbacks.toList().forEach { it.onScanResult(1, result) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Maps each device in CloudStandIn's data to its single beacon id.
     */
    private val beacon = CloudStandIn.data.devices.associate { it.id to CloudStandIn.beaconIds(it).single() }
    /**
     * A beacon from outside the org, advertised loudest at −40, must never be sent to the server.
     */
    private val otherOrgBeacon = "00112233445566778899.aabbccddeeff"
    private lateinit var device: DevicePlayer
    private val callback = RecordingCallback()
    private val lastLocation get() = synchronized(callback) { callback.locations.lastOrNull() }

    @Before
    fun start() {
        CloudStandIn.start()
        CloudStandIn.acceptConnections = true
        device = DevicePlayer()
        // Equal RSSIs for beacons 1 and 3 put the fix midway between them, at (5, 10).
        device.rssis = mapOf(beacon.getValue("beacon-1") to -60, beacon.getValue("beacon-3") to -60, otherOrgBeacon to -40)
    }

    @After
    fun stop() {
        IndoorLocationManager.stop()
        device.stop()
        CloudStandIn.acceptConnections = true
    }

    private fun awaitLocation(what: String, condition: (MistPoint) -> Boolean): MistPoint {
        // Checks only the latest fix, so an earlier fix that met the condition does not count.
        await(what, 20_000) { lastLocation?.let(condition) == true }
        return lastLocation!!
    }

    @Test
    fun locationIsTheWeightedCentroidOfTheBeaconsHeard() {
        val mapsLists = mutableListOf<List<MistMap>>()
        IndoorLocationManager.setMapsListCallback(object : MapsListCallback {
            override fun onMapsListUpdated(maps: List<MistMap>) { synchronized(mapsLists) { mapsLists += maps } }
        })
        IndoorLocationManager.getInstance(context, CloudStandIn.data.token).start(callback)

        // Lat/lon follow once the map's geo-reference is in.
        val midpoint = awaitLocation("the midpoint of beacons 1 and 3") { Math.abs(it.x - 5) < 1e-6 && Math.abs(it.y - 10) < 1e-6 && it.lat != 0.0 }
        assertEquals("map-1", midpoint.map?.id)
        // Worked out as in DeadReckoningTest: y = 10 lowers the latitude by 10/110986 degrees, and
        // x = 5 raises the longitude by 5/88560 degrees.
        assertEquals(37.39 - 10 / 110986.0, midpoint.lat, 1e-6)
        assertEquals(-122.08 + 5 / 88560.0, midpoint.lon, 1e-6)
        assertEquals(listOf("map-1"), callback.maps.map { it?.id })

        device.rssis = mapOf(beacon.getValue("beacon-1") to -50, beacon.getValue("beacon-3") to -80)
        // Beacon 1 is now 30 dB stronger than beacon 3, which pulls the fix toward it: y drops
        // below 6 while x stays at 5.
        val nearer = awaitLocation("a fix nearer beacon 1") { it.y < 6 }
        assertEquals(5.0, nearer.x, 1e-6)

        assertEquals(listOf(listOf("map-1")), synchronized(mapsLists) { mapsLists.map { it.map { map -> map.id } } })
        val sentIds = CloudStandIn.locationRequests.flatMap { request -> request.getAsJsonArray("beacons").map { it.asJsonObject.get("id").asString } }
        assertTrue(sentIds.contains(beacon.getValue("beacon-1")))
        assertTrue(sentIds.none { it == otherOrgBeacon })
        IndoorLocationManager.setMapsListCallback(null)
    }

    @Test
    fun deadReckoningCarriesTheLocationWhileTheSocketIsDown() {
        IndoorLocationManager.getInstance(context, CloudStandIn.data.token).start(callback)
        awaitLocation("a cloud fix") { Math.abs(it.x - 5) < 1e-6 && Math.abs(it.y - 10) < 1e-6 }
        // A fix that moved: the cloud's answers now carry a transform, which turns the dead
        // reckoning's heading once the socket is down.
        device.rssis = mapOf(beacon.getValue("beacon-1") to -50, beacon.getValue("beacon-3") to -80)
        awaitLocation("a fix nearer beacon 1") { it.y < 6 }

        val from = synchronized(callback) { callback.locations.size }
        val refused = CloudStandIn.refusals.get()
        // Refusing connections before the drop makes every reconnect attempt fail, so the fixes
        // that follow come from dead reckoning.
        CloudStandIn.acceptConnections = false
        CloudStandIn.dropConnections()
        device.walking = true
        // Two refusals show that retries happened during the outage before the path is checked.
        await("two failed reconnects", 30_000) { CloudStandIn.refusals.get() >= refused + 2 }
        // One direction all along: the heading is corrected once an outage, not at each retry.
        val path = synchronized(callback) { callback.locations.drop(from) }.filterNotNull()
        assertTrue(path.all { Math.abs(it.x - 5) < 1e-6 })
        // The y values never increase, so the walk keeps one direction across the retries.
        assertEquals(path.map { it.y }.sortedDescending(), path.map { it.y })
        val walked = awaitLocation("dead reckoning to walk on") { it.y < 2 }
        assertTrue(walked.speed > 0)
        assertEquals("map-1", walked.map?.id)

        device.walking = false
        CloudStandIn.acceptConnections = true
        // Once connections are accepted again, a cloud fix brings y back above 5.
        awaitLocation("the cloud fix again") { it.y > 5 }
    }
}
