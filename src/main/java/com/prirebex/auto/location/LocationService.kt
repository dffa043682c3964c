/*
 * Holds one location back end and forwards every request to it. register builds an instance and
 * selects its source, and switching the source stops the old back end first. One-shot requests
 * always ask for GPS to be turned on.
 */
package com.prirebex.auto.location

import android.content.Context
import com.prirebex.auto.network.Globals

class LocationService private constructor(private val context: Context){
    enum class LocationSource {
        gps, amap
    }

    /**
     * Set on construction, but register replaces it at once through setLocationSource.
     */
    private var mLocation: LocationBase?=GpsLocationService(context)

    fun setLocationSource(source: LocationSource, needAddress: Boolean= true): LocationService {
        mLocation?.stopLocation()
        // Any source other than amap gives GpsLocationService. The new back end starts with no
        // track callbacks, so earlier trace callers must register again.
        mLocation = when(source) {
            LocationSource.amap -> AMLocationService(context)
            else-> GpsLocationService(context)
        }
        mLocation!!.needAddress=needAddress
        return this
    }

    fun location(accuracy: LocationAccuracy= LocationAccuracy.fast, callback: (LocationResult<PackLocation>) -> Unit) {
        Globals.log("【LocationService】location with type: ${mLocation?.javaClass?.simpleName}")
        mLocation?.location(true, accuracy, callback)
    }

    @Synchronized
    fun trace(context: Context, interval: Long, callback: (PackLocation) -> Unit) {
        Globals.log("【LocationService】track location with interval $interval ms, location: ${mLocation?.javaClass?.simpleName}")
        mLocation?.trace(context, interval, callback)
    }

    fun removeTrace(callback: (PackLocation) -> Unit) {
        mLocation?.removeTrace(callback)
    }

    fun stopLocation() {
        Globals.log("【LocationService】stopLocation, ${mLocation?.javaClass?.simpleName}")
        mLocation?.stopLocation()
    }

    enum class LocationAccuracy {
        high, better, fast
    }

    companion object {
        @Synchronized
        fun register(context: Context, type: LocationSource = LocationSource.gps): LocationService {
            return LocationService(context).also {
                it.setLocationSource(type)
            }
        }
    }

}
