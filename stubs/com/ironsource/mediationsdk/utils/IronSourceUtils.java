// Stand-in for the ironSource mediation SDK, which no registry serves.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    /** The version of this stand-in SDK. */
    private static final String SDK_VERSION = "1.0.0";

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
