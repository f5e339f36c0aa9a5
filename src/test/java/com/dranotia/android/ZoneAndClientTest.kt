package com.dranotia.android

import cloudstandin.CloudStandIn
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.usecase.wayfinding.Node
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZoneAndClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Maps each device id in the cloud data to its beacon id; beaconIds yields one id per minor,
     * so single() throws if any device lists other than exactly one minor.
     */
    private val beacon = CloudStandIn.data.devices.associate { it.id to CloudStandIn.beaconIds(it).single() }
    private lateinit var device: DevicePlayer
    private val callback = RecordingCallback()
    /**
     * Each of these lists is touched only while synchronized on itself, because both the callbacks
     * and the test thread use it.
     */
    private val zoneCalls = mutableListOf<String>()
    private val ranges = mutableListOf<Pair<String, Double>>()
    private val lists = mutableListOf<List<VirtualBeacon>>()

    @Before
    fun start() {
        CloudStandIn.start()
        device = DevicePlayer()
        // If both readings reach the server as -60, locate weights them equally (10^(-60/20) =
        // 0.001 each), so the first fix is the midpoint of the two devices, provided both are on
        // one map.
        device.rssis = mapOf(beacon.getValue("beacon-1") to -60, beacon.getValue("beacon-3") to -60)
        IndoorLocationManager.setZoneCallback(object : ZoneCallback {
            override fun onEnterZone(zoneName: String) { synchronized(zoneCalls) { zoneCalls += "enter $zoneName" } }
            override fun onExitZone(zoneName: String) { synchronized(zoneCalls) { zoneCalls += "exit $zoneName" } }
        })
        IndoorLocationManager.setVirtualBeaconCallback(object : VirtualBeaconCallback {
            override fun didRangeVirtualBeacon(virtualBeacon: VirtualBeacon, distance: Double) { synchronized(ranges) { ranges += virtualBeacon.name to distance } }
            override fun onVirtualBeaconListUpdated(virtualBeacons: List<VirtualBeacon>) { synchronized(lists) { lists += virtualBeacons } }
        })
    }

    @After
    fun stop() {
        // Stopping first and then clearing the callbacks keeps this instance's lists from being
        // fed by a later test through the shared manager.
        IndoorLocationManager.stop()
        IndoorLocationManager.setZoneCallback(null)
        IndoorLocationManager.setVirtualBeaconCallback(null)
        device.stop()
    }

    /**
     * Leaves out ranging events so that the remaining events can be compared as an exact list at
     * the end.
     */
    private fun events() = synchronized(callback) { callback.events.filter { it !is MistEvent.OnRangeVirtualBeacon } }
    /**
     * Distances in arrival order: first() is the earliest reading and last() the latest.
     */
    private fun coffeeBarDistances() = synchronized(ranges) { ranges.filter { it.first == "Coffee bar" }.map { it.second } }

    @Test
    fun zonesVirtualBeaconsAndWayfindingFollowTheWalk() {
        // Before start the lookup gives null, unlike the empty list returned later for a target no
        // route reaches.
        assertNull(IndoorLocationManager.getWayFindingPathTo(Position(37.0, 5.0)))
        IndoorLocationManager.getInstance(context, CloudStandIn.data.token).start(callback)
        await("the lobby") { synchronized(zoneCalls) { zoneCalls.contains("enter Lobby") } }
        // Waits for both the list update and at least one Coffee bar range, so the assertions
        // below have data to check.
        await("the virtual beacons") { synchronized(lists) { lists.isNotEmpty() } && coffeeBarDistances().isNotEmpty() }
        // single() also asserts that the list callback fired exactly once so far.
        assertEquals(listOf("Welcome desk", "Coffee bar"), lists.single().map { it.name })
        // The first Coffee bar reading, compared with a tolerance of 1e-6.
        assertEquals(31.0, coffeeBarDistances().first(), 1e-6)

        val path = IndoorLocationManager.getWayFindingPathTo(Position(37.0, 5.0))!!
        // Node names run in order from the start of the route to the node for Position(37.0, 5.0).
        assertEquals(listOf("Entrance", "Hall", "North door", "Cafe"), path.map(Node::name))
        // The store room's node has no edges, so no route reaches it.
        assertEquals(emptyList<Node>(), IndoorLocationManager.getWayFindingPathTo(Position(39.0, 19.5)))

        // Replacing the whole map means the first pair is no longer set, so later fixes come from
        // beacon-2 and beacon-4 alone.
        device.rssis = mapOf(beacon.getValue("beacon-2") to -60, beacon.getValue("beacon-4") to -60)
        await("the cafe") { synchronized(zoneCalls) { zoneCalls.contains("enter Cafe") } }
        // Passes once the latest Coffee bar distance is at most 1.0, with 1e-6 slack; earlier
        // readings may still be larger.
        await("ranging near the coffee bar") { coffeeBarDistances().last() < 1.0 + 1e-6 }
        // An exact list: Lobby is left before Cafe is entered, and no zone is reported twice.
        assertEquals(listOf("enter Lobby", "exit Lobby", "enter Cafe"), synchronized(zoneCalls) { zoneCalls.toList() })
        // sortedBy is stable and false sorts before true, so the one list update moves to the
        // front while the zone events keep their arrival order; lists.single() again asserts one
        // update over the whole walk.
        assertEquals(
            listOf(MistEvent.OnUpdateVirtualBeaconList(lists.single()), MistEvent.OnEnterZone("Lobby"), MistEvent.OnExitZone("Lobby"), MistEvent.OnEnterZone("Cafe")),
            events().sortedBy { it !is MistEvent.OnUpdateVirtualBeaconList }
        )
    }

    @Test
    fun clientNameIsSavedAndReadBack() {
        IndoorLocationManager.setIndoorLocationCallback(callback)
        IndoorLocationManager.saveClientInformation("early")
        // Asserted without waiting, so saving before start reports notConnected at once to the
        // callback registered just above.
        assertEquals(listOf(ErrorType.notConnected to "Not connected."), callback.errors)
        // Cleared so that the final assertion sees only errors raised after this point.
        callback.errors.clear()
        IndoorLocationManager.getInstance(context, CloudStandIn.data.token).start(callback)
        // Waits for the websocket to report connected; saving before that would take the
        // notConnected path again.
        await("the connection") { IndoorLocationManager.services?.epDataFlow?.wsConnectionFlow?.value?.isConnected == true }

        val names = mutableListOf<String?>()
        val clientCallback = object : ClientInformationCallback {
            override fun onClientInformationUpdated(clientName: String?) { synchronized(names) { names += clientName } }
        }
        IndoorLocationManager.saveClientInformation("Lobby kiosk", clientCallback)
        await("the saved name") { synchronized(names) { names.isNotEmpty() } }
        IndoorLocationManager.getClientInformation(clientCallback)
        await("the name read back") { synchronized(names) { names.size == 2 } }
        // Both entries reach the same callback: one answers the save and one answers the read.
        assertEquals(listOf("Lobby kiosk", "Lobby kiosk"), names)
        // The server stores a PUT /self name under the id sent in the client's ep-auth hello, so
        // this also checks that this id equals getMistUUID.
        assertEquals("Lobby kiosk", CloudStandIn.clientNames[IndoorLocationManager.getMistUUID(context)])

        // With the stored callback cleared and none passed, getClientInformation can only report
        // the missing callback to the main callback.
        IndoorLocationManager.mistCallbacks.clientInformationCallback = null
        IndoorLocationManager.getClientInformation()
        await("the missing callback error") { synchronized(callback) { callback.errors.isNotEmpty() } }
        // An exact list, so no other error was reported since the clear.
        assertEquals(listOf(ErrorType.clientInformationCallbackMissing to "Client information callback is missing."), callback.errors)
    }
}
