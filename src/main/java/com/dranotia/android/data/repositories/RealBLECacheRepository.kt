package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon
import java.util.concurrent.ConcurrentHashMap

internal class RealBLECacheRepository : BLECacheRepository {

    private val genericBeaconDataCache = ConcurrentHashMap<String, GenericBeacon>()

    override fun insert(genericBeacon: GenericBeacon) {
        // Keyed by beacon id, so a later sighting with the same id replaces the earlier one.
        genericBeaconDataCache[genericBeacon.id] = genericBeacon
    }

    override fun insert(genericBeacons: ArrayList<GenericBeacon>) {
        for (i in 0 until genericBeacons.size) {
            genericBeaconDataCache[genericBeacons[i].id] = genericBeacons[i]
        }
    }

    override fun get(key: String): GenericBeacon? {
        return genericBeaconDataCache[key]
    }

    override fun getAll(): ArrayList<GenericBeacon> {
        // Snapshot copy; ConcurrentHashMap order is not insertion order, so which beacons come
        // first is unspecified.
        return ArrayList(genericBeaconDataCache.values)
    }

    override fun getAllAndClear(): ArrayList<GenericBeacon> {
        val snapshot = getAll()
        var genericBeaconList = snapshot

        /*
        Limit the number of beacons returned at any time to 100
         */
        val max_count = 100

        if (genericBeaconList.size > max_count) {
            genericBeaconList = genericBeaconList.take(max_count) as ArrayList<GenericBeacon>
        }

        // Removes the whole snapshot, so beacons past the first 100 are discarded, not kept for the
        // next call; a sighting inserted since the snapshot stays.
        snapshot.forEach { genericBeaconDataCache.remove(it.id, it) }

        return genericBeaconList
    }

    override fun contains(genericBeacon: GenericBeacon): Boolean {
        // ConcurrentHashMap.contains tests values, not keys, so this matches by GenericBeacon
        // equality.
        return genericBeaconDataCache.contains(genericBeacon)
    }

    override fun update(key: String, genericBeacon: GenericBeacon) {
        genericBeaconDataCache[key] = genericBeacon
    }

    override fun delete() {
        genericBeaconDataCache.clear()
    }

}
