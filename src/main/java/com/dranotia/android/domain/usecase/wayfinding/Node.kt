/*
 * One step of a wayfinding path: a graph node's name and its map coordinates.
 */
package com.dranotia.android.domain.usecase.wayfinding

data class Node(val name: String, val x: Double, val y: Double)
