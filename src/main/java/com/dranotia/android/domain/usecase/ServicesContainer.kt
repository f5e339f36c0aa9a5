/*
 * Builds one SDK run's object graph at construction. A single scope, EP data flow, socket
 * listener, socket, GeoRefCache and callbacks object are handed to several services, so they all
 * share that state. start launches enrolment on the scope and, once enrolment yields a client,
 * starts CentralService with it. stop stops CentralService and then cancels the scope.
 */
package com.dranotia.android.domain.usecase

import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.data.source.remote.rest.RESTDataSource
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocket
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketClient
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.usecase.service.CentralService
import com.dranotia.android.domain.usecase.service.RealBLEService
import com.dranotia.android.domain.usecase.service.RealDRService
import com.dranotia.android.domain.usecase.service.RealSensorService
import com.dranotia.android.domain.usecase.service.SessionService
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistCallbacks
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.constant.Environment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Builds every service of one SDK run and wires them together; mistCallbacks is the manager's own
 * object, so callbacks set later still reach the services.
 */
internal class ServicesContainer(
    config: MistConfiguration,
    environment: Environment,
    mistCallbacks: MistCallbacks
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Dispatchers.Default keeps enrolment off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val epDataFlow = EPDataFlow()
    private val websocketClient = OkhttpWebsocketClient(config, environment)
    private val websocketListener = OkhttpWebsocketListener(epDataFlow)
    val websocket = OkhttpWebsocket(websocketClient, websocketListener, websocketClient.createRequest())
    val bleService = RealBLEService(config, RealBLECacheRepository())
    val sensorService = RealSensorService(config, RealCacheRepository(), RealCacheRepository(), RealCacheRepository(), RealCacheRepository())
    /**
     * The same GeoRefCache instance goes to RealDRService and CentralService, so both work on one
     * set of records.
     */
    private val geoRefCache = GeoRefCache()
    val drService = RealDRService(geoRefCache)
    val epRestService = RealEPRestService(websocket, websocketListener, drService, epDataFlow)
    val sessionService = SessionService(config, RESTDataSource(environment), mistCallbacks)
    val centralService = CentralService(
        scope, websocket, websocketListener, epDataFlow, bleService, sensorService, drService, epRestService, mistCallbacks, geoRefCache
    )

    /**
     * Enrols, then connects once a client is known.
     */
    fun start() {
        scope.launch {
            // When enroll returns null, CentralService.start is skipped, so nothing connects and
            // no error is raised here.
            sessionService.enroll()?.let { centralService.start(it) }
        }
    }

    fun stop() {
        centralService.stop()
        // The scope is cancelled only after CentralService.stop has run, and that cancels any
        // pending enrolment. A stopped container cannot start again, because launch on a cancelled
        // scope never runs its body.
        scope.cancel()
    }
}
