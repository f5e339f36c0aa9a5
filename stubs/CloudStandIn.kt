/*
 * Stand-in for the indoor location cloud, which cannot be had here. It serves, on 127.0.0.1:443,
 * the HTTPS enrolment and the EP websocket (OCRA handshake, EP_REST queries, EP_REQ location)
 * from the data in stubs/cloud.json, with a server certificate issued by the test CA whose key is
 * stubs/ca.key. stubs/hosts points the cloud's host names here (-Djdk.net.hosts.file).
 */
package cloudstandin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.Inflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ServerSocketFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString

class Org(val id: String, var secret: String)
class Site(val id: String, val name: String)
class Zone(val name: String, val x1: Double, val y1: Double, val x2: Double, val y2: Double)
class MapData(
    val id: String, @SerializedName("site_id") val siteId: String, val name: String,
    @SerializedName("geo_ref_points") val geoRefPoints: List<Any>, val zones: List<Zone>, val wayfinding: Any?
)
class DeviceData(
    val id: String, @SerializedName("site_id") val siteId: String, val type: String, val uuid: String,
    val major: Int, val minors: List<Int>, @SerializedName("map_id") val mapId: String, val x: Double, val y: Double
)
class VBeacon(val id: String, val name: String, @SerializedName("map_id") val mapId: String, val x: Double, val y: Double)
class CloudData(
    val token: String, val org: Org, val sites: List<Site>, val maps: List<MapData>,
    val devices: List<DeviceData>, val vbeacons: List<VBeacon>
)

object CloudStandIn {
    private const val AUTHENTICATED = "{\"status\":\"authenticated\"}"
    private const val UNAUTHENTICATED = "unauthenticated EP"
    private const val SUITE = "OCRA-1:HOTP-SHA256-0:C-QA128-PSHA256-S064-T1S"
    private val gson = Gson()

    val data: CloudData = gson.fromJson(File("stubs/cloud.json").readText(), CloudData::class.java)
    /** Client names by client id, as enrolment and update_self leave them. */
    val clientNames: MutableMap<String, String> = Collections.synchronizedMap(HashMap())
    /** Ids whose RC the stand-in verified. */
    val authenticated: MutableList<String> = Collections.synchronizedList(ArrayList())
    val openSockets: MutableList<WebSocket> = Collections.synchronizedList(ArrayList())
    /** Every decompressed EP_REQ body received. */
    val locationRequests: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())

    /** While false the websocket is refused, as when the cloud is out of reach. */
    @Volatile
    var acceptConnections = true
    /** How many websocket connections were refused. */
    val refusals = AtomicInteger()
    private var server: MockWebServer? = null
    /** The accepted TCP connections, so that a drop can cut them. */
    private val connections: MutableList<Socket> = Collections.synchronizedList(ArrayList())
    private val trackingFactory = object : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun accept(): Socket = Socket().also { implAccept(it); connections += it }
        }
        override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
        override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
    }
    private val ca: HeldCertificate by lazy {
        HeldCertificate.decode(File("src/main/res/raw/production_aws.pem").readText() + File("stubs/ca.key").readText())
    }
    private val serverCertificate: HeldCertificate by lazy {
        val builder = HeldCertificate.Builder().commonName("cloud stand-in").signedBy(ca)
        File("stubs/hosts").readLines().filter { it.startsWith("127.") }
            .forEach { builder.addSubjectAlternativeName(it.substringAfter(" ").trim()) }
        builder.build()
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val tls = HandshakeCertificates.Builder().heldCertificate(serverCertificate, ca.certificate).build()
        server = MockWebServer().apply {
            serverSocketFactory = trackingFactory
            useHttps(tls.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Cuts every open websocket, as a network drop would. */
    fun dropConnections() {
        synchronized(connections) { connections.toList() }.forEach { it.close() }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path == "/ws") {
            if (!acceptConnections) return MockResponse().setResponseCode(503).also { refusals.incrementAndGet() }
            val cipherSuite = request.handshake?.cipherSuite?.javaName ?: ""
            return MockResponse().withWebSocketUpgrade(Session(cipherSuite))
                .setHeader("Sec-WebSocket-Protocol", request.getHeader("Sec-WebSocket-Protocol") ?: "")
        }
        if (request.method == "POST" && path.startsWith("/sdk/enroll/")) {
            val token = path.removePrefix("/sdk/enroll/")
            val deviceId = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)?.get("device_id")?.asString
            if (token != data.token || deviceId.isNullOrEmpty()) {
                return MockResponse().setResponseCode(401).setBody("{\"detail\":\"unknown token\"}")
            }
            clientNames.putIfAbsent(deviceId, "")
            return MockResponse().setBody(clientJson(deviceId, withSecret = true))
        }
        return MockResponse().setResponseCode(404)
    }

    private fun clientJson(id: String, withSecret: Boolean): String {
        val client = JsonObject()
        client.addProperty("id", id)
        client.addProperty("name", clientNames[id])
        client.addProperty("org_id", data.org.id)
        if (withSecret) client.addProperty("secret", data.org.secret)
        return client.toString()
    }

    /**
     * One websocket connection: its handshake state and its location history.
     */
    private class Session(private val cipherSuite: String) : WebSocketListener() {
        var clientId = ""
        var counter = 0L
        var qc = ""
        var qs = ""
        var datetimeNs = 0L
        var isAuthenticated = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            openSockets += webSocket
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            openSockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            openSockets -= webSocket
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = bytes.toByteArray()
            val subjectLength = frame[2].toInt()
            val subject = String(frame, 3, subjectLength)
            val handle = frame[3 + subjectLength].toInt() and 0xff
            val body = frame.copyOfRange(4 + subjectLength, frame.size)
            when (subject) {
                "ep-auth" -> onAuth(webSocket, gson.fromJson(String(body), JsonObject::class.java))
                else -> if (isAuthenticated) onAuthenticatedMessage(webSocket, subject, handle, body)
            }
        }

        private fun onAuth(webSocket: WebSocket, message: JsonObject) {
            if (message.has("QC")) {
                clientId = message.get("id").asString
                counter = message.get("counter").asLong
                qc = message.get("QC").asString
                qs = challenge()
                datetimeNs = System.currentTimeMillis() * 1_000_000
                val hello = JsonObject()
                hello.addProperty("version", 2)
                hello.addProperty("RS", ocra(qc, qs, "SERVER"))
                hello.addProperty("suite", SUITE)
                hello.addProperty("datetime_ns", datetimeNs)
                hello.addProperty("QS", qs)
                send(webSocket, "ep-auth", 0, hello.toString())
            } else if (message.has("RC")) {
                isAuthenticated = message.get("RC").asString.trim() == ocra(qs, qc, "CLIENT")
                if (isAuthenticated) {
                    authenticated += clientId
                    send(webSocket, "ep-auth", 0, AUTHENTICATED)
                } else {
                    send(webSocket, "ep-auth", 0, UNAUTHENTICATED)
                }
            }
        }

        private fun onAuthenticatedMessage(webSocket: WebSocket, subject: String, handle: Int, body: ByteArray) {
            when (subject) {
                "ep-rest" -> {
                    rest(String(body))?.let { send(webSocket, "ep-rest", handle, it) }
                }
                "ep-req" -> {
                    val request = gson.fromJson(inflate(body), JsonObject::class.java)
                    locationRequests += request
                    locate(request)?.let { send(webSocket, "ep-req", handle, it) }
                }
            }
        }

        /** Answers an EP_REST request line such as "GET /sites/site-1/maps". */
        private fun rest(line: String): String? {
            val method = line.substringBefore(" ")
            val path = line.substringAfter(" ").substringBefore(" ")
            val body = line.substringAfter(" ").substringAfter(" ", "")
            val parts = path.trim('/').split("/")
            return when {
                method == "POST" && path == "/sites/search" -> {
                    val asked = gson.fromJson(body, JsonObject::class.java).getAsJsonObject("eddystone_uids")
                    val heard = asked.entrySet().flatMap { (namespace, instances) ->
                        instances.asJsonArray.map { "$namespace.${it.asString}" }
                    }.toSet()
                    gson.toJson(data.sites.filter { site ->
                        data.devices.any { it.siteId == site.id && beaconIds(it).any(heard::contains) }
                    })
                }
                parts.size == 3 && parts[0] == "sites" && parts[2] == "maps" -> gson.toJson(data.maps.filter { it.siteId == parts[1] })
                parts.size == 3 && parts[0] == "sites" && parts[2] == "devices" -> gson.toJson(data.devices.filter { it.siteId == parts[1] })
                parts.size == 3 && parts[0] == "maps" && parts[2] == "vbeacons" -> gson.toJson(data.vbeacons.filter { it.mapId == parts[1] })
                method == "GET" && path == "/self" -> clientJson(clientId, withSecret = false)
                method == "PUT" && path == "/self" -> {
                    clientNames[clientId] = gson.fromJson(body, JsonObject::class.java).get("name").asString
                    clientJson(clientId, withSecret = false)
                }
                else -> null
            }
        }

        /**
         * The RSSI-weighted centroid of the heard devices on the strongest one's map, the zones
         * that contain it, and a transform turning the client's DR heading to the bearing of its
         * last move between two fixes.
         */
        private fun locate(request: JsonObject): String? {
            val heard = request.getAsJsonArray("beacons").mapNotNull { beacon ->
                val id = beacon.asJsonObject.get("id").asString
                val rssis = beacon.asJsonObject.getAsJsonArray("rssis").map { it.asDouble }
                val device = data.devices.firstOrNull { beaconIds(it).contains(id) }
                if (device == null || rssis.isEmpty()) null else device to rssis.average()
            }
            val strongest = heard.maxByOrNull { it.second } ?: return null
            val onMap = heard.filter { it.first.mapId == strongest.first.mapId }
            val weights = onMap.map { Math.pow(10.0, it.second / 20) }
            val x = onMap.indices.sumOf { onMap[it].first.x * weights[it] } / weights.sum()
            val y = onMap.indices.sumOf { onMap[it].first.y * weights[it] } / weights.sum()
            val map = data.maps.first { it.id == strongest.first.mapId }
            val drHeading = request.getAsJsonObject("dr")?.get("heading")?.asDouble ?: 0.0
            var transform = listOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
            lastFix?.let { (lastX, lastY) ->
                if (sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY)) > 0.1) {
                    // Heading 0 points to -x and 90 to +y, as the client's dead reckoning moves.
                    bearing = Math.toDegrees(atan2(y - lastY, lastX - x))
                }
            }
            bearing?.let {
                val theta = Math.toRadians(drHeading - it)
                transform = listOf(cos(theta), -sin(theta), 0.0, cos(theta), sin(theta), 0.0)
            }
            lastFix = x to y
            val response = JsonObject()
            response.addProperty("map_id", map.id)
            response.addProperty("x", x)
            response.addProperty("y", y)
            response.add("transform", gson.toJsonTree(transform))
            response.add("zones", gson.toJsonTree(map.zones.filter { x in it.x1..it.x2 && y in it.y1..it.y2 }.map { it.name }))
            return response.toString()
        }

        private var lastFix: Pair<Double, Double>? = null
        /** The bearing of the last move, kept while the client stands. */
        private var bearing: Double? = null

        /**
         * The OCRA response over the session of the given side: HMAC-SHA256 keyed with the
         * org secret's SHA-256, over counter, questions (zero padded to 128 bytes), session hash
         * and time stamp.
         */
        private fun ocra(question1: String, question2: String, entity: String): String {
            val certificateHex = hex(serverCertificate.certificate.encoded)
            val session = "START, Version 2, ID $clientId, Model android, Firmware 1.0, Suite $SUITE, " +
                    "Cert $certificateHex, CipherSuite ${cipherNumber()}, Entity $entity, END"
            val questions = Base64.getDecoder().decode(question1) + Base64.getDecoder().decode(question2)
            val message = "010000000" + java.lang.Long.toHexString(counter) + hex(questions) +
                    "00".repeat(maxOf(0, 128 - questions.size)) + hex(sha256(session.toByteArray())) +
                    java.lang.Long.toHexString(datetimeNs)
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(sha256(data.org.secret.toByteArray()), "HmacSHA256"))
            return Base64.getEncoder().encodeToString(mac.doFinal(unhex(message)))
        }

        private fun cipherNumber() = when (cipherSuite) {
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" -> 49195
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384" -> 49196
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" -> 49199
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" -> 49200
            else -> 47
        }
    }

    fun send(webSocket: WebSocket, subject: String, handle: Int, text: String) {
        val frame = ByteArrayOutputStream()
        frame.write(1)
        frame.write(0)
        frame.write(subject.length)
        frame.write(subject.toByteArray())
        frame.write(handle)
        frame.write(text.toByteArray())
        webSocket.send(frame.toByteArray().toByteString())
    }

    /** The Eddystone ids ("namespace.instance") a device advertises, one per minor. */
    fun beaconIds(device: DeviceData): List<String> {
        val namespace = device.uuid.replace("-", "").substring(0, 20).lowercase()
        return device.minors.map { "$namespace.${swapped(device.major)}${swapped(it)}0000" }
    }

    private fun swapped(value: Int) = "%02x%02x".format(value and 0xff, (value shr 8) and 0xff)

    /** EP_REQ bodies are a flag byte, then a raw deflate stream and the gzip trailer. */
    private fun inflate(body: ByteArray): String {
        val inflater = Inflater(true)
        inflater.setInput(body, 1, body.size - 1)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            out.write(buffer, 0, count)
        }
        return out.toString("UTF-8")
    }

    private fun challenge(): String {
        val random = java.security.SecureRandom()
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..43).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") + "="
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun unhex(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
