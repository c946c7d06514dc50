/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (Unity is not served): a plain
 * Activity that makes itself UnityPlayer.currentActivity, as the Unity player does.
 */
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
