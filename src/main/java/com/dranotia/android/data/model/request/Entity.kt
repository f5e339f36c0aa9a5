/*
 * Two parties, server and client, whose string values equal their names.
 */
package com.dranotia.android.data.model.request

enum class Entity(val value: String) {
    SERVER("SERVER"),
    CLIENT("CLIENT")
}
