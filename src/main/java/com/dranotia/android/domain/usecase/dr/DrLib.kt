package com.dranotia.android.domain.usecase.dr

import com.dranotia.android.domain.model.location.EPRequest
import com.google.gson.Gson
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Inputs of one estimate: the EP request as JSON, the scale from the cloud's transform, the step
 * length in metres (not positive: the default), and the last position and velocity.
 */
data class DREstimateData(
    val sensorData: String,
    val scale: Double,
    val stepLength: Double,
    val x: Double,
    val y: Double,
    val vx: Double,
    val vy: Double
)

/**
 * Stands in for the native dead reckoning library, which is not available here.
 * A small pedestrian dead reckoning: the gyroscope's z rate integrates into a heading, and
 * accelerometer-magnitude peaks count steps for a speed.
 * getDrEstimateWith returns [status, heading, speed, dx, dy, vx, vy]; status 0 needs at least
 * MIN_SAMPLES accelerometer and gyroscope samples.
 */
object DrLib {
    const val MIN_SAMPLES = 10
    private const val DEFAULT_STEP_LENGTH = 0.7
    private const val STEP_HIGH = 11.0
    private const val STEP_LOW = 10.0
    private const val NS_PER_S = 1e9

    private var heading = 0.0
    private var headingOffset = 0.0
    private var lastGyroTimestamp = 0L
    private var lastAccelerometerTimestamp = 0L
    private var inStep = false

    @Synchronized
    fun initDR() {
        heading = 0.0
        headingOffset = 0.0
        lastGyroTimestamp = 0L
        lastAccelerometerTimestamp = 0L
        inStep = false
    }

    @Synchronized
    fun adjustHeading(offset: Double) {
        headingOffset += offset
    }

    @Synchronized
    fun getDrEstimateWith(data: DREstimateData): DoubleArray? {
        val request = try {
            Gson().fromJson(data.sensorData, EPRequest::class.java)
        } catch (e: Exception) {
            null
        } ?: return null

        for (sample in request.gyroscope.sortedBy { it.timestamp }) {
            if (lastGyroTimestamp > 0 && sample.timestamp > lastGyroTimestamp) {
                heading -= sample.z * (sample.timestamp - lastGyroTimestamp) / NS_PER_S * 180 / PI
            }
            lastGyroTimestamp = sample.timestamp
        }

        val accelerometer = request.accelerometer.sortedBy { it.timestamp }
        var steps = 0
        for (sample in accelerometer) {
            val magnitude = sqrt((sample.x * sample.x + sample.y * sample.y + sample.z * sample.z).toDouble())
            if (!inStep && magnitude > STEP_HIGH) {
                inStep = true
                steps++
            } else if (inStep && magnitude < STEP_LOW) {
                inStep = false
            }
        }
        var seconds = 0.0
        if (accelerometer.isNotEmpty()) {
            val start = if (lastAccelerometerTimestamp > 0) lastAccelerometerTimestamp else accelerometer.first().timestamp
            seconds = (accelerometer.last().timestamp - start) / NS_PER_S
            lastAccelerometerTimestamp = accelerometer.last().timestamp
        }

        val status = if (accelerometer.size >= MIN_SAMPLES && request.gyroscope.size >= MIN_SAMPLES) 0 else 1
        val stepLength = if (data.stepLength > 0) data.stepLength else DEFAULT_STEP_LENGTH
        val speed = if (seconds > 0) steps * stepLength * data.scale / seconds else 0.0
        val outHeading = ((heading + headingOffset) % 360 + 360) % 360
        val theta = outHeading * PI / 180
        val vx = speed * cos(theta)
        val vy = speed * sin(theta)
        return doubleArrayOf(status.toDouble(), outHeading, speed, vx * seconds, vy * seconds, vx, vy)
    }
}
