/*
 * Turns cloud location responses, dead reckoning estimates, map lists, virtual beacons and client
 * updates into calls on the app's registered callbacks. start launches one child coroutine per
 * source flow. Map lists fill a shared id-to-map table, which report reads to resolve the map of
 * each fix. Both location paths, onEPResponse and onDREstimate, go through report under the
 * instance lock. report tracks the current map, attaches the latest DR heading and speed plus
 * geographic coordinates, and ranges virtual beacons. The last reported point and the current map
 * are kept for getWayFindingPathTo.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.ErrorType
import com.dranotia.android.MistEvent
import com.dranotia.android.MistMap
import com.dranotia.android.MistPoint
import com.dranotia.android.Position
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.domain.usecase.wayfinding.WayFinder
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.external.config.reportError
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Turns what the cloud sends into the app's callbacks.
 */
internal class CentralCallbackManager(
    val mistCallbacks: MistCallbacks,
    private val drService: DRService,
    private val epRestService: RealEPRestService,
    private val websocketListener: MistWebsocketListener,
    private val epDataFlow: EPDataFlow,
    private val geoRefCache: GeoRefCache
) {
    /** The dead reckoning estimate of the last tick, for the heading and speed of a location. */
    @Volatile
    var lastDREstimate: DRResponse? = null
    /**
     * Filled from every maps list received and never pruned here, so ids from earlier lists stay
     * resolvable; report reads it to turn a map id into a map.
     */
    private val knownMaps = ConcurrentHashMap<String, MistMap>()
    /**
     * The map of the previous report. A change triggers onMapUpdated and a virtual beacon fetch,
     * and that includes a change to or from null for an unknown id.
     */
    private var currentMap: MistMap? = null
    @Volatile
    private var lastLocation: MistPoint? = null
    /**
     * Zone names of the last parsed EP response; updateZones diffs the next set against it.
     */
    private var currentZones = emptySet<String>()
    @Volatile
    private var virtualBeacons = emptyList<VirtualBeacon>()

    fun start(scope: CoroutineScope): Job = scope.launch {
        // Empty websocket responses are skipped; each non-empty one carries a JSON EP response.
        launch { websocketListener.epReqFlow.collect { if (!it.isEmpty()) onEPResponse(it.data) } }
        launch { epDataFlow.mapsFlow.collect { maps -> maps.forEach { knownMaps[it.id] = it } } }
        launch { epDataFlow.virtualBeaconFlow.collect { if (it.isNotEmpty()) onVirtualBeacons(it) } }
        launch { epDataFlow.clientFlow.collect { client -> client?.let { onClient(it) } } }
        launch {
            epDataFlow.mapsRemainingFromSitesFlow.collect {
                // Fires only when the remaining-sites counter reaches zero, and passes every map
                // collected so far, not just the latest list.
                if (it == 0) mistCallbacks.mapsListCallback?.onMapsListUpdated(knownMaps.values.toList())
            }
        }
    }

    @Synchronized
    private fun onEPResponse(data: String) {
        // A malformed payload is logged and dropped, leaving location, zones and DR untouched.
        val response = try {
            Gson().fromJson(data, EPResponse::class.java)
        } catch (e: Exception) {
            MistLogger.error("EP response parsing failed: ${e.message}")
            return
        }
        // Responses without a map name are ignored entirely, so they cause neither a DR correction
        // nor zone events.
        val mapId = response.mapName ?: return
        // DR is corrected with this fix before the fix is reported.
        drService.updateDREstimateWith(response)
        report(mapId, response.xFloat, response.yFloat)
        updateZones(response.zones.toSet())
    }

    /**
     * Zone names that appear enter, names that disappear exit.
     */
    private fun updateZones(zones: Set<String>) {
        val callback = mistCallbacks.indoorLocationCallback
        // Exits are sent before entries. For example, moving from {A, B} to {B, C} yields exit A,
        // then enter C, and B produces nothing.
        for (zone in currentZones - zones) {
            callback?.onReceiveEvent(MistEvent.OnExitZone(zone))
            mistCallbacks.zoneCallback?.onExitZone(zone)
        }
        for (zone in zones - currentZones) {
            callback?.onReceiveEvent(MistEvent.OnEnterZone(zone))
            mistCallbacks.zoneCallback?.onEnterZone(zone)
        }
        currentZones = zones
    }

    private fun onVirtualBeacons(virtualBeacons: List<VirtualBeacon>) {
        // Stored so that every later report can range these beacons.
        this.virtualBeacons = virtualBeacons
        mistCallbacks.indoorLocationCallback?.onReceiveEvent(MistEvent.OnUpdateVirtualBeaconList(virtualBeacons))
        mistCallbacks.virtualBeaconCallback?.onVirtualBeaconListUpdated(virtualBeacons)
    }

    private fun onClient(client: Client) {
        val callback = mistCallbacks.clientInformationCallback
        if (callback == null) mistCallbacks.reportError(ErrorType.clientInformationCallbackMissing)
        else callback.onClientInformationUpdated(client.name)
    }

    /**
     * While the cloud is out of reach, the dead reckoning estimate is the location.
     */
    @Synchronized
    fun onDREstimate(estimate: DRResponse) = report(estimate.mapId, estimate.x, estimate.y)

    private fun report(mapId: String, x: Double, y: Double) {
        val map = knownMaps[mapId]
        // Comparing ids rather than objects keeps a refreshed copy of the same map from being
        // announced again. An unknown id gives null, which differs from a known current map and so
        // reports onMapUpdated(null).
        if (map?.id != currentMap?.id) {
            currentMap = map
            mistCallbacks.indoorLocationCallback?.onMapUpdated(map)
            map?.let { epRestService.getVirtualBeacons(it.id) }
        }
        val point = MistPoint(x, y)
        point.map = map
        // Heading and speed come from the latest tick's estimate, not from this fix; before any
        // tick they keep MistPoint's own values.
        lastDREstimate?.let {
            point.heading = it.heading
            point.speed = it.speed
            point.hasMotion = it.speed > 0
        }
        // Latitude and longitude are filled in only when a geo reference exists for this map id.
        geoRefCache.getGeoRefRecordBy(mapId)?.let { record ->
            val geoPoint = GeoPoint2D(x, y)
            geoPoint.setUTMfromXY(record)
            point.lat = geoPoint.lat
            point.lon = geoPoint.lon
        }
        lastLocation = point
        mistCallbacks.indoorLocationCallback?.onRelativeLocationUpdated(point)
        // Only beacons on the reported map are ranged, and distance is planar in map units: a
        // beacon at (3, 4) seen from a fix at (0, 0) is 5 away.
        for (virtualBeacon in virtualBeacons.filter { it.mapId == mapId }) {
            val distance = hypot(virtualBeacon.x - x, virtualBeacon.y - y)
            mistCallbacks.indoorLocationCallback?.onReceiveEvent(MistEvent.OnRangeVirtualBeacon(virtualBeacon, distance))
            mistCallbacks.virtualBeaconCallback?.didRangeVirtualBeacon(virtualBeacon, distance)
        }
    }

    /**
     * The shortest path over the current map's wayfinding graph from the last location to the
     * destination; null, after reporting mapDataNotAvailable, without a location or a graph.
     */
    fun getWayFindingPathTo(destination: Position): List<Node>? {
        // Read once into locals so the null check and the use see the same values; during a
        // disconnection this location is a DR estimate.
        val location = lastLocation
        val graph = currentMap?.wayfinding
        if (location == null || graph == null) {
            mistCallbacks.reportError(ErrorType.mapDataNotAvailable)
            return null
        }
        return WayFinder.shortestPath(graph, Position(location.x, location.y), destination)
    }
}
