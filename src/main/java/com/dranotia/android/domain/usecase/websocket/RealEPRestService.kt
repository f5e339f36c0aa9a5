/*
 * Sends REST-style queries over a websocket and publishes the parsed replies on the shared
 * EPDataFlow values. Each request method builds a URL from an InternalRESTAPI template, and
 * sendRestQuery tags it with an integer handle bound to that request type. A coroutine started at
 * construction reads replies from the listener's epRestFlow, finds the type by handle, parses the
 * JSON data with Gson and writes the result to the matching flow. A site-search reply chains into
 * device and map requests for each returned site, and map replies count down numOfSitesRemaining
 * until mapsRemainingFromSitesFlow is set to 0.
 */
package com.dranotia.android.domain.usecase.websocket

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.source.remote.websocket.InternalRESTAPI
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.data.source.remote.websocket.restURL
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.DRService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class RealEPRestService(
    private val websocket: MistWebsocket,
    private val websocketListener: MistWebsocketListener,
    private val drService: DRService,
    private val epDataFlow: EPDataFlow
) : EPRestService {

    /**
     * Source of new handles; it advances only when a request type is sent for the first time, so
     * it never exceeds the number of distinct types sent.
     */
    private var restHandleCounter: Int = 0
    /**
     * Maps handle to request type. Entries are added but never removed, so a handle keeps naming
     * the same type and the collector can route every reply by handle alone.
     */
    private val restHandlerToTypeMapping = ConcurrentHashMap<Int, InternalRESTAPI>()
    @Volatile
    private var numOfSitesRemaining: AtomicInteger = AtomicInteger(0)

    /**
     * The scope created by the collector is not kept, so nothing in this class cancels it; it runs
     * as long as epRestFlow keeps emitting.
     */
    init {
        setEpRestFlowCollector()
    }

    /**
     * sendRestQuery discards this result, so a failed send yields no reply and no log entry here.
     */
    private fun send(byteArray: ByteArray): Boolean {
        return websocket.send(byteArray)
    }

    /**
     * The body becomes {"eddystone_uids": ...} and is substituted into the SITES_SEARCH template;
     * the reply later triggers getDevices and getMaps from the collector.
     */
    override fun getSites(siteSearchRequest: SiteSearchRequest) {
        val hashMap: HashMap<String, Any?> =
            hashMapOf(Pair("eddystone_uids", siteSearchRequest.eddystone_uids))
        val body = JSONObject(hashMap)
        val requestURL = String.format(restURL(InternalRESTAPI.SITES_SEARCH), body.toString())
        sendRestQuery(requestURL, InternalRESTAPI.SITES_SEARCH)
        MistLogger.verbose("Request - Site Search")
    }

    override fun getMaps(sites: List<Site>) {
        // The count is reset before any request goes out, so replies always decrement from the new
        // total; with an empty list it becomes 0 and no request is sent.
        numOfSitesRemaining = AtomicInteger(sites.size)
        for (site in sites) {
            val requestURL = String.format(restURL(InternalRESTAPI.MAPS), site.id)
            sendRestQuery(requestURL, InternalRESTAPI.MAPS)
            MistLogger.verbose("Request - Get Maps for Site ${site.id}")
        }
    }

    /**
     * All sites share the single DEVICES handle, and each reply overwrites devicesFlow, so the
     * flow holds only the most recently received site's devices.
     */
    override fun getDevices(sites: List<Site>) {
        for (site in sites) {
            val requestURL = String.format(restURL(InternalRESTAPI.DEVICES), site.id)
            sendRestQuery(requestURL, InternalRESTAPI.DEVICES)
            MistLogger.verbose("Request - Get Devices for Site ${site.id} ")
        }
    }

    override fun getVirtualBeacons(mapId: String) {
        val requestURL = String.format(restURL(InternalRESTAPI.VIRTUAL_BEACONS), mapId)
        sendRestQuery(requestURL, InternalRESTAPI.VIRTUAL_BEACONS)
        MistLogger.verbose("Request - Get VirtualBeacons for Map $mapId")
    }

    /**
     * SELF takes no argument, so its template is sent without String.format.
     */
    override fun getSelf() {
        sendRestQuery(restURL(InternalRESTAPI.SELF), InternalRESTAPI.SELF)
        MistLogger.verbose("Request - Get Client")
    }

    /**
     * The reply is parsed as a Client into the same clientFlow that getSelf fills.
     */
    override fun updateSelf(name: String) {
        val hashMap: HashMap<String, Any?> = hashMapOf(Pair("name", name))
        val body = JSONObject(hashMap)
        val requestURL = String.format(restURL(InternalRESTAPI.UPDATE_SELF), body.toString())
        sendRestQuery(requestURL, InternalRESTAPI.UPDATE_SELF)
        MistLogger.verbose("Request - Update Client")
    }

    // Each request type reuses the handle it was first assigned. Callers' threads and the
    // collector's both send, so handles are given out one at a time.
    @Synchronized
    private fun sendRestQuery(request: String, type: InternalRESTAPI) {
        val handle: Int
        // Example: the first SITES_SEARCH gets handle 0 and the first MAPS gets 1; a later
        // SITES_SEARCH finds its type here and reuses 0.
        if (restHandlerToTypeMapping.containsValue(type)) {
            var mappingKey = 0
            // Each type is stored once, so exactly one key matches this scan.
            restHandlerToTypeMapping.forEach { (key, value) ->
                if (value == type) {
                    mappingKey = key
                }
            }
            handle = mappingKey
        } else {
            handle = restHandleCounter
            // Post-increment stores the type under the current counter, then advances it for the
            // next new type.
            restHandlerToTypeMapping[restHandleCounter++] = type
        }
        // The handle travels with the request so its reply can be matched in
        // restHandlerToTypeMapping.
        send(WebsocketPayloadHandler.getEPRestPayload(handle, request))
    }

    private fun setEpRestFlowCollector() {
        CoroutineScope(Dispatchers.Default).launch {
            websocketListener.epRestFlow.collect {
                // Empty replies carry nothing to route or parse and are skipped.
                if (it.isEmpty()) return@collect

                // A handle with no mapping gives a null type, and the response falls to the empty
                // else branch.
                when (restHandlerToTypeMapping[it.handle]) {
                    InternalRESTAPI.SITES_SEARCH -> {
                        val token = object : TypeToken<List<Site>>() {}
                        try {
                            val sites = Gson().fromJson<List<Site>>(it.data, token.type)
                            MistLogger.verbose("Site Search Response Received => ${sites.map { site -> site.name }}")
                            // These calls run on the collector's thread while callers may send
                            // concurrently, which is why sendRestQuery is synchronized.
                            getDevices(sites)
                            getMaps(sites)

                            epDataFlow.siteSearchFlow.value = sites

                        } catch (e: Exception) {
                            MistLogger.error("Site Search Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    InternalRESTAPI.MAPS -> {

                        // The count drops before parsing, so a reply that fails to parse still
                        // counts toward completion.
                        numOfSitesRemaining.decrementAndGet()

                        val token = object : TypeToken<List<MistMap>>() {}
                        try {
                            val maps = Gson().fromJson<List<MistMap>>(it.data, token.type)
                            epDataFlow.mapsFlow.value = maps
                            // Collection is sequential, so this pause delays every later reply of
                            // any type by one second.
                            delay(1000)
                            // Example: with 3 sites the count goes 2, 1, 0, and only the third map
                            // reply sets the flow to 0.
                            if (numOfSitesRemaining.get() <= 0)
                                epDataFlow.mapsRemainingFromSitesFlow.value = 0
                            // drService receives each site's maps separately, after the flows are
                            // updated.
                            drService.updateMaps(maps)
                            MistLogger.verbose("All Maps Received => ${maps.map { map -> map.name }}")
                        } catch (e: Exception) {
                            MistLogger.error("Maps Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    InternalRESTAPI.DEVICES -> {
                        val token = object : TypeToken<List<Device>>() {}
                        try {
                            val devices = Gson().fromJson<List<Device>>(it.data, token.type)
                            // Later replies replace this value rather than adding to it.
                            epDataFlow.devicesFlow.value = devices
                            MistLogger.verbose("Devices Response Received => ${devices.map { device -> device.id }}")
                        } catch (e: Exception) {
                            MistLogger.error("Devices Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    InternalRESTAPI.VIRTUAL_BEACONS -> {
                        val token = object : TypeToken<List<VirtualBeacon>>() {}
                        try {
                            val beacons = Gson().fromJson<List<VirtualBeacon>>(it.data, token.type)
                            epDataFlow.virtualBeaconFlow.value = beacons
                            MistLogger.verbose("Virtual Beacons Response Received => ${beacons.map { beacon -> beacon.name }}")
                        } catch (e: Exception) {
                            MistLogger.error("Virtual Beacons Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    InternalRESTAPI.SELF -> {
                        // SELF and UPDATE_SELF replies are parsed identically and both overwrite
                        // clientFlow.
                        val token = object : TypeToken<Client>() {}
                        try {
                            val client = Gson().fromJson<Client>(it.data, token.type)
                            epDataFlow.clientFlow.value = client
                            MistLogger.verbose("Get Client - Response Received => $client")
                        } catch (e: Exception) {
                            MistLogger.error("Get Client Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    InternalRESTAPI.UPDATE_SELF -> {
                        val token = object : TypeToken<Client>() {}
                        try {
                            val client = Gson().fromJson<Client>(it.data, token.type)
                            epDataFlow.clientFlow.value = client
                            MistLogger.verbose("Update Client - Response Received => $client")
                        } catch (e: Exception) {
                            MistLogger.error("Update Client Response Parsing Failed with error:  ${e.message}")
                        }
                    }

                    else -> {}
                }
            }
        }
    }

}
