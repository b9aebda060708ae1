/*
 * Stand-in for the ChartBoost ad SDK's delegate (an ad service, not rebuilt here): the events
 * ChartBoost reports, with the methods ChartBoostPlugin overrides only.
 */
package com.chartboost.sdk;

import android.view.View;

public abstract class ChartBoostDelegate
{
	public void didDismissInterstitial(View interstitialView)
	{
	}

	public void didCloseInterstitial(View interstitialView)
	{
	}

	public void didClickInterstitial(View interstitialView)
	{
	}

	public void didFailToLoadInterstitial()
	{
	}

	public void didDismissMoreApps(View moreAppsView)
	{
	}

	public void didCloseMoreApps(View moreAppsView)
	{
	}

	public void didClickMoreApps(View moreAppsView)
	{
	}

	public void didFailToLoadMoreApps()
	{
	}

	public boolean shouldDisplayInterstitial(View interstitialView)
	{
		return true;
	}

	public boolean shouldDisplayMoreApps(View moreAppsView)
	{
		return true;
	}

	public boolean shouldRequestInterstitial()
	{
		return true;
	}
}
