package com.dranotia.android.data.model.request

import com.google.gson.Gson

class SiteSearchRequest {
    /**
     * The getter is named getEddystoneUids for Java callers, while the snake_case property name
     * stays the Gson JSON key.
     */
    @get:JvmName("getEddystoneUids")
    val eddystone_uids: MutableMap<String, HashSet<String>> = mutableMapOf()

    //for setting namespace with or without the uid data
    fun setEddystoneUids(name: String, instances: HashSet<String>) {
        // Replaces any set already stored under this name rather than merging with it.
        eddystone_uids[name] = instances
    }

    //for overloading above method for setting uid data for specific namespace
    fun setEddystoneUids(namespace: String, instance: String) {
        // Appends to the namespace's existing set; a repeated instance is dropped by the HashSet.
        if (this.eddystone_uids.containsKey(namespace)) {
            val instancesList = this.eddystone_uids[namespace]

            instancesList?.add(instance)
            this.eddystone_uids[namespace] = instancesList!!
        }else{
            val instancesList = HashSet<String>()
            instancesList.add(instance)
            this.eddystone_uids[namespace] = instancesList
        }
    }

    //creating a deep clone of the object via a JSON round trip
    fun clone(): SiteSearchRequest {
        // Gson round trip builds new maps and sets, so edits to the clone leave this request
        // untouched.
        val siteSearchRequestJson = Gson().toJson(this, SiteSearchRequest::class.java)
        return Gson().fromJson(siteSearchRequestJson, SiteSearchRequest::class.java)
    }

    override fun toString(): String {
        return "SiteSearchRequest{" + "eddystone_uids=" + eddystone_uids + '}'
    }
}
