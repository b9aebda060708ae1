/*
 * Checks ChartBoostPlugin's cache and show bookkeeping and the messages it sends to Unity objects,
 * with a UnityPlayerActivity running as the host.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChartBoostPluginTest
{
	private ChartBoostPlugin plugin;

	@Before
	public void setUp()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		plugin = ChartBoostPlugin.instance();
		plugin.init("app", "sig");
		// Clears whatever init logged, so each test's assertions start from an empty message list.
		ShadowLog.clear();
	}

	@Test
	public void interstitialWithAndWithoutLocation()
	{
		plugin.cacheInterstitial("level1");
		assertTrue(plugin.hasCachedInterstitial("level1"));
		assertFalse(plugin.hasCachedInterstitial(null));
		plugin.cacheInterstitial("");
		// An empty location and null act as the same key: caching "" makes the null query true.
		assertTrue(plugin.hasCachedInterstitial(null));

		plugin.showInterstitial("level1");
		assertFalse(plugin.hasCachedInterstitial("level1"));
		// Showing with null shows the one cached under "", which is why has("") is false
		// afterwards.
		plugin.showInterstitial(null);
		assertFalse(plugin.hasCachedInterstitial(""));
		// level2 was never cached, so instead of a dismiss this sends didFailToLoadInterstitial,
		// to ChartBoostManager, with empty text.
		plugin.showInterstitial("level2");
		assertEquals(List.of("ChartBoostAndroidManager.didFinishInterstitial: dismiss",
				"ChartBoostAndroidManager.didFinishInterstitial: dismiss",
				"ChartBoostManager.didFailToLoadInterstitial: "), UnityLog.messages());
	}

	@Test
	public void moreApps()
	{
		plugin.cacheMoreApps();
		assertTrue(plugin.hasCachedMoreApps());
		plugin.showMoreApps();
		assertFalse(plugin.hasCachedMoreApps());
		// The second show finds nothing cached and sends the failure message instead of a dismiss.
		plugin.showMoreApps();
		assertEquals(List.of("ChartBoostManager.didFinishMoreApps: dismiss",
				"ChartBoostManager.didFailToLoadMoreApps: "), UnityLog.messages());
	}

	@Test
	public void closeAndClickEventsReachUnity()
	{
		// Each event handler accepts null and sends close or click to the matching manager.
		plugin.didCloseInterstitial(null);
		plugin.didClickInterstitial(null);
		plugin.didCloseMoreApps(null);
		plugin.didClickMoreApps(null);
		assertEquals(List.of("ChartBoostAndroidManager.didFinishInterstitial: close",
				"ChartBoostAndroidManager.didFinishInterstitial: click",
				"ChartBoostManager.didFinishMoreApps: close",
				"ChartBoostManager.didFinishMoreApps: click"), UnityLog.messages());
	}
}
