// Stand-in for Unity's UnityPlayerActivity (the engine that hosts this activity), which no
// registry serves: a plain Activity that Unity's player makes the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
