package com.dranotia.android.domain.model

/**
 * An Eddystone-UID beacon: id is "namespace.instance". A scan result carries the RSSIs heard;
 * a beacon made from a cloud device carries the device's uuid, major and minor.
 */
class GenericBeacon(
    val id: String,
    val namespace: String?,
    val instance: String?,
    var uuid: String? = null,
    var major: String? = null,
    var minor: String? = null
) {
    val rssis: MutableList<Int> = mutableListOf()

    constructor(namespaceInstance: String, namespace: String?, instance: String?, rssi: MutableList<Int>) :
            this(namespaceInstance, namespace, instance) {
        rssis.addAll(rssi)
    }
}
