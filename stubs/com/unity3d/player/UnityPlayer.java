// Stand-in for the Unity engine's UnityPlayer, which hosts the plug-in: only the field the plug-in
// reads. The host (Unity, or here the example and tests) sets it. Not shipped in the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
