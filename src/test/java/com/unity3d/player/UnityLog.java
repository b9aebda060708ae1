/*
 * Copies Robolectric's captured Log entries tagged Unity into a new list, so each call sees
 * everything logged since the last ShadowLog.clear.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The messages sent to Unity so far, as the Unity stand-in logs them: "object.method: text". */
public class UnityLog
{
	public static List<String> messages()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}
}
