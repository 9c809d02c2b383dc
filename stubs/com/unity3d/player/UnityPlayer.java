package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's host player, which is not rebuilt here: it only holds the
 * activity that the host sets before calling into the plug-in.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
