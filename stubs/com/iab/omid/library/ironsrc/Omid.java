// Stand-in for the ironSource build of the Open Measurement SDK, which no registry serves.
package com.iab.omid.library.ironsrc;

public class Omid {
    /** The version of this stand-in. */
    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
