/*
 * Tests three small utilities: MistLogger's gating by loggable and level, along with its message
 * format; AESEncryptionCrypter's round trip and its rejection of a wrong key or bad input; and
 * DeviceInfo with and without a context. MistLogger's settings are global, so the logger test
 * restores them at the end.
 */
package com.dranotia.android

import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.external.config.LogLevel
import com.dranotia.android.utils.AESEncryptionCrypter
import com.dranotia.android.utils.DeviceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun loggerHonoursLoggableAndLevel() {
        val disabled = "Logging is disabled or level is not correct, if you want logging please enable logging " +
                "by setting MistConfig in IndoorLocationManager.config"
        MistLogger.loggable = false
        MistLogger.logLevel = LogLevel.VERBOSE
        // With loggable off, even error at VERBOSE level returns the disabled text instead of
        // logging.
        assertEquals(disabled, MistLogger.error("lost"))

        MistLogger.loggable = true
        MistLogger.logLevel = LogLevel.WARNING
        assertEquals(" ❌ ERROR: scan 3", MistLogger.error("scan %d", 3))
        assertEquals(" ⚠️ WARNING: w", MistLogger.warn("w"))
        // At WARNING, error and warn pass while info falls below the level.
        assertEquals(disabled, MistLogger.info("i"))

        MistLogger.logLevel = LogLevel.INFO
        // Attributes are appended as JSON after a comma and closed with a period; the same message
        // also reaches the log, as ShadowLog shows.
        assertEquals(" ✅ INFO: hi, {\"a\":1}.", MistLogger.info("hi", attributes = hashMapOf("a" to 1)))
        assertEquals(disabled, MistLogger.debug("d"))
        assertTrue(ShadowLog.getLogs().any { it.msg == " ✅ INFO: hi, {\"a\":1}." })

        MistLogger.logLevel = LogLevel.VERBOSE
        val verbose = MistLogger.verbose("v")
        // The call-site frame index is set for ART's stack, so only the prefix is checked here.
        assertTrue(verbose, verbose.startsWith("Thread:") && verbose.endsWith(" 🔬 VERBOSE: v"))
        // Restores the global logger settings so later tests start with logging off.
        MistLogger.loggable = false
        MistLogger.logLevel = LogLevel.INFO
    }

    @Test
    fun crypterRoundTripsAndRejectsDamagedInput() {
        val crypter = AESEncryptionCrypter("key")
        val first = crypter.encrypt("device-id")!!
        // The same text encrypts differently on each call, yet still decrypts back.
        assertNotEquals(first, crypter.encrypt("device-id"))
        assertEquals("device-id", crypter.decrypt(first))
        assertNull(AESEncryptionCrypter("other key").decrypt(first))
        // Damaged input, here a short base64 string, decrypts to null instead of throwing.
        assertNull(crypter.decrypt("c2hvcnQ="))
    }

    @Test
    fun sdkVersionComesFromTheStringResource() {
        assertEquals("1.0.0", DeviceInfo.getSDKVersion(RuntimeEnvironment.getApplication()))
        assertEquals("", DeviceInfo.getSDKVersion(null))
        // No context: the platform's "unknown" battery level, not a crash.
        assertEquals(Int.MIN_VALUE, DeviceInfo.getBatteryLevel(null))
    }
}
