// Stand-in for Unity's player (the engine that hosts this activity), which no registry serves:
// only what the project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity that the game's scripts reach; set when a UnityPlayerActivity is created. */
    public static Activity currentActivity;
}
