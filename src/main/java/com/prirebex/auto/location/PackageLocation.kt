/*
 * Adapts either an Android Location with an optional Address, or an AMapLocation, to PackLocation.
 * Address fields are copied once, at construction.
 */
package com.prirebex.auto.location

import android.location.Address
import android.location.Location
import com.amap.api.location.AMapLocation

internal class PackageLocation: PackLocation {
    private val mLocation: Location
    private val mProvince: String?
    private val mCity: String?
    private val mDistrict: String?
    private val mAddress: String?
    private val mCityCode: String?
    private val mAdCode: String?
    constructor(l: Location, address: Address?) {
        mLocation= l
        mProvince= address?.adminArea
        mCity= address?.locality
        mDistrict= address?.getAddressLine(1)
        mAddress= "${address?.adminArea?:""}${address?.locality?:""}${address?.getAddressLine(1)?:""}${address?.getAddressLine(0)?:""}"
        mCityCode= null
        mAdCode= null
    }

    constructor(location: AMapLocation) {
        // AMapLocation is itself a Location, so it serves directly as the displayed location.
        mLocation= location
        mAddress= location.address
        mProvince= location.province
        mCity= location.city
        mDistrict= location.district
        mCityCode = location.cityCode
        mAdCode = location.adCode
    }

    override val displayLocation: Location
        get() = mLocation

    override val province: String?
        get() = mProvince

    override val city: String?
        get() = mCity

    override val district: String?
        get() = mDistrict

    override val address: String?
        get() = mAddress

    override val cityCode: String?
        get() = mCityCode

    override val addressCode: String?
        get() = mAdCode

    /**
     * Read from the held Location on each access rather than stored.
     */
    override val latitude: Double
        get() = mLocation.latitude

    override val longitude: Double
        get() = mLocation.longitude
}
