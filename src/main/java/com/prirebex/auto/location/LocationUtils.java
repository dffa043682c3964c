/*
 * Starts a continuous high-accuracy AMap location client that reports to this object every 10
 * seconds, and on each successful fix copies the address fields into a LocationModel saved through
 * BaseSharePreference under key_location. initLocation must run first; the client then calls
 * onLocationChanged, and every fix writes to that same key.
 */
package com.prirebex.auto.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.prirebex.auto.model.LocationModel;
import com.prirebex.auto.utils.BaseSharePreference;

public class LocationUtils implements AMapLocationListener {

    /**
     * The client is held only in a local variable, so nothing here can stop it later, and each
     * call starts another client feeding this listener.
     */
    public void initLocation(Context context) {
        //初始化client
        AMapLocationClient locationClient = new AMapLocationClient(context);
        //设置定位参数
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // 设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 持续定位的定位间隔,单位毫秒
        locationOption.setInterval(10000L);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Only LOCATION_SUCCESS counts as a usable fix. Other results are dropped, so the last
            // saved location stays in place.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                LocationModel locationModel = new LocationModel();
                locationModel.address_code = aMapLocation.getAdCode();
                locationModel.longitude = aMapLocation.getLongitude();
                locationModel.latitude = aMapLocation.getLatitude();
                locationModel.address = aMapLocation.getAddress();
                locationModel.city = aMapLocation.getCity();
                locationModel.district = aMapLocation.getDistrict();
                locationModel.province = aMapLocation.getProvince();
                // 高德地图的code是6位，由区县code推出市和省的code; a shorter code (outside the
                // covered region) gives neither
                if (aMapLocation.getAdCode().length() == 6) {
                    // For ad code 110105, city_code becomes 110100 and province_code becomes
                    // 110000.
                    locationModel.city_code = aMapLocation.getAdCode().substring(0, 4) + "00";
                    locationModel.province_code = aMapLocation.getAdCode().substring(0, 2) + "0000";
                }
                // Set for any code length, so with a short code district_code and address_code are
                // filled while city_code and province_code keep their defaults.
                locationModel.district_code = aMapLocation.getAdCode();
                BaseSharePreference.mInstance.putBean("key_location", locationModel);
            }
        }
    }
}
