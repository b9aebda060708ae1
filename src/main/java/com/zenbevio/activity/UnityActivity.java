package com.zenbevio.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.UUID;

public class UnityActivity extends UnityPlayerActivity
{
	private BluetoothAdapter mBluetoothAdapter = null;
	private static UnityActivity mBluetoothActivity = null;//这里作为静态的这样在UNuty可以直接的找到这个Bluetooth对应的Activity
	private static final int FLAG_BTEVENT_START_SEARCH = 1;
	private Handler mCommandHandler = null;
	
	private WaitConnectThread  mWaitConnectThread = null;//Wait the other to connect;
	
	//The device name of my devices;
	private String MY_DeviceName = null;
	
	private LocationManager mLocationManager;
	/**
	 * This returns null until onCreate runs; afterwards it returns the most recently created
	 * instance.
	 */
	public static UnityActivity CallGetActivity()
	{
		return mBluetoothActivity;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// This is assigned before super.onCreate, so anything invoked during it can already get
    	// this instance from CallGetActivity.
    	mBluetoothActivity = this;//the unity will cal this to get a the bluetooth activity;
    	super.onCreate(savedInstanceState);
    }

    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected void onStop()
    {
    	CallCloseBluetooth();
    	super.onStop();
    }
    
/////////////////////////////Latitude And Longitude//////////////////////////////////////
    
    private final LocationListener mLocationListener = new LocationListener() {
    	public void onLocationChanged(Location location)
    	{
    	UpdateWithNewLocation(location);
    	}
    	public void onProviderDisabled(String provider)
    	{
    	UpdateWithNewLocation(null);
    	}
    	public void onProviderEnabled(String provider){}
    	public void onStatusChanged(String provider, int status, Bundle extras){}
    };
    
    private void UpdateWithNewLocation(Location iLocation) 
    {
    	// Removing updates first gives one fix per request. The first change or a disabled
    	// provider ends listening, and a disabled provider sends nothing.
    	mLocationManager.removeUpdates(mLocationListener);//reject the others update
    	if(iLocation == null)
    	{
    		return ;
    	}
    	double aLat = iLocation.getLatitude(); 
        double aLng = iLocation.getLongitude(); 
        // The payload is latitude, "|", longitude; for example 25.5 and 121.25 give "25.5|121.25".
        UnityPlayer.UnitySendMessage("MGPS","CallWarpLatitude",""+Double.toString(aLat)+"|"+Double.toString(aLng));
	}
    
    public void CallWarpLatitude()
    {
    	if(mLocationManager==null)
    	{
    		mLocationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 
    	}
    	// Checks run in this order. A cached network fix is sent at once. Otherwise GPS being off,
    	// or on with no cached GPS fix, both send "2". Only with a cached GPS fix are updates
    	// requested, every 1000 ms or 1 m.
    	Location aLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if(aLocation != null)
    	{
	    	double aLat = aLocation.getLatitude(); 
	        double aLng = aLocation.getLongitude(); 
	        UnityPlayer.UnitySendMessage("MGPS","CallWarpLatitude",""+Double.toString(aLat)+"|"+Double.toString(aLng));
    	}
    	else if(!mLocationManager.isProviderEnabled( android.location.LocationManager.GPS_PROVIDER))
    	{
    		UnityPlayer.UnitySendMessage("MGPS","CallGPSCheckFail","2");
    	}
    	else
    	{
    		Location bLocation = mLocationManager.getLastKnownLocation("gps");
    		if(bLocation == null )
    		{
    			UnityPlayer.UnitySendMessage("MGPS","CallGPSCheckFail","2");
    		}
    		else
    		{
    				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  
    	                    /*监听间隔，毫秒*/ 1000,  
    	                    /*监听距离，米*/ 1, mLocationListener);
    		}
    		
    	}
    }
    
    public void CallStopWarpLatitude()
    {
    	if(mLocationManager != null)
    	{
    		mLocationManager.removeUpdates(mLocationListener);
    		// "1" is sent only when the manager exists, that is after CallWarpLatitude has run
    		// once.
    		UnityPlayer.UnitySendMessage("MGPS","CallGPSCheckFail","1");
    	}
    }
  
    /////////////////////////////Latitude And Longitude//////////////////////////////////////
    //
    //java=======>UNITY3D//////////////////////
    private void SendMsgToUnity(String iValue)
    {
    	// All Bluetooth status text goes to method CallRecJavaMsg on the Unity object
    	// BlueToothUnit.
    	UnityPlayer.UnitySendMessage("BlueToothUnit","CallRecJavaMsg",iValue);
    }
    
    
    
    //Unity=====>java/////////////////////////////
    public void CallCloseBluetooth()
    {
    }
    private UUID mMyUUID;
    public void CallGetUUID(long iUUDID1,long iUUID2)
    {
    	// The UUID is built from two 64-bit halves, most significant first: (0, 1) gives
    	// 00000000-0000-0000-0000-000000000001. It must be set before CallServerAccept, whose
    	// thread reads it.
    	mMyUUID = new UUID(iUUDID1,iUUID2);
    }

    public void CallFindDevice()
    {
		getLocalInformation();
		SendMsgToUnity("SelectDevice");
    }

    public void CallCheckBluetooth()
    {
    	CallCloseBluetooth();
    	mCommandHandler.sendMessage(Message.obtain(mCommandHandler, FLAG_BTEVENT_START_SEARCH, null));
    }

    public void CallServerAccept()
    {
    	// Only one listening thread runs at a time; a live one is reported instead of replaced.
    	if(mWaitConnectThread != null && mWaitConnectThread.isAlive())
    		SendMsgToUnity("HaveWaitClientConnect");
    	else
    	{
    		mWaitConnectThread = new WaitConnectThread();
    		mWaitConnectThread.start();
    		SendMsgToUnity("StartWaitConnct");
    	}
    }

    public void CallCancelWaitConnect()
    {
    	if(mWaitConnectThread != null )
    	{
    		mWaitConnectThread.cancel();
    		mWaitConnectThread = null;	
    	}
    	SendMsgToUnity("Menu");
    }

    public void CallClientConnect(int index)
    {
    }
   
    public void CallSendMessage(byte[] iBytes)
    {
    }
    /////////////////////////////////////////////////////////////////////////////
    //Unity=============>JAVA...............................................

    private void getLocalInformation()
    {
    }

    class BluetoothReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	private class WaitConnectThread extends Thread 
	{
		private final BluetoothServerSocket mmServerSocket;
        public WaitConnectThread() 
        {
            BluetoothServerSocket tmp = null;
            // Create a new listening server socket
            	try {
            		// The adapter, name and UUID are read here, at construction, so the adapter
            		// must be non-null by then. A failed listen is ignored and leaves the socket
            		// null.
            		tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(MY_DeviceName,mMyUUID);
			} catch (IOException e) {
			}
        	mmServerSocket = tmp;
        }
        public void run() 
        {
        }
        public void cancel() 
        {
            try 
            { 	if(mmServerSocket!=null)
            		{
            		mmServerSocket.close();
            		}
            } 
            catch (IOException e) 
            {
            }
            // This clears the outer field too, so after cancel a new CallServerAccept starts a
            // fresh thread.
            mWaitConnectThread = null;
        }
   }
}
