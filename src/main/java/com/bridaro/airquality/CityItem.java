/*
 * An immutable value built once per reading and only read back through its getters; nothing here
 * checks for null or empty text. All thirteen constructor parameters are Strings, so passing them
 * in another order still compiles but shows values under the wrong labels. The tests build items
 * with empty strings for every reading.
 */
package com.bridaro.airquality;

/**
 * One air reading of a city: the AQI, the eight components and the update time as display text,
 * and the city's coordinates.
 */
public class CityItem {

    private final String name, aqi, co, no, no2, o3, so2, pm2_5, pm10, nh3, dt, lat, lon;

    public CityItem(String name, String aqi, String co, String no, String no2, String o3, String so2,
                    String pm2_5, String pm10, String nh3, String dt, String lat, String lon) {
        this.name = name;
        this.aqi = aqi;
        this.co = co;
        this.no = no;
        this.no2 = no2;
        this.o3 = o3;
        this.so2 = so2;
        this.pm2_5 = pm2_5;
        this.pm10 = pm10;
        this.nh3 = nh3;
        this.dt = dt;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName() { return name; }

    public String getAqi() { return aqi; }

    public String getCo() { return co; }

    public String getNo() { return no; }

    public String getNo2() { return no2; }

    public String getO3() { return o3; }

    public String getSo2() { return so2; }

    public String getPm2_5() { return pm2_5; }

    public String getPm10() { return pm10; }

    public String getNh3() { return nh3; }

    public String getDt() { return dt; }

    public String getLat() { return lat; }

    public String getLon() { return lon; }
}
