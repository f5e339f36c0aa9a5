/*
 * Tests the dead-reckoning pieces: the Matrix solver and 3x3 inverse, and RealDRService. While
 * connected, RealDRService carries the last cloud fix and turns it into lat/lon from the map's
 * reference points. Once disconnected, it moves the estimate from sensor samples. The helper point
 * places map metres around a fixed latitude and longitude, so the expected lat/lon can be worked
 * out by hand.
 */
package com.dranotia.android

import com.dranotia.android.domain.model.dr.DRMetaData
import com.dranotia.android.domain.model.dr.GeoRefCache
import com.dranotia.android.domain.model.dr.Matrix
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.usecase.service.RealDRService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeadReckoningTest {
    private val lat0 = 37.39
    private val lon0 = -122.08
    private val latPerMetre = 1 / 110986.0
    private val lonPerMetre = 1 / 88560.0

    /**
     * x grows eastward and y southward, so the point (50, 25) lies at lat0 − 25·latPerMetre and
     * lon0 + 50·lonPerMetre.
     */
    private fun point(x: Double, y: Double) = GeoRefPoint(x, y, lat0 - y * latPerMetre, lon0 + x * lonPerMetre)

    @Test
    fun matrixSolvesInvertsAndRejectsSingular() {
        val a = Matrix(arrayOf(doubleArrayOf(2.0, 1.0, -1.0), doubleArrayOf(-3.0, -1.0, 2.0), doubleArrayOf(-2.0, 1.0, 2.0)))
        // Check: 2·2 + 3 − (−1) = 8, −3·2 − 3 + 2·(−1) = −11 and −2·2 + 3 + 2·(−1) = −3, so (2, 3,
        // −1) is the exact solution.
        val x = a.solve(Matrix(arrayOf(doubleArrayOf(8.0), doubleArrayOf(-11.0), doubleArrayOf(-3.0))))!!
        listOf(2.0, 3.0, -1.0).forEachIndexed { i, v -> assertEquals(v, x.data[i][0], 1e-9) }
        val inverse = Matrix(arrayOf(doubleArrayOf(2.0, 0.0, 0.0), doubleArrayOf(0.0, 4.0, 0.0), doubleArrayOf(0.0, 0.0, 5.0))).inv3()!!
        assertEquals(0.25, inverse.data[1][1], 1e-12)
        // a times its inverse must match the identity in every entry to within 1e-9.
        assertTrue(a.mul(a.inv3()!!)!!.data.withIndex().all { (i, row) -> row.withIndex().all { (j, v) -> Math.abs(v - if (i == j) 1.0 else 0.0) < 1e-9 } })
        // The second row is twice the first, so the determinant is 0, and inv3 and solve both
        // return null.
        val singular = Matrix(arrayOf(doubleArrayOf(1.0, 2.0, 3.0), doubleArrayOf(2.0, 4.0, 6.0), doubleArrayOf(1.0, 0.0, 1.0)))
        assertNull(singular.inv3())
        assertNull(singular.solve(Matrix(3, 1)))
        // A 2×1 right-hand side does not fit the 3×3 matrix, and solve answers that with null too.
        assertNull(a.solve(Matrix(2, 1)))
    }

    @Test
    fun estimateCarriesTheLastFixWithGeoReferencedLatLon() {
        val map = MistMap("m1", "Floor 1", listOf(point(0.0, 0.0), point(100.0, 0.0), point(0.0, 100.0), point(100.0, 100.0)))
        val dr = RealDRService(GeoRefCache())
        // m2 has a single reference point; the last assertion shows that a fix on it gets lat 0.0.
        dr.updateMaps(listOf(map, MistMap("m2", "no reference", listOf(point(0.0, 0.0)))))
        dr.setConnection(true)
        dr.updateDREstimateWith(EPResponse("m1", 50.0, 25.0, listOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)))
        assertTrue(dr.isReady())

        val estimate = dr.getDREstimatesWith(EPRequest(clientId = "c"))!!
        // Status is 1 here, while connected; the disconnected test below gets 0.
        assertEquals(1, estimate.status)
        assertEquals(50.0, estimate.x, 1e-9)
        assertEquals(25.0, estimate.y, 1e-9)
        assertEquals(lat0 - 25 * latPerMetre, estimate.lat, 1e-7)
        assertEquals(lon0 + 50 * lonPerMetre, estimate.lon, 1e-7)

        dr.updateDREstimateWith(EPResponse("m2", 1.0, 1.0, emptyList()))
        assertEquals(0.0, dr.getDREstimatesWith(EPRequest())!!.lat, 0.0)
    }

    @Test
    fun disconnectedStepsMoveTheEstimate() {
        val dr = RealDRService(GeoRefCache())
        dr.setConnection(true)
        dr.updateDREstimateWith(EPResponse("m1", 10.0, 10.0, listOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0)))
        dr.setConnection(false)
        // Two seconds of walking: a step every half second, no turning.
        val accelerometer = (0 until 40).map { i -> Accelerometer(0f, 0f, if (i % 10 == 5) 12f else 9.8f, 1_000_000_000L + i * 50_000_000L) }
        val gyroscope = (0 until 40).map { i -> Gyroscope(0f, 0f, 0f, 1_000_000_000L + i * 50_000_000L) }
        val estimate = dr.getDREstimatesWith(EPRequest(accelerometer = accelerometer, gyroscope = gyroscope))!!
        assertEquals(0, estimate.status)
        assertTrue(estimate.speed > DRMetaData.WALKING_SPEED_THRESHOLD)
        // With no turning the estimate moves only along x, by the snapped speed: x falls from 10
        // while y stays at 10.
        assertEquals(10.0 - DRMetaData.snapVelocity(estimate.speed), estimate.x, 1e-9)
        assertEquals(10.0, estimate.y, 1e-9)
        assertEquals(90.0, DRMetaData.snapHeading(100.0), 0.0)
        assertEquals(0.0, DRMetaData.snapHeading(350.0), 0.0)
        assertEquals(0.0, DRMetaData.snapVelocity(0.2), 0.0)
    }
}
