package com.dranotia.android.domain.usecase.service

import com.dranotia.android.MistMap
import com.dranotia.android.MistPoint
import com.dranotia.android.Position
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.dr.GeoPoint2D
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistCallbacks
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
    private val knownMaps = ConcurrentHashMap<String, MistMap>()
    private var currentMap: MistMap? = null
    @Volatile
    private var lastLocation: MistPoint? = null

    fun start(scope: CoroutineScope): Job = scope.launch {
        launch { websocketListener.epReqFlow.collect { if (!it.isEmpty()) onEPResponse(it.data) } }
        launch { epDataFlow.mapsFlow.collect { maps -> maps.forEach { knownMaps[it.id] = it } } }
        launch {
            epDataFlow.mapsRemainingFormSitesFlow.collect {
                if (it == 0) mistCallbacks.mapsListCallback?.onMapsListUpdated(knownMaps.values.toList())
            }
        }
    }

    private fun onEPResponse(data: String) {
        val response = try {
            Gson().fromJson(data, EPResponse::class.java)
        } catch (e: Exception) {
            MistLogger.error("EP response parsing failed: ${e.message}")
            return
        }
        val mapId = response.mapName ?: return
        drService.updateDREstimateWith(response)
        report(mapId, response.xFloat, response.yFloat)
    }

    /**
     * While the cloud is out of reach, the dead reckoning estimate is the location.
     */
    fun onDREstimate(estimate: DRResponse) = report(estimate.mapId, estimate.x, estimate.y)

    private fun report(mapId: String, x: Double, y: Double) {
        val map = knownMaps[mapId]
        if (map?.id != currentMap?.id) {
            currentMap = map
            mistCallbacks.indoorLocationCallback?.onMapUpdated(map)
        }
        val point = MistPoint(x, y)
        point.map = map
        lastDREstimate?.let {
            point.heading = it.heading
            point.speed = it.speed
            point.hasMotion = it.speed > 0
        }
        geoRefCache.getGeoRefRecordBy(mapId)?.let { record ->
            val geoPoint = GeoPoint2D(x, y)
            geoPoint.setUTMfromXY(record)
            point.lat = geoPoint.lat
            point.lon = geoPoint.lon
        }
        lastLocation = point
        mistCallbacks.indoorLocationCallback?.onRelativeLocationUpdated(point)
    }

    fun getWayFindingPathTo(destination: Position): List<Node>? = null
}
