/*
 * Stand-in for the ChartBoost ad SDK (an ad service, not rebuilt here). It reaches no ad server:
 * an ad is a blank placeholder view. Caching needs install() first; showing a cached ad takes it
 * out of the cache and, as nobody watches here, reports it dismissed.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one shared instance whose cache is a set of location names plus a more-apps flag, and
 * reports each failure and the immediate dismissal through the delegate when one is set.
 */
public class ChartBoost
{
	private static final String DEFAULT_LOCATION = "Default";
	private static ChartBoost sharedChartBoost = null;

	private Activity mActivity;
	private String mAppId;
	private String mAppSignature;
	private ChartBoostDelegate mDelegate;
	private boolean mInstalled = false;
	private final Set<String> mCachedInterstitials = new HashSet<String>();
	private boolean mCachedMoreApps = false;

	public static ChartBoost getSharedChartBoost(Activity activity)
	{
		if(sharedChartBoost == null)
			sharedChartBoost = new ChartBoost();
		sharedChartBoost.mActivity = activity;
		return sharedChartBoost;
	}

	public void setAppId(String appId)
	{
		mAppId = appId;
	}

	public void setAppSignature(String appSignature)
	{
		mAppSignature = appSignature;
	}

	public void setDelegate(ChartBoostDelegate delegate)
	{
		mDelegate = delegate;
	}

	public void install()
	{
		mInstalled = mAppId != null && mAppSignature != null;
	}

	public void cacheInterstitial()
	{
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(String location)
	{
		if(!mInstalled || (mDelegate != null && !mDelegate.shouldRequestInterstitial()))
		{
			if(mDelegate != null)
				mDelegate.didFailToLoadInterstitial();
			return;
		}
		mCachedInterstitials.add(location);
	}

	public boolean hasCachedInterstitial()
	{
		return hasCachedInterstitial(DEFAULT_LOCATION);
	}

	public boolean hasCachedInterstitial(String location)
	{
		return mCachedInterstitials.contains(location);
	}

	public void showInterstitial()
	{
		showInterstitial(DEFAULT_LOCATION);
	}

	public void showInterstitial(String location)
	{
		if(!mCachedInterstitials.contains(location))
		{
			if(mDelegate != null)
				mDelegate.didFailToLoadInterstitial();
			return;
		}
		View view = new View(mActivity);
		if(mDelegate == null || mDelegate.shouldDisplayInterstitial(view))
		{
			mCachedInterstitials.remove(location);
			if(mDelegate != null)
				mDelegate.didDismissInterstitial(view);
		}
	}

	public void cacheMoreApps()
	{
		if(!mInstalled)
		{
			if(mDelegate != null)
				mDelegate.didFailToLoadMoreApps();
			return;
		}
		mCachedMoreApps = true;
	}

	public boolean hasCachedMoreApps()
	{
		return mCachedMoreApps;
	}

	public void showMoreApps()
	{
		if(!mCachedMoreApps)
		{
			if(mDelegate != null)
				mDelegate.didFailToLoadMoreApps();
			return;
		}
		View view = new View(mActivity);
		if(mDelegate == null || mDelegate.shouldDisplayMoreApps(view))
		{
			mCachedMoreApps = false;
			if(mDelegate != null)
				mDelegate.didDismissMoreApps(view);
		}
	}
}
