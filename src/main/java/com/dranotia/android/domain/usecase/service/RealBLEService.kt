/*
 * Runs a BLE scan, either open-ended or for a set number of minutes, optionally after a delay, and
 * keeps only beacons whose namespace matches the org namespace derived from the client's org id.
 * Each matching beacon goes into the local cache. If the remote cache knows its key, the remote
 * uuid, major and minor are copied onto it; otherwise its namespace and instance are also added to
 * a pending site search request. Callers drain that data through getAllBeaconsForEPRequest and
 * getSiteSearchRequest, each of which clears what it returns. start must run first, because
 * scheduling reads the lateinit client, and delayed starts and timed stops run on java.util.Timer
 * threads.
 */
package com.dranotia.android.domain.usecase.service

import com.dranotia.android.Client
import com.dranotia.android.data.model.request.SiteSearchRequest
import com.dranotia.android.data.repositories.BLECacheRepository
import com.dranotia.android.domain.model.GenericBeacon
import com.dranotia.android.domain.usecase.ble.BLEListener
import com.dranotia.android.domain.usecase.ble.BLEScanner
import com.dranotia.android.domain.usecase.ble.RealBLEScanner
import com.dranotia.android.external.config.MistConfiguration
import com.dranotia.android.utils.Utility
import java.util.Timer
import java.util.TimerTask

class RealBLEService(
    val config: MistConfiguration,
    private val localBeaconCacheRepository: BLECacheRepository
): BLEService, BLEListener {

    /**
     * Stays null until setBeaconCacheRepository is called, and while it is null every matching
     * beacon is treated as unknown.
     */
    private var remoteBeaconCacheRepository: BLECacheRepository? = null
    /**
     * Collects the ids of beacons the remote cache does not know; getSiteSearchRequest hands it
     * out and resets it to null.
     */
    private var siteSearchRequest: SiteSearchRequest? = null
    /**
     * Starts at construction time, so secondsSinceLastOrgBeacon counts from creation until the
     * first org beacon is heard.
     */
    private var lastOrgBeaconHeardTimeStamp: Long = System.currentTimeMillis()
    private var bleServiceIsResting = true
    private var beaconScanner: BLEScanner? = null
    /**
     * With the initial 0, canReschedule is true at once; only a finite duration sets this field.
     */
    private var rescheduleTimeStamp: Long = 0
    private var orgNameSpace: String? = null
    lateinit var client: Client

    override fun start(client: Client, withDelayInMinutes: Long, forDurationInMinutes: Long) {
        this.client = client

        if (forDurationInMinutes < Long.MAX_VALUE) {
            // Example: a delay of 5 and a duration of 10 give now + 15 * 60000 = now + 900000 ms.
            // Long.MAX_VALUE means scan indefinitely and leaves the previous value in place.
            rescheduleTimeStamp = System.currentTimeMillis() + ((withDelayInMinutes + forDurationInMinutes) * 60000L)
        }
        // Any running scan is stopped before a new scanner replaces the reference.
        beaconScanner?.let {
            if (it.isScanning()) {
                stop()
            }
        }
        if (withDelayInMinutes > 0) {
            bleServiceIsResting = true
            // Each call creates a new Timer, and the delay in ms is minutes * 60 * 1000, so 2
            // minutes gives 120000.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    scheduleBeaconScanning(forDurationInMinutes)
                }
            }, withDelayInMinutes * 60 * 1000)
        } else {
            scheduleBeaconScanning(forDurationInMinutes)
        }
    }


    private fun scheduleBeaconScanning(forDurationInMinutes: Long) {
        // the org namespace is used to keep only the org's beacons from the scan results
        val orgId = client.getOrgId()
        // With a null org id, the safe call yields null and toString() turns it into the text
        // "null".
        orgNameSpace = orgId?.let { Utility.getOrgNamespace(it) }.toString()
        // A fresh scanner is built on every scheduling, with this service as listener, so results
        // arrive in onBLEScanResult.
        beaconScanner = RealBLEScanner(config, this)
        beaconScanner?.startScan()
        bleServiceIsResting = false
        // Only finite durations schedule a stop; stop halts the scanner, and restarting is left to
        // callers checking canReschedule.
        if (forDurationInMinutes < Long.MAX_VALUE) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    stop()
                }
            }, forDurationInMinutes * 60 * 1000)
        }
    }


    override fun getAllBeaconsForEPRequest(): ArrayList<GenericBeacon> {
        return localBeaconCacheRepository.getAllAndClear()
    }

    override fun getSiteSearchRequest(): SiteSearchRequest? {
        // Clone, then clear, so each batch of new ids is returned once; the result is null when no
        // unknown beacon was heard since the last call.
        val tempRequest = siteSearchRequest?.clone()
        siteSearchRequest = null
        return tempRequest
    }

    override fun setBeaconCacheRepository(remoteBeaconCacheRepository: BLECacheRepository) {
        this.remoteBeaconCacheRepository = remoteBeaconCacheRepository
    }

    override fun isOrgBeaconAvailable(): Boolean {
        // True only while the local cache holds beacons, that is, since the last
        // getAllBeaconsForEPRequest drain.
        return localBeaconCacheRepository.getAll().size > 0
    }

    override fun secondsSinceLastOrgBeacon(): Long {
        // Integer division truncates, so 2999 ms gives 2.
        return (System.currentTimeMillis() - lastOrgBeaconHeardTimeStamp)/ 1000
    }

    override fun canReschedule(): Boolean {
        return System.currentTimeMillis() > rescheduleTimeStamp
    }

    override fun stop() {
        beaconScanner?.stopScan()
    }

    /** BleListener methods */

    // we might want to check if it's smaller rssi or filter out by another means
    override fun onBLEScanResult(genericBeacon: GenericBeacon?) {
        // Case-insensitive namespace match; null beacons and other orgs' beacons are ignored.
        if (genericBeacon != null && genericBeacon.namespace.equals(orgNameSpace, true)) {
            // Cache key is namespace and instance joined by a dot; for example, namespace "ab" and
            // instance "01" give "ab.01".
            val bleBeaconKey = "${genericBeacon.namespace}.${genericBeacon.instance}"
            val existingBeacon = remoteBeaconCacheRepository?.get(bleBeaconKey)
            if (existingBeacon != null) {
                val beacon = localBeaconCacheRepository.get(bleBeaconKey)
                if(beacon != null){
                    // New RSSI readings are appended to the cached entry rather than replacing it,
                    // and the identifiers are refreshed from the remote record.
                    beacon.rssis.addAll(genericBeacon.rssis)
                    beacon.uuid = existingBeacon.uuid
                    beacon.major = existingBeacon.major
                    beacon.minor = existingBeacon.minor
                    localBeaconCacheRepository.update(bleBeaconKey, beacon)
                    //update
                    lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()
                }else{
                    genericBeacon.uuid = existingBeacon.uuid
                    genericBeacon.major = existingBeacon.major
                    genericBeacon.minor = existingBeacon.minor
                    localBeaconCacheRepository.insert(genericBeacon)
                    lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()
                }
            } else {
                // A beacon unknown to the remote cache is cached without uuid, major or minor, and
                // its ids are queued for a site search.
                localBeaconCacheRepository.insert(genericBeacon)
                lastOrgBeaconHeardTimeStamp = System.currentTimeMillis()

                if(siteSearchRequest != null){
                    siteSearchRequest?.setEddystoneUids(genericBeacon.namespace!!, genericBeacon.instance!!)
                }else{
                    val request = SiteSearchRequest()
                    request.setEddystoneUids(genericBeacon.namespace!!, genericBeacon.instance!!)
                    siteSearchRequest = request
                }
            }
        }
    }

}
