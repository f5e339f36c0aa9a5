package com.dranotia.android.domain.model.websocket

import com.dranotia.android.domain.model.GenericBeacon
import java.util.Locale

fun Device.toBeacon(): ArrayList<GenericBeacon> {
    // A null or unknown type gives an empty list.
    return when(BeaconType.values().firstOrNull { it.value == this.type }) {
        BeaconType.AP,
        BeaconType.OLD -> createMistBeacons(this)
        BeaconType.EDDYSTONE_UID -> createEddystoneBeacon(this)
        else -> ArrayList()
    }
}

/**
 * One beacon per minor. Returns empty if uuid is shorter than 23 characters, major is null, or
 * there are no minors.
 */
private fun createMistBeacons(device: Device): ArrayList<GenericBeacon> {
    //<major><minor>0000
    val namespaceThreshold = 23
    val namespaces = ArrayList<GenericBeacon>()

    if (device.uuid.isNullOrEmpty() || device.uuid!!.length < namespaceThreshold || device.major == null
        || (device.minors.isEmpty())
    ) {
        return namespaces
    }

    // In 8-4-4-4-12 form, the first 23 characters are four groups. With the hyphens removed, that
    // leaves 20 hex digits.
    val identifier = device.uuid!!
        .substring(0, namespaceThreshold)
        .replace("-", "")
        .lowercase(Locale.getDefault())
    val major = intToHexByteSwapped(device.major!!)

    for (number in device.minors) {
        val minor = intToHexByteSwapped(number)
        // 4 major digits + 4 minor digits + "0000" gives 12 hex digits.
        val namespace = "$major${minor}0000".lowercase(Locale.getDefault())
        val id = "$identifier.$namespace"
        namespaces.add(GenericBeacon(id, identifier, namespace, device.uuid, device.major.toString(), number.toString()))
    }

    return namespaces
}

private fun createEddystoneBeacon(device: Device): ArrayList<GenericBeacon> {
    // Always empty.
    return ArrayList()
}

/**
 * Converts a given integer into a hexadecimal string with byte swapping.
 *
 * This method first formats the input integer `number` to a 16-bit hexadecimal string,
 * and then swaps the high and low bytes (two hex digits each). For example, if the input
 * is `1234`, it will be formatted as `04D2` and the swapped result will be `D204`.
 *
 * @param number The integer to be converted to a hexadecimal string
 * @return The byte-swapped hexadecimal string representation of the given number.
 *
 * Example:
 * ```
 * val result = intToHexByteSwapped(1234) // result is "D204"
 * ```
 *
 * @see String.format for details on formatting integers as hexadecimal strings.
 */

private fun intToHexByteSwapped(number: Int): String {
    // Keeps only the low 16 bits, so 65537 becomes "0001" and then "0100".
    val hexString = String.format("%04X", (number and 0xFFFF))
    return hexString.substring(2, 4) + hexString.substring(0, 2)
}
