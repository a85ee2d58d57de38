package com.belnevia.download.model;

/**
 * Values handed out by the service for this run: the QQ group key, set by the update check.
 */
public class SessionStore {

    private static String sharedValue = "";

    public static String getSharedValue() {
        return sharedValue;
    }

    public static void setSharedValue(String value) {
        sharedValue = value;
    }
}
