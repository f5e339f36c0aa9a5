package com.dranotia.android.data.repositories

/**
 * A thread-safe buffer of samples: the sensor thread inserts, the location loop drains.
 */
class RealCacheRepository<T> {
    private val items = ArrayList<T>()

    @Synchronized
    fun insert(item: T) {
        items.add(item)
    }

    @Synchronized
    fun getAllAndClear(): ArrayList<T> {
        val all = ArrayList(items)
        items.clear()
        return all
    }
}
