/*
 * Declares the scanning, sensor and dead reckoning services that CentralService drives on each
 * tick, plus the mutable state a DR implementation keeps between estimates.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.MistMap
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.model.dr.DRResponse
import com.dranotia.android.domain.model.location.EPRequest
import com.dranotia.android.domain.model.location.EPResponse
import com.dranotia.android.domain.model.sensor.Accelerometer
import com.dranotia.android.domain.model.sensor.Altimeter
import com.dranotia.android.domain.model.sensor.Gyroscope
import com.dranotia.android.domain.model.sensor.Magnetometer

interface BLEService {
    /**
     * CentralService passes 0 and Long.MAX_VALUE, which starts scanning now with no practical end.
     */
    fun start(client: Client, withDelayInMinutes: Long, forDurationInMinutes: Long)
    /**
     * Read on every tick to fill the beacon list of the EP request.
     */
    fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon>
    /**
     * Null when there is nothing to look up; sites are requested only when this is non-null and
     * the socket is connected.
     */
    fun getSiteSearchRequest(): SiteSearchRequest?
    fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository)
    fun isOrgBeaconAvailable(): Boolean
    fun secondsSinceLastOrgBeacon(): Long
    fun canReschedule(): Boolean
    fun stop()
}

interface SensorService {
    fun start()
    fun stop()
    fun isSensorServiceRunning(): Boolean
    fun getAccelerometerData(): ArrayList<Accelerometer>
    fun getAltimeterData(): ArrayList<Altimeter>
    fun getGyroscopeData(): ArrayList<Gyroscope>
    fun getMagnetometerData(): ArrayList<Magnetometer>
}

interface DRService {
    /**
     * Gates offline reporting: CentralService reports an estimate while disconnected only when
     * this is true.
     */
    fun isReady(): Boolean
    fun setReady(value: Boolean)
    /**
     * Called by CentralService only when the connection flips between up and down.
     */
    fun setConnection(status: Boolean)
    fun updateMaps(maps: List<MistMap>)
    /**
     * Receives each parsed EP fix that has a map name, before that fix is reported.
     */
    fun updateDREstimateWith(response: EPResponse)
    /**
     * Called once per tick. A null result means no estimate this tick, so nothing is reported
     * offline and the next fix carries no heading or speed.
     */
    fun getDREstimatesWith(request: EPRequest): DRResponse?
    fun getDRVersion(): String
}

/**
 * The dead reckoning state kept between estimates: the last EP fix (map, x, y), the velocity,
 * the transform's heading and scale, and the scale in use.
 */
class DREstimationData {
    var leMapId: String = ""
    var leX: Double = 0.0
    var leY: Double = 0.0
    var vX: Double = 0.0
    var vY: Double = 0.0
    var isSVDValid: Boolean = false
    var svdHeading: Double = 0.0
    var svdScale: Double = 1.0
    var drScale: Double = 1.0
    var drHeading: Double = 0.0
}
