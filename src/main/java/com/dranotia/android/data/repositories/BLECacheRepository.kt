/*
 * Contract for a keyed store of scanned beacons. It offers single and batch inserts, lookup and
 * update by key, a drain through getAllAndClear, and delete.
 */
package com.dranotia.android.data.repositories

import com.dranotia.android.domain.model.GenericBeacon

interface BLECacheRepository {
    fun insert(genericBeacon: GenericBeacon)
    fun insert(genericBeacons: ArrayList<GenericBeacon>)
    fun get(key: String): GenericBeacon?
    fun getAll(): ArrayList<GenericBeacon>
    fun getAllAndClear(): ArrayList<GenericBeacon>
    fun contains(genericBeacon: GenericBeacon): Boolean
    fun update(key: String, genericBeacon: GenericBeacon)
    fun delete()
}
