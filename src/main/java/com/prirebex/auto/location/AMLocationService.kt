/*
 * Gets device positions through the AMap location SDK, either as a single fix or as a continuous
 * track. A one-shot request builds its own client each time and releases it after the first
 * answer. Tracking uses one long-lived lazy client whose listener passes each fix to every
 * registered callback. Both paths read the same option object, which setAccuracy changes, and both
 * store the newest fix in mLatLng. Tracking can be tied to an activity so that it stops and
 * restarts with that activity.
 */
package com.prirebex.auto.location

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.prirebex.auto.location.LocationService.LocationAccuracy
import com.prirebex.auto.network.Globals

class AMLocationService(context: Context): LocationBase(context) {
    /**
     * Built on first use, by which time mLocationListener is already assigned. Reading isStarted
     * or calling setAccuracy also creates it.
     */
    private val mLocationClient: AMapLocationClient by lazy {
        AMapLocationClient(context).also {
            it.setLocationListener(mLocationListener)
            it.setLocationOption(mLocationOption)
        }
    }

    /**
     * Shared by the tracking client and every one-shot client. needAddress is read only once, when
     * this object is first built, so a later change to it never reaches the option.
     */
    private val mLocationOption: AMapLocationClientOption by lazy {
        AMapLocationClientOption().also {
            //高精度模式
            it.locationMode= AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //单次定位
            it.isOnceLocation=true
            //是否返回地址信息
            it.isNeedAddress=needAddress
            //签到场景
            it.locationPurpose= AMapLocationClientOption.AMapLocationPurpose.SignIn
            //关闭缓存机制
            it.isLocationCacheEnable=false
            //打开主动扫描开关
            it.isWifiActiveScan=true
            //设置是否使用wifi进行定位
            it.setWifiScan(true)
        }
    }

    private val mLocationListener= AMapLocationListener {location->
        Globals.log("change $location")
        // Only a non-null fix with the success code is stored and passed on. Failures are logged,
        // and no track callback hears of them.
        if(null!=location && location.errorCode==AMapLocation.LOCATION_SUCCESS){
            Globals.log("【AMLocationService】call  $this, location callback: $location, ${location.locationType}")
            val packLocation: PackLocation = PackageLocation(location)
            mLatLng = packLocation
            // Iterates a copy, so a callback that calls removeTrace or stopLocation while it runs
            // does not disturb the loop over the live list.
            mTrackCallback.toList().forEach {
                it.invoke(packLocation)
            }
        }else{
            Globals.log("定位失败," + location?.errorCode + ": " + location?.errorInfo)
        }
    }

    /**
     * 定位精度设置
     */
    override fun setAccuracy(accuracy: LocationAccuracy) {
        // high, better and fast map to high accuracy, device sensors only, and battery saving. The
        // option is then pushed to the tracking client, which is created here if it does not exist
        // yet.
        when(accuracy) {
            LocationAccuracy.high-> {
                //高精度模式
                mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            }
            LocationAccuracy.better-> {
                //仅设备模式
                mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Device_Sensors
            }
            LocationAccuracy.fast-> {
                //省电模式
                mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
            }
        }
        mLocationClient.setLocationOption(mLocationOption)
    }

    /**
     * 定位
     */
    override fun location(callback: (LocationResult<PackLocation>) -> Unit) {
        synchronized(this) {
            mLocationOption.isOnceLocation = true
            // A fresh client per call, so one-shot requests do not touch the tracking client. The
            // lock covers only building and starting the client, not the answer.
            val locationClient = AMapLocationClient(mContext)
            locationClient.setLocationOption(mLocationOption)
            locationClient.setLocationListener { location ->
                if (null != location && location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    val packLocation: PackLocation = PackageLocation(location)
                    mLatLng = packLocation
                    callback.invoke(LocationResult.Success(packLocation))
                } else {
                    callback.invoke(LocationResult.Error(location?.errorInfo))
                }
                // Stopped and released after every answer, a fix or an error.
                locationClient.stopLocation()
                locationClient.onDestroy()
            }
            locationClient.startLocation()
        }
    }

    private val mTrackCallback = mutableListOf<(PackLocation)->Unit>()

    /**
     * 追踪定位, 需要与activity或者fragment绑定, 一直开启之后要关闭
     */
    override fun trace(context: Context, interval: Long, callback: (PackLocation) -> Unit) {
        Globals.log("【AMLocationService】trace my location, ${mLocationClient.isStarted}")
        synchronized(this) {
            // When tracking is already running, the call does nothing, so neither the interval nor
            // the callback is applied.
            if (!mLocationClient.isStarted) {
                mLocationOption.interval=interval
                mLocationOption.isOnceLocation = false //不是单次定位
                mLocationClient.setLocationOption(mLocationOption)
                // Callbacks are matched by lambda equality, so removeTrace needs the same instance
                // that was passed here.
                if(!mTrackCallback.contains(callback)) {
                    mTrackCallback.add(callback)
                }
                mLocationClient.startLocation()//开启定位
                // For an activity, a lifecycle observer stops updates when that activity stops and
                // restarts them when it starts again. It unregisters itself when the activity is
                // destroyed. Other contexts get no automatic stop.
                if(context is Activity) {
                    context.application.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
                        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                        }

                        override fun onActivityStarted(activity: Activity) {
                            if(!mLocationClient.isStarted && activity==context) {
                                mLocationClient.startLocation()
                            }
                        }

                        override fun onActivityResumed(activity: Activity) {
                        }

                        override fun onActivityPaused(activity: Activity) {
                        }

                        override fun onActivityStopped(activity: Activity) {
                            if(activity==context) {
                                mLocationClient.stopLocation()
                            }
                        }

                        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                        }

                        override fun onActivityDestroyed(activity: Activity) {
                            Globals.log("【AMLocationService】activity: ${activity.hashCode()}, $activity, context: ${context.hashCode()}, $context")
                            if(activity==context) {
                                context.application.unregisterActivityLifecycleCallbacks(this)
                                Globals.log("【AMLocationService】client is destroy")
                            }
                        }
                    })
                }
            }
        }
    }

    override fun removeTrace(callback: (PackLocation) -> Unit) {
        if(mTrackCallback.contains(callback)) {
            mTrackCallback.remove(callback)
        }
    }

    /**
     * Drops every track callback as well, so a later trace starts from an empty list. One-shot
     * requests already under way carry on.
     */
    override fun stopLocation() {
        // 停止定位
        if(mLocationClient.isStarted) {
            mLocationClient.stopLocation()
        }
        mTrackCallback.clear()
    }
}
