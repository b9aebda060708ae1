/*
 * Bridges Unity scripts to the ChartBoost SDK on Android. Unity calls the public methods on the
 * shared instance, which forward to ChartBoost. SDK callbacks come back through this same object,
 * acting as delegate, and are relayed to Unity by object and method name. UnityPlayer is found by
 * reflection in the constructor, so the class compiles with no Unity dependency; without it,
 * events are only logged. Cache and show calls are posted to the activity's UI thread, while the
 * has-cached checks run on the caller's thread. init hands the app id, signature and delegate to
 * the SDK.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ChartBoostPlugin extends ChartBoostDelegate
{
	// singleton instance
	private static ChartBoostPlugin _instance;
	
	// the activity used to present the ChartBoost views
	public Activity _activity;

	/**
	 * Reflection handles resolved once in the constructor; each stays null if its lookup fails,
	 * and getActivity and UnitySendMessage check for null before use.
	 */
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	
	/**
	 * Creates the shared instance on first call and returns the same object afterwards; init
	 * registers this instance as the SDK delegate.
	 */
	public static ChartBoostPlugin instance()
	{
		if( _instance == null )
			_instance = new ChartBoostPlugin();
		return _instance;
	}


    public ChartBoostPlugin()
    {
    	try 
    	{
        	// The lookups run in order, so an exception stops the rest: a missing class leaves all
        	// three handles null, and a missing currentActivity field also leaves the send method
        	// null, so events are then only logged.
        	_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
	    	_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", java.lang.String.class, java.lang.String.class, java.lang.String.class );
		}
    	catch( ClassNotFoundException e )
    	{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
    	catch( NoSuchFieldException e )
    	{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
    	catch( Exception e )
    	{
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
    }
    
    
    // Gets the current Activity from UnityPlayer.currentActivity, falling back to _activity
	private Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try 
			{
				// currentActivity is static, so Field.get ignores its argument; a failing read
				// falls through to _activity, but a null value is returned as null.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
		    	Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}

    	Log.i( "Prime31", "returning _activity directly" );
		// This class never assigns _activity, so callers get null unless outside code has set it.
		return _activity;
	}
	
	
    private void UnitySendMessage( String go, String m, String p )
    {
    	if( _unitySendMessageMethod != null )
		{
	    	try
			{
				// The method is static, so the receiver argument is null; the three strings are
				// the target object name, method name and parameter.
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
	    	catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
    	else
    	{
    		// Without the reflected method, the event is dropped after its three parts are logged.
    		Log.i( "Prime31", "UnitySendMessage: " + go + ", " + m + ", " + p );
    	}
    }


	private ChartBoost sharedChartBoost()
	{
		// The activity is resolved on every call rather than cached, so the current one is used
		// each time.
		return ChartBoost.getSharedChartBoost( getActivity() );
	}
	
	
	public void init( final String appId, final String appSignature )
	{
		// getActivity is read on the caller's thread; the four SDK calls then run on the UI thread
		// in this order, with setDelegate before install.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().setAppId( appId );
				sharedChartBoost().setAppSignature( appSignature );
				sharedChartBoost().setDelegate( _instance );
				sharedChartBoost().install();
			}
		});
	}
	
	
	public void cacheInterstitial( final String location )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// A null or empty location picks the no-argument overload, e.g. "" calls
				// cacheInterstitial() while "Main" caches for that location.
				if( location != null && location.length() > 0 )
				{
					sharedChartBoost().cacheInterstitial( location );
				}
				else
				{
					sharedChartBoost().cacheInterstitial();
				}
			}
		});
	}
	

	/**
	 * Runs synchronously on the calling thread, unlike the cache and show methods, because it
	 * returns the SDK's answer directly.
	 */
	public boolean hasCachedInterstitial( String location )
	{
		if( location != null && location.length() > 0 )
			return sharedChartBoost().hasCachedInterstitial( location );

		return sharedChartBoost().hasCachedInterstitial();
	}
	
	
	public void showInterstitial( final String location )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( location != null && location.length() > 0 )
				{
					sharedChartBoost().showInterstitial( location );
				}
				else
				{
					sharedChartBoost().showInterstitial();
				}
			}
		});
	}


	public void cacheMoreApps()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().cacheMoreApps();
			}
		});
	}
	
	
	public boolean hasCachedMoreApps()
	{
		return sharedChartBoost().hasCachedMoreApps();
	}
	
	
	public void showMoreApps()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().showMoreApps();
			}
		});
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// ChartBoost Delegate methods - events get sent to Unity via UnitySendMessage
	//////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void didDismissInterstitial( View interstitialView )
	{
		// All three interstitial outcomes go to one Unity method, with dismiss, close or click as
		// parameter, so Unity tells them apart by the string.
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "dismiss" );
	}
	
	
	@Override
	public void didCloseInterstitial( View interstitialView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "close" );
	}
	
	
	@Override
	public void didClickInterstitial( View interstitialView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "click" );
	}
	
	
	@Override
	public void didFailToLoadInterstitial()
	{
		// A failure carries an empty parameter; this and the more-apps events target
		// ChartBoostManager rather than ChartBoostAndroidManager.
		UnitySendMessage( "ChartBoostManager", "didFailToLoadInterstitial", "" );
	}
	

	@Override
	public void didDismissMoreApps( View moreAppsView )
	{
		UnitySendMessage( "ChartBoostManager", "didFinishMoreApps", "dismiss" );
	}
	
	
	@Override
	public void didCloseMoreApps( View moreAppsView )
	{
		UnitySendMessage( "ChartBoostManager", "didFinishMoreApps", "close" );
	}
	
	
	@Override
	public void didClickMoreApps( View moreAppsView )
	{
		UnitySendMessage( "ChartBoostManager", "didFinishMoreApps", "click" );
	}
	
	
	@Override
	public void didFailToLoadMoreApps()
	{
		UnitySendMessage( "ChartBoostManager", "didFailToLoadMoreApps", "" );
	}


	@Override
	public boolean shouldDisplayInterstitial( View interstitialView )
	{
		// Returns true, so this delegate never stops the SDK from showing an interstitial; the two
		// checks below do the same for more-apps and interstitial requests.
		return true;
	}


	@Override
	public boolean shouldDisplayMoreApps( View moreAppsView )
	{
		return true;
	}


	@Override
	public boolean shouldRequestInterstitial()
	{
		return true;
	}

}
