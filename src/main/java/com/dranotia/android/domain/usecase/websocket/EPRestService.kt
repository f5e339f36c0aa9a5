/*
 * Declares the cloud REST calls, all of which return nothing, and EPDataFlow, the state flows the
 * services collect cloud data from. Each flow keeps only its latest value and replays that value
 * to new collectors.
 */
package com.dranotia.android.domain.usecase.websocket

import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.Site
import com.dranotia.android.domain.model.websocket.VirtualBeacon
import com.dranotia.android.domain.model.websocket.WSConnection
import kotlinx.coroutines.flow.MutableStateFlow

interface EPRestService {
    fun getSites(siteSearchRequest: SiteSearchRequest)
    fun getMaps(sites: List<Site>)
    fun getDevices(sites: List<Site>)
    fun getVirtualBeacons(mapId: String)
    fun getSelf()
    fun updateSelf(name: String)
}

/**
 * What the cloud has told the SDK, one state flow each.
 */
class EPDataFlow {
    /**
     * CentralService reads isConnected here on every tick, and client name requests check it too.
     */
    val wsConnectionFlow = MutableStateFlow(WSConnection())
    val siteSearchFlow = MutableStateFlow<List<Site>>(emptyList())
    val mapsFlow = MutableStateFlow<List<MistMap>>(emptyList())
    /**
     * Starts at -1; CentralCallbackManager announces the maps list when this reaches 0.
     */
    val mapsRemainingFromSitesFlow = MutableStateFlow(-1)
    val devicesFlow = MutableStateFlow<List<Device>>(emptyList())
    val virtualBeaconFlow = MutableStateFlow<List<VirtualBeacon>>(emptyList())
    val clientFlow = MutableStateFlow<Client?>(null)
}
