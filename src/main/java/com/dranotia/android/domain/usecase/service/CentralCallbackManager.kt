package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Position
import com.dranotia.android.domain.usecase.wayfinding.Node
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistCallbacks

/**
 * Turns what the cloud sends into the app's callbacks.
 */
internal class CentralCallbackManager(
    val mistCallbacks: MistCallbacks,
    private val drService: DRService,
    private val epRestService: RealEPRestService
) {
    fun getWayFindingPathTo(destination: Position): List<Node>? = null
}
