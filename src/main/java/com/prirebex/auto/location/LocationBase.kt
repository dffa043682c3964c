/*
 * Common base for the location back ends: it checks GPS and permission state before a one-shot
 * request, then hands the chosen accuracy and the callback to the subclass. Subclasses supply
 * setAccuracy, the one-shot request, tracking and stopping, and may keep their latest fix in
 * mLatLng.
 */
package com.prirebex.auto.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat

abstract class LocationBase(private val context: Context) {
    /**
     * Application context, used for system services and toasts. The context passed in is kept only
     * for starting the settings screen.
     */
    protected val mContext: Context = context.applicationContext
    protected var mLatLng: PackLocation? = null
    var needAddress: Boolean = true

    /**
     * 打开gps
     */
    protected fun openGps() {
        Toast.makeText(this.mContext, "请打开GPS设置", Toast.LENGTH_SHORT).show()
        //打开GPS设置
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * 定位
     */
    fun location(isOpenGps: Boolean, accuracy: LocationService.LocationAccuracy= LocationService.LocationAccuracy.fast, callback: (LocationResult<PackLocation>) -> Unit) {
        //没有gps的时候
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS check applies only when isOpenGps is true. LocationService always passes true.
        val providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Without GPS, the settings screen opens and the caller still gets Success at latitude 0.0
        // and longitude 0.0 with no address. The caller must check the coordinates to tell this
        // from a real fix.
        if (isOpenGps && !providerEnabled) {
            openGps()
            // 返回一个空的定位结果
            val location = Location("")
            // 坐标置为0
            location.latitude = 0.0
            location.longitude = 0.0
            //进行一次空定位
            callback.invoke(LocationResult.Success(PackageLocation(location, null)))
            return
        } else if (ActivityCompat.checkSelfPermission(
                mContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 返回一个空的定位结果
            val location = Location("")
            // 未授予定位权限
            location.latitude = 0.0
            location.longitude = 0.0
            // Missing permission gives the same zero Success. A request goes ahead only when fine
            // or coarse location is granted.
            callback.invoke(LocationResult.Success(PackageLocation(location, null)))
            return
        }
        // Accuracy is applied before the request, so the subclass builds its client with the new
        // mode.
        setAccuracy(accuracy)
        location(callback)
    }

    protected abstract fun setAccuracy(accuracy: LocationService.LocationAccuracy)

    abstract fun location(callback: (LocationResult<PackLocation>) -> Unit)

    abstract fun trace(context: Context, interval: Long, callback: (PackLocation) -> Unit)

    abstract fun removeTrace(callback: (PackLocation) -> Unit)

    abstract fun stopLocation()
}
