/*
 * Tests the websocket data layer without a network. WebsocketHelper builds frames that
 * parseWebsocketResponse reads back, and OkhttpWebsocketListener routes incoming frames to flows
 * by subject. Device.toBeacon expands a cloud device into beacons, and RealBLECacheRepository caps
 * what it hands out. Frames are fed straight into onMessage with FakeSocket as the socket.
 */
package com.dranotia.android

import com.dranotia.android.data.model.WebsocketPayload
import com.dranotia.android.data.model.WebsocketSubject
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.data.source.remote.websocket.WebsocketHelper
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.model.websocket.Device
import com.dranotia.android.domain.model.websocket.toBeacon
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import java.nio.ByteBuffer
import java.util.zip.Inflater
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {

    @Test
    fun epRequestFramesAreCompressedAndOtherFramesParseAndRoute() {
        val text = "{\"beacons\":[]}"
        val frame = WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_REQ, handle = 7, text = text))
        // Bytes 0 to 9 hold three leading bytes, the six characters of ep-req and the handle 7;
        // byte 10, checked next, is the flag in front of the compressed body.
        assertArrayEquals(byteArrayOf(1, 0, 6) + "ep-req".toByteArray() + byteArrayOf(7), frame.copyOfRange(0, 10))
        assertEquals(1, frame[10].toInt())
        // What follows the flag is a raw deflate stream and the gzip trailer.
        val inflater = Inflater(true).apply { setInput(frame, 11, frame.size - 11) }
        val out = ByteArray(100)
        assertEquals(text, String(out, 0, inflater.inflate(out)))

        val rest = WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_REST, handle = 3, text = "[]"))
        // An ep-rest frame goes through the same assembler and parses back to its subject, handle
        // and text unchanged.
        val response = WebsocketHelper.parseWebsocketResponse(ByteBuffer.wrap(rest))
        assertEquals("ep-rest", response.messageType)
        assertEquals(3, response.handle)
        assertEquals("[]", response.data)

        val flows = EPDataFlow()
        val listener = OkhttpWebsocketListener(flows)
        val next = WebsocketHelper.specialAssemble(WebsocketPayload(WebsocketSubject.EP_REST, handle = 4, text = "[1]"))
        // Two frames in a row both reach the collector, in order.
        val routed = runBlocking {
            // UNDISPATCHED runs the collector up to its first suspension right away, so it is
            // subscribed before either onMessage call; take(2) then ends collection after the
            // second frame.
            val collected = async(start = CoroutineStart.UNDISPATCHED) { listener.epRestFlow.take(2).toList() }
            listener.onMessage(FakeSocket, rest.toByteString())
            listener.onMessage(FakeSocket, next.toByteString())
            // The timeout turns a lost frame into a test failure instead of a hung test.
            withTimeout(5000) { collected.await() }
        }
        assertEquals(listOf(listOf("ep-rest", 3, "[]"), listOf("ep-rest", 4, "[1]")), routed.map { listOf(it.messageType, it.handle, it.data) })
        // Neither ep-rest frame reached the auth flow.
        assertTrue(listener.epAuthFlow.value.isEmpty())
    }

    @Test
    fun deviceBecomesOneBeaconPerMinorInTheOrgNamespace() {
        val device = Device(id = "d1", type = "ble", uuid = "3f4e2a10-1b2c-4d5e-8f90-a1b2c3d4e5f6", major = 1234, minors = listOf(1, 2))
        val beacons = device.toBeacon()
        // The namespace is the first 20 hex digits of the uuid without its dashes. Major 1234 is
        // 0x04d2 and appears low byte first as d204, and the minor and zero padding fill the rest
        // of the six-byte instance.
        assertEquals(listOf("3f4e2a101b2c4d5e8f90.d20401000000", "3f4e2a101b2c4d5e8f90.d20402000000"), beacons.map { it.id })
        assertEquals("3f4e2a101b2c4d5e8f90", beacons[0].namespace)
        assertEquals("2", beacons[1].minor)
        // No minors gives no beacons, and a type other than ble is not converted at all.
        assertTrue(device.copy(minors = emptyList()).toBeacon().isEmpty())
        assertTrue(device.copy(type = "eddystone-uid").toBeacon().isEmpty())
    }

    @Test
    fun cacheHandsOutAtMostAHundredAndClears() {
        val cache = RealBLECacheRepository()
        for (i in 0 until 150) cache.insert(GenericBeacon("ns.$i", "ns", "$i", mutableListOf(-60)))
        // A repeated id for ns.0 with a new RSSI; the drain still stops at 100 entries and leaves
        // the cache empty.
        cache.insert(GenericBeacon("ns.0", "ns", "0", mutableListOf(-70)))
        val drained = cache.getAllAndClear()
        assertEquals(100, drained.size)
        assertTrue(cache.getAll().isEmpty())
    }
}

/**
 * Passed to onMessage as the socket; every method returns a fixed result and sends nothing.
 */
object FakeSocket : okhttp3.WebSocket {
    override fun request() = okhttp3.Request.Builder().url("https://localhost/").build()
    override fun queueSize() = 0L
    override fun send(text: String) = true
    override fun send(bytes: okio.ByteString) = true
    override fun close(code: Int, reason: String?) = true
    override fun cancel() {}
}
