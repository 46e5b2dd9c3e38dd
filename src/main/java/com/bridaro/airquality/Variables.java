/*
 * DATA_URL is read from the system property only once, when this class is first loaded, so the
 * property must be set before any code touches it.
 */
package com.bridaro.airquality;

public class Variables {

    /**
     * The address of the air data. The system property "airquality.data.url" sets it; by default
     * it is the sample data of stubs/data served on this machine (see README).
     */
    public static final String DATA_URL =
            System.getProperty("airquality.data.url", "http://127.0.0.1:8765/cities.json");
}
