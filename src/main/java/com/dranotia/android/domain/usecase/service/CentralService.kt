/*
 * Drives one cloud session. start wires the flow collectors and opens the websocket; the socket's
 * open event starts an OCRA challenge. A successful reply marks the connection up and starts a
 * once-a-second location loop. Each tick builds an EP request from scanned beacons and sensor
 * buffers, adds a DR estimate, and then either sends the request or, when offline, reports the
 * estimate through the callback manager. onConnection watches EPDataFlow.wsConnectionFlow to
 * inform DR, keep an authentication failure as the final state and schedule reconnects after
 * back-off.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.HelloAuthResponse
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.model.WebsocketResponse
import com.dranotia.android.data.source.remote.websocket.HandshakeUtils
import com.dranotia.android.data.source.remote.websocket.MistSSLCipherSuite
import com.dranotia.android.data.source.remote.websocket.MistWebsocket
import com.dranotia.android.data.source.remote.websocket.MistWebsocketListener
import com.dranotia.android.data.source.remote.websocket.OCRA
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.data.source.remote.websocket.WebsocketPayloadHandler
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import com.dranotia.android.domain.model.websocket.toBeacon
import com.dranotia.android.domain.model.websocket.WSConnection
import com.dranotia.android.domain.model.websocket.WebSocketOpenResponse
import com.dranotia.android.domain.model.websocket.remainingBackOffTime
import com.dranotia.android.domain.model.websocket.shouldReconnect
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistCallbacks
import com.google.gson.Gson
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Connects to the cloud, runs the OCRA handshake over the websocket and reconnects after a drop.
 */
internal class CentralService(
    private val scope: CoroutineScope,
    private val websocket: MistWebsocket,
    private val websocketListener: MistWebsocketListener,
    private val epDataFlow: EPDataFlow,
    private val bleService: BLEService,
    private val sensorService: SensorService,
    private val drService: DRService,
    private val epRestService: RealEPRestService,
    mistCallbacks: MistCallbacks,
    geoRefCache: GeoRefCache
) {
    /**
     * Built with this service's own DR and REST services and flows, so its report path sees the
     * same connection state and data.
     */
    val centralCallbackManager = CentralCallbackManager(mistCallbacks, drService, epRestService, websocketListener, epDataFlow, geoRefCache)
    /** The cloud's devices as beacons, so scans of them carry their uuid, major and minor. */
    private val remoteBeaconCache = RealBLECacheRepository()
    /**
     * Non-null while the location loop runs, so reauthenticating after a reconnect never starts a
     * second loop.
     */
    private var loopJob: Job? = null
    /**
     * Id of the last EP request, cycling 1 to 255 and then wrapping to 0.
     */
    private var requestHandle = 0

    /**
     * Set by start; onOpen, onAuth and tick all read it, so none of them may run before start.
     */
    private lateinit var client: Client
    /**
     * Recreated on each open together with counter, so the challenge and counter checked in onAuth
     * are the ones sent in that open's hello.
     */
    private var mrc = MutualChallengeResponse()
    private var counter = 0L
    /**
     * Kept from onOpen for the cipher suite and server certificate that the OCRA check in onAuth
     * needs.
     */
    private var openResponse = WebSocketOpenResponse()
    /**
     * Checked before any reconnect, so a drop that arrives after stop is not retried.
     */
    private var isRunning = false
    /** Set once the handshake failed: final for this run, whatever the socket reports after. */
    private var authFailure: WSConnection? = null
    /** The state last told to the DR service, which corrects its heading at each disconnection. */
    private var drConnected = false
    /**
     * Collector jobs of the current start; stop cancels them so a later start does not collect
     * twice.
     */
    private val jobs = ArrayList<Job>()

    fun start(client: Client) {
        this.client = client
        isRunning = true
        authFailure = null
        // Opens without a certificate are ignored, because the handshake needs one to verify the
        // server.
        jobs += scope.launch { websocketListener.webSocketOpenFlow.collect { if (it.certificate != null) onOpen(it) } }
        jobs += scope.launch { websocketListener.epAuthFlow.collect { if (!it.isEmpty()) onAuth(it) } }
        jobs += scope.launch { epDataFlow.wsConnectionFlow.collect { onConnection(it) } }
        jobs += scope.launch {
            // Each device the cloud lists becomes a beacon in the cache that BLE scanning uses.
            epDataFlow.devicesFlow.collect { devices -> devices.forEach { remoteBeaconCache.insert(it.toBeacon()) } }
        }
        jobs += centralCallbackManager.start(scope)
        bleService.setBeaconCacheRepository(remoteBeaconCache)
        // Connects last, so every collector is already listening when the open event arrives.
        websocket.connect()
    }

    fun stop() {
        isRunning = false
        jobs.forEach { it.cancel() }
        jobs.clear()
        loopJob?.cancel()
        loopJob = null
        bleService.stop()
        sensorService.stop()
        websocket.disconnect()
        // Publishes a disconnected state with no reason; without a reason, onConnection never
        // schedules a retry.
        epDataFlow.wsConnectionFlow.value = WSConnection(isConnected = false, timestamp = System.currentTimeMillis())
    }

    private fun onOpen(open: WebSocketOpenResponse) {
        openResponse = open
        val bundled = websocket.clientCertificate as X509Certificate
        // The server certificate must match the bundled client certificate; otherwise
        // authentication fails before the hello is sent.
        if (!HandshakeUtils.isCertificateMatching(open.certificate as X509Certificate, bundled)) {
            MistLogger.error("Server certificate is not issued by the bundled authority")
            failAuthentication("certificate mismatch")
            return
        }
        mrc = MutualChallengeResponse()
        // The counter is the current time in milliseconds and is reused in the OCRA check for the
        // reply.
        counter = System.currentTimeMillis()
        websocket.send(WebsocketPayloadHandler.getHelloAuthPayload(client.id ?: "", counter, mrc))
    }

    private fun onAuth(response: WebsocketResponse) {
        when {
            // Checks run in this order: an unauthenticated notice fails, a hello gets verified,
            // and any other response counts as acceptance.
            WebsocketHelper.isUnauthenticated(response) -> failAuthentication(response.data)
            isHello(response) -> {
                val hello = Gson().fromJson(response.data, HelloAuthResponse::class.java)
                val payload = OCRAAuthorizationPayload(
                    mrc, hello, client.secret ?: "", client.id ?: "",
                    MistSSLCipherSuite.getCipher(openResponse.cipherSuite),
                    openResponse.certificate as X509Certificate, counter
                )
                // Verifies the server's answer against the secret, id, challenge, negotiated
                // cipher and server certificate before this side sends its own reply.
                if (OCRA.isAuthenticatedFromClientSide(payload)) {
                    // The reply carries the current time in milliseconds multiplied by one
                    // million.
                    websocket.send(WebsocketPayloadHandler.getAuthReplyPayload(mrc, System.currentTimeMillis() * 1_000_000))
                } else {
                    failAuthentication("server response did not match")
                }
            }
            else -> {
                MistLogger.info("Authenticated with the cloud")
                epDataFlow.wsConnectionFlow.value = WSConnection(isConnected = true, timestamp = System.currentTimeMillis())
                // Scanning, sensing and the loop start only after authentication succeeds.
                startLocationLoop()
            }
        }
    }

    /**
     * Starts scanning and sensing, then once a second asks for the sites of new beacons and
     * sends a location request; while disconnected, reports the dead reckoning estimate instead.
     */
    private fun startLocationLoop() {
        if (loopJob != null) return
        // A delay of zero and a duration of Long.MAX_VALUE minutes start scanning now, with no
        // practical end.
        bleService.start(client, 0, Long.MAX_VALUE)
        sensorService.start()
        loopJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first tick runs one second after the loop starts.
                delay(LOOP_INTERVAL_MS)
                tick()
            }
        }
    }

    private fun tick() {
        val isConnected = epDataFlow.wsConnectionFlow.value.isConnected
        // Site lookups for newly seen beacons happen only while connected, and only when BLE has a
        // request to make.
        if (isConnected) bleService.getSiteSearchRequest()?.let { epRestService.getSites(it) }
        val request = EPRequest(
            client.id, bleService.getAllBeaconsForEPRequest(), sensorService.getAccelerometerData(),
            sensorService.getGyroscopeData(), sensorService.getMagnetometerData(), sensorService.getAltimeterData()
        )
        // The DR estimate is computed every tick, online or offline. It is also handed to the
        // callback manager, so the next reported fix carries its heading and speed.
        request.dr = drService.getDREstimatesWith(request)
        centralCallbackManager.lastDREstimate = request.dr
        if (isConnected) {
            requestHandle = (requestHandle + 1) % 256
            websocket.send(WebsocketPayloadHandler.getEPRequestPayload(requestHandle, Gson().toJson(request)))
        } else if (drService.isReady()) {
            request.dr?.let { centralCallbackManager.onDREstimate(it) }
        }
    }

    private fun isHello(response: WebsocketResponse) =
        try {
            WebsocketHelper.isHelloResponse(response)
        } catch (e: Exception) {
            false
        }

    private fun failAuthentication(reason: String) {
        val disconnectionReason = DisconnectionReason.AUTH_FAILURE
        disconnectionReason.reason = reason
        val failure = WSConnection(isConnected = false, disconnectionReason = disconnectionReason, timestamp = System.currentTimeMillis())
        // Recorded before publishing, so onConnection can recognise this exact object by identity.
        authFailure = failure
        epDataFlow.wsConnectionFlow.value = failure
        websocket.disconnect()
    }

    private fun onConnection(connection: WSConnection) {
        // DR is told only on transitions between connected and disconnected.
        if (connection.isConnected != drConnected) {
            drConnected = connection.isConnected
            drService.setConnection(drConnected)
        }
        val failure = authFailure
        if (failure != null && connection !== failure) {
            // The cancelled socket reports its own failure after the handshake's; keep the cause.
            epDataFlow.wsConnectionFlow.value = failure
            return
        }
        // Nothing happens when connected, when the drop has no reason, or after stop.
        if (connection.isConnected || connection.disconnectionReason == null || !isRunning) return
        if (connection.disconnectionReason.shouldRetry) {
            scope.launch {
                // Waits out the remaining back-off plus one millisecond; a negative remainder is
                // treated as zero.
                delay(connection.remainingBackOffTime().coerceAtLeast(0) + 1)
                // The identity check drops this retry if a newer state was published during the
                // wait, so only the latest drop reconnects.
                if (isRunning && connection.shouldReconnect() && epDataFlow.wsConnectionFlow.value === connection) {
                    MistLogger.info("Reconnecting to the cloud")
                    websocket.connect()
                }
            }
        }
    }

    companion object {
        private const val LOOP_INTERVAL_MS = 1000L
    }
}
