/*
 * End-to-end tests against CloudStandIn. A valid token enrols, authenticates, survives a dropped
 * connection and stops. A changed org secret ends in an authentication failure, and an unknown
 * token fails to enrol. OCRA also rejects a server response that was not made with the client
 * secret. Before each test the server is started and the saved device id is cleared, so every run
 * enrols again; after each test the SDK is stopped.
 */
package com.dranotia.android

import cloudstandin.CloudStandIn
import com.dranotia.android.data.model.HelloAuthResponse
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.OCRAAuthorizationPayload
import com.dranotia.android.data.source.remote.websocket.OCRA
import com.dranotia.android.domain.model.websocket.DisconnectionReason
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Polls until the condition holds, failing after the timeout. */
fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The condition is checked before any sleep, so one that already holds returns at once;
    // otherwise it is rechecked every 50 ms until the deadline passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val token = CloudStandIn.data.token
    /**
     * Read fresh on each access through the services singleton; the !! throws if the SDK has no
     * services yet.
     */
    private val connection get() = IndoorLocationManager.services!!.epDataFlow.wsConnectionFlow.value

    @Before
    fun startCloud() {
        CloudStandIn.start()
        CloudStandIn.data.org.secret = "stand-in org secret"
        IndoorLocationManager.clearSavedUUID(context)
    }

    @After
    fun stopSdk() = IndoorLocationManager.stop()

    @Test
    fun goodTokenEnrolsAuthenticatesReconnectsAndStops() {
        val callback = RecordingCallback()
        IndoorLocationManager.getInstance(context, token).start(callback)
        await("authentication") { connection.isConnected }
        val id = IndoorLocationManager.getMistUUID(context)!!
        assertTrue(CloudStandIn.authenticated.contains(id))
        assertTrue(callback.errors.isEmpty())
        // Remembered so that the reconnect below is proved by a new authentication, not by the one
        // already counted.
        val authentications = CloudStandIn.authenticated.size

        CloudStandIn.dropConnections()
        await("the drop") { !connection.isConnected }
        await("reconnection") { CloudStandIn.authenticated.size > authentications && connection.isConnected }

        IndoorLocationManager.stop()
        assertFalse(connection.isConnected)
        // stop clears the connection flag at once, but the server only sees the socket close
        // later, hence the wait.
        await("the socket to close") { CloudStandIn.openSockets.isEmpty() }
        // The id stays saved for the next run.
        assertEquals(id, IndoorLocationManager.getMistUUID(context))
    }

    @Test
    fun aServerThatCannotProveTheSecretFailsAuthentication() {
        IndoorLocationManager.getInstance(context, token).start(RecordingCallback())
        await("authentication") { connection.isConnected }
        // Changing the secret on the server alone and then dropping the connection forces a new
        // handshake whose server proof no longer matches.
        CloudStandIn.data.org.secret = "rotated secret"
        CloudStandIn.dropConnections()
        await("the auth failure") { connection.disconnectionReason == DisconnectionReason.AUTH_FAILURE }
        // Four seconds later the reason is still AUTH_FAILURE, so no later attempt has replaced
        // it.
        Thread.sleep(4000)
        assertEquals(DisconnectionReason.AUTH_FAILURE, connection.disconnectionReason)
    }

    @Test
    fun unknownTokenFailsToEnrol() {
        val callback = RecordingCallback()
        // The error below is failedToEnroll, not hostEnvironmentIsNil, so this first character
        // passes the environment check and the failure comes from enrolment.
        IndoorLocationManager.getInstance(context, "Pnot-a-token").start(callback)
        await("the enrolment error") { callback.errors.isNotEmpty() }
        assertEquals(ErrorType.failedToEnroll, callback.errors.single().first)
        // Exactly one event and one error: a failed enrolment reports nothing else.
        assertEquals(listOf<MistEvent>(MistEvent.OnError(ErrorType.failedToEnroll)), callback.events)
    }

    @Test
    fun ocraRejectsAResponseNotMadeWithTheClientSecret() {
        val certificate = File("src/main/res/raw/production_aws.pem").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        // A 44-character base64 value with one pad character, the length that 32 bytes encode to.
        val mrc = MutualChallengeResponse(qc = "a".repeat(43) + "=")
        val hello = HelloAuthResponse(2, "bm90IHRoZSByaWdodCByZXNwb25zZQ==", "suite", 1_700_000_000_000_000_000, "b".repeat(43) + "=")
        val payload = OCRAAuthorizationPayload(mrc, hello, "secret", "id", 49199, certificate, 1_700_000_000_000)
        // The response carried in hello was not computed from the secret, so the client-side check
        // fails.
        assertFalse(OCRA.isAuthenticatedFromClientSide(payload))
        assertEquals("", mrc.rc)
        // An empty RS proves nothing either.
        assertFalse(OCRA.isAuthenticatedFromClientSide(payload.copy(helloAuthResponse = hello.copy(rs = ""))))
    }
}
