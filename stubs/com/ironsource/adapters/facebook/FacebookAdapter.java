// Stand-in for ironSource's Facebook adapter, which no registry serves: only the version that the
// mediation report reads by reflection.
package com.ironsource.adapters.facebook;

public class FacebookAdapter {
    private static final String VERSION = "1.0.0";
}
