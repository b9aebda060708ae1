/*
 * Stand-in for the Unity engine's UnityPlayer (not rebuilt here): it holds the current activity
 * and writes each message sent to Unity as one log line, tag "Unity", "<object>.<method>: <text>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String iObject, String iMethod, String iText)
	{
		// Unlike Unity, which calls the named method on the named GameObject, this only writes a
		// log line.
		Log.i("Unity", iObject + "." + iMethod + ": " + iText);
	}
}
