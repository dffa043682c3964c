/*
 * Read-only view of a fix: the raw Location plus optional address parts and codes, with latitude
 * and longitude taken from that Location.
 */
package com.prirebex.auto.location

import android.location.Location

interface PackLocation {
    val displayLocation: Location
    val province: String?
    val city: String?
    val district: String?
    val address: String?
    val cityCode: String?
    val addressCode: String?
    val latitude: Double
    val longitude: Double
}
