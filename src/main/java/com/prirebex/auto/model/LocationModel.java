package com.prirebex.auto.model;

import java.io.Serializable;

/**
 * A location fix as LocationUtils stores it under "key_location"; codes are 6-digit area codes.
 */
public class LocationModel implements Serializable {
    public String address_code;
    public double longitude;
    public double latitude;
    public String address;
    public String city;
    public String district;
    public String province;
    public String city_code;
    public String district_code;
    public String province_code;
}
