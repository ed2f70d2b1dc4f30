package com.galvolia.api;

/**
 * Adds nothing to GalvoliaLog; setup does nothing.
 */
public class ApiHelper  extends GalvoliaLog {

    public ApiHelper() {
    }

    public static void setup() {
    }

}
