package com.evdavo.framework;

import android.app.Activity;

/**
 * Stand-in for the game's main activity, in which the engine runs (the engine is not part of this
 * plug-in). The downloader's notification opens it.
 */
public class ToiletMainActivity extends Activity
{
}
