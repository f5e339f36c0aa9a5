/*
 * Collects accelerometer, magnetometer, gyroscope and pressure readings through a
 * SensorDataCollector that reports back via onSensorEvent, storing each reading in a cache chosen
 * by its Android sensor type. Consumers pull batches with the get methods, each of which returns
 * and empties its cache, so every reading is handed out once. start stops any earlier collector
 * before creating a new one, and isStarted reflects only the latest start or stop call.
 */
package com.dranotia.android.domain.usecase.service

import android.hardware.Sensor
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.sensor.SensorDataCollector
import com.dranotia.android.domain.usecase.sensor.SensorListener
import com.dranotia.android.external.config.MistConfiguration

class RealSensorService(
    val config: MistConfiguration,
    private val accelerometerCache: RealCacheRepository<Accelerometer>,
    private val altimeterCache: RealCacheRepository<Altimeter>,
    private val gyroscopeCache: RealCacheRepository<Gyroscope>,
    private val magnetometerCache: RealCacheRepository<Magnetometer>
): SensorService, SensorListener {
    private var sensorDataCollector: SensorDataCollector? = null
    private var isStarted = false

    override fun start() {
        // On the first start no collector exists yet, so this only clears the flag.
        stop() // ensure it stops if it is already running
        MistLogger.debug("Sensor Service Started.")
        // This service is passed as the listener, so readings flow into onSensorEvent.
        sensorDataCollector = SensorDataCollector(config,this)
        sensorDataCollector?.start()
        isStarted = true
    }

    override fun stop() {
        // The collector reference is kept after stopping, so a later stop calls stop on it again.
        isStarted = false
        sensorDataCollector?.let {
            it.stop()
            MistLogger.debug("Sensor Service Stopped.")
        }
    }

    override fun isSensorServiceRunning():Boolean{
        return isStarted
    }

    /**
     * Other sensor types are ignored. A data object of the wrong class throws ClassCastException.
     */
    override fun onSensorEvent(type: Int, data: Any) {
        when(type) {
            Sensor.TYPE_ACCELEROMETER -> accelerometerCache.insert(data as Accelerometer)
            Sensor.TYPE_MAGNETIC_FIELD -> magnetometerCache.insert(data as Magnetometer)
            Sensor.TYPE_GYROSCOPE -> gyroscopeCache.insert(data as Gyroscope)
            // Pressure readings are stored as Altimeter objects.
            Sensor.TYPE_PRESSURE -> altimeterCache.insert(data as Altimeter)
        }

    }

    override fun getAccelerometerData(): ArrayList<Accelerometer> {
        // Returns the buffered readings and empties the cache, so a second call returns only
        // readings that arrived after the first.
        return accelerometerCache.getAllAndClear()
    }

    override fun getAltimeterData(): ArrayList<Altimeter> {
        return altimeterCache.getAllAndClear()
    }

    override fun getGyroscopeData(): ArrayList<Gyroscope> {
        return gyroscopeCache.getAllAndClear()
    }

    override fun getMagnetometerData(): ArrayList<Magnetometer> {
        return magnetometerCache.getAllAndClear()
    }
}
