package com.belnevia.download.model;

/**
 * Values handed out by the service for this run: the QQ group key, set by the update check.
 */
public class SessionStore {

    /**
     * Empty rather than null until the update check sets it.
     */
    private static String qqGroupKey = "";

    public static String getQqGroupKey() {
        return qqGroupKey;
    }

    public static void setQqGroupKey(String value) {
        qqGroupKey = value;
    }
}
