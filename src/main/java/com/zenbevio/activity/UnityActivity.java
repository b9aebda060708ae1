/*
 * Extends the Unity player activity so Unity scripts can drive Bluetooth search and connection and
 * a one-shot location lookup. Every result goes back to Unity as a string through
 * UnityPlayer.UnitySendMessage. Unity reaches the activity through the static CallGetActivity and
 * calls the Call* methods. A Bluetooth session runs CallGetUUID, CallFindDevice and
 * CallCheckBluetooth to search, then either CallServerAccept or CallClientConnect with an index
 * from the search. After that, a ConnectedThread reads incoming data and CallSendMessage writes
 * outgoing data. The found-device list, UUID, device name and two worker threads are shared fields
 * these steps hand along, and onStop closes the Bluetooth work.
 */
package com.zenbevio.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class UnityActivity extends UnityPlayerActivity
{
	private BluetoothAdapter mBluetoothAdapter = null;
	private static UnityActivity mBluetoothActivity = null;//这里作为静态的这样在UNuty可以直接的找到这个Bluetooth对应的Activity
	/**
	 * Message code for the only command the handler acts on; other codes are ignored.
	 */
	private static final int FLAG_BTEVENT_START_SEARCH = 1;
	/**
	 * Created in onCreate on the main thread, so posted commands run on that thread's looper
	 * whichever thread calls CallCheckBluetooth.
	 */
	private Handler mCommandHandler = null;
	
	private WaitConnectThread  mWaitConnectThread = null;//Wait the other to connect;
	private ConnectedThread mConnectedThread = null;//Read from the connected device;
	private BluetoothReceiver mBluetoothReceiver = null;
	//The devices found by the search, in the order they were reported;
	private ArrayList<BluetoothDevice> mFoundDevices = new ArrayList<BluetoothDevice>();
	
	//The device name of my devices;
	private String MY_DeviceName = null;
	
	private LocationManager mLocationManager;
	public static UnityActivity CallGetActivity()
	{
		return mBluetoothActivity;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	mBluetoothActivity = this;//the unity will cal this to get a the bluetooth activity;
    	super.onCreate(savedInstanceState);
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	mCommandHandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			if(msg.what == FLAG_BTEVENT_START_SEARCH)
    			{
    				// Clearing first keeps indexes aligned with the new search: the n-th
    				// FoundDevice message of this search is index n-1 for CallClientConnect, e.g.
    				// the third is index 2.
    				mFoundDevices.clear();
    				mBluetoothReceiver = new BluetoothReceiver();
    				IntentFilter aFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    				aFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    				// A fresh receiver is registered for each search; CallCheckBluetooth runs
    				// CallCloseBluetooth first, which unregisters the previous one.
    				registerReceiver(mBluetoothReceiver, aFilter);
    				mBluetoothAdapter.startDiscovery();
    			}
    		}
    	};
    }

    /**
     * Ignores activity results and does not pass them to the superclass.
     */
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    protected void onStop()
    {
    	// Leaving the foreground stops any search and closes both the server and the connected
    	// socket.
    	CallCloseBluetooth();
    	super.onStop();
    }

    @Override
    protected void onDestroy()
    {
    	// Only non-null once CallWarpLatitude has run.
    	if(mLocationManager != null)
    		mLocationManager.removeUpdates(mLocationListener);
    	super.onDestroy();
    }
    
/////////////////////////////Latitude And Longitude//////////////////////////////////////
    
    private final LocationListener mLocationListener = new LocationListener() {
    	public void onLocationChanged(Location location)
    	{
    	UpdateWithNewLocation(location);
    	}
    	public void onProviderDisabled(String provider)
    	{
    	// A null location stops updates and sends nothing to Unity.
    	UpdateWithNewLocation(null);
    	}
    	public void onProviderEnabled(String provider){}
    	public void onStatusChanged(String provider, int status, Bundle extras){}
    };
    
    private void UpdateWithNewLocation(Location iLocation) 
    {
    	// Updates are removed before anything else, so one fix ends the request, whether it came
    	// from a cached location or the listener.
    	mLocationManager.removeUpdates(mLocationListener);//reject the others update
    	if(iLocation == null)
    	{
    		return ;
    	}
    	double aLat = iLocation.getLatitude(); 
        double aLng = iLocation.getLongitude(); 
        // Sent as latitude|longitude, e.g. 25.0 and 121.5 give "25.0|121.5".
        UnityPlayer.UnitySendMessage("MGPS","CallWarpLatitude",Double.toString(aLat)+"|"+Double.toString(aLng));
	}
    
    public void CallWarpLatitude()
    {
    	if(mLocationManager==null)
    	{
    		// Looked up once and reused by later calls and by onDestroy.
    		mLocationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 
    	}
    	// Checks run in this order. A cached network fix is sent at once. Otherwise GPS being off
    	// sends "2". With GPS on, a cached GPS fix is sent at once; with none, updates are
    	// requested, every 1000 ms or 1 m.
    	Location aLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	if(aLocation != null)
    	{
	    	double aLat = aLocation.getLatitude(); 
	        double aLng = aLocation.getLongitude(); 
	        UnityPlayer.UnitySendMessage("MGPS","CallWarpLatitude",Double.toString(aLat)+"|"+Double.toString(aLng));
    	}
    	else if(!mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER))
    	{
    		UnityPlayer.UnitySendMessage("MGPS","CallGPSCheckFail","2");
    	}
    	else
    	{
    		Location bLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		if(bLocation != null )
    		{
    			UpdateWithNewLocation(bLocation);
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
    		// Sent only if a lookup was ever started, since the manager is created by
    		// CallWarpLatitude.
    		UnityPlayer.UnitySendMessage("MGPS","CallGPSCheckFail","1");
    	}
    }
  
    /////////////////////////////Latitude And Longitude//////////////////////////////////////
    //
    //java=======>UNITY3D//////////////////////
    private void SendMsgToUnity(String iValue)
    {
    	// All Bluetooth status and received data use this one Unity method, so Unity tells them
    	// apart by the text, with the payload after "|" for FoundDevice and Receive.
    	UnityPlayer.UnitySendMessage("BlueToothUnit","CallRecJavaMsg",iValue);
    }
    
    
    
    //Unity=====>java/////////////////////////////
    public void CallCloseBluetooth()
    {
    	mBluetoothAdapter.cancelDiscovery();
    	if(mBluetoothReceiver != null)
    	{
    		unregisterReceiver(mBluetoothReceiver);
    		mBluetoothReceiver = null;
    	}
    	// Each cancel closes its socket and clears its own field in this activity.
    	if(mWaitConnectThread != null)
    		mWaitConnectThread.cancel();
    	if(mConnectedThread != null)
    		mConnectedThread.cancel();
    }
    private UUID mMyUUID;
    public void CallGetUUID(long iUUID1,long iUUID2)
    {
    	// The two longs are the most and least significant halves; both server and client use this
    	// UUID, so it must be set before CallServerAccept or CallClientConnect.
    	mMyUUID = new UUID(iUUID1,iUUID2);
    }

    public void CallFindDevice()
    {
		// Stores the adapter's name, which WaitConnectThread uses as the service record name, so
		// this call should come before CallServerAccept.
		getLocalInformation();
		SendMsgToUnity("SelectDevice");
    }

    public void CallCheckBluetooth()
    {
    	CallCloseBluetooth();
    	// Closing first ends any earlier search, receiver and connection before the handler starts
    	// a new search.
    	mCommandHandler.sendMessage(Message.obtain(mCommandHandler, FLAG_BTEVENT_START_SEARCH, null));
    }

    public void CallServerAccept()
    {
    	// A thread still blocked in accept is kept, and no second server socket is opened.
    	if(mWaitConnectThread != null && mWaitConnectThread.isAlive())
    		SendMsgToUnity("HaveWaitClientConnect");
    	else
    	{
    		// The constructor opens the listening socket on this calling thread, so mmServerSocket
    		// is already set or null when checked below.
    		mWaitConnectThread = new WaitConnectThread();
    		mWaitConnectThread.start();
    		SendMsgToUnity(mWaitConnectThread.mmServerSocket == null ? "ConnectFail" : "StartWaitConnct");
    	}
    }

    public void CallCancelWaitConnect()
    {
    	if(mWaitConnectThread != null )
    	{
    		// Closing the server socket makes the blocked accept throw, which ends that thread
    		// quietly.
    		mWaitConnectThread.cancel();
    		mWaitConnectThread = null;	
    	}
    	SendMsgToUnity("Menu");
    }

    public void CallClientConnect(final int index)
    {
    	// connect() blocks, so the whole attempt runs on its own thread and reports back by
    	// message.
    	new Thread()
    	{
    		public void run()
    		{
    			// An active search slows connection setup, so it is stopped first.
    			mBluetoothAdapter.cancelDiscovery();
    			BluetoothSocket aSocket = null;
    			try
    			{
    				// Only an IOException becomes ConnectFail; index must lie within the current
    				// search's list.
    				aSocket = mFoundDevices.get(index).createRfcommSocketToServiceRecord(mMyUUID);
    				aSocket.connect();
    			}
    			catch (IOException e)
    			{
    				SendMsgToUnity("ConnectFail");
    				return;
    			}
    			StartConnected(aSocket);
    		}
    	}.start();
    }
   
    public void CallSendMessage(byte[] iBytes)
    {
    	// Read once into a local, since cancel can null the field from another thread between the
    	// check and the write.
    	ConnectedThread aConnectedThread = mConnectedThread;
    	if(aConnectedThread != null)
    		aConnectedThread.write(iBytes);
    }
    /////////////////////////////////////////////////////////////////////////////
    //Unity=============>JAVA...............................................

    private void getLocalInformation()
    {
    	MY_DeviceName = mBluetoothAdapter.getName();
    }

    //Either side, once connected: tell Unity and read what the other writes;
    private void StartConnected(BluetoothSocket iSocket)
    {
    	// Assigned before "Connected" is sent, so a write Unity issues in response finds the
    	// thread; reading starts only afterwards, so "Connected" is sent before any "Receive|".
    	mConnectedThread = new ConnectedThread(iSocket);
    	SendMsgToUnity("Connected");
    	mConnectedThread.start();
    }

    class BluetoothReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
    		String aAction = intent.getAction();
    		if(BluetoothDevice.ACTION_FOUND.equals(aAction))
    		{
    			BluetoothDevice aDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    			mFoundDevices.add(aDevice);
    			// getName may return null, which concatenates to "FoundDevice|null".
    			SendMsgToUnity("FoundDevice|" + aDevice.getName());
    		}
    		else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(aAction))
    		{
    			SendMsgToUnity("SearchFinished");
    		}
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
            		// must be non-null by then. A failed listen leaves the socket null, and
            		// CallServerAccept reports ConnectFail.
            		tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(MY_DeviceName,mMyUUID);
			} catch (IOException e) {
			}
        	mmServerSocket = tmp;
        }
        public void run() 
        {
            if(mmServerSocket == null)
            	return;
            BluetoothSocket socket = null;
            try
            {
            	// Blocks until one client connects or the socket is closed.
            	socket = mmServerSocket.accept();
            }
            catch (IOException e)
            {
            	// A cancelled accept ends here quietly.
            	return;
            }
            cancel();//one client only;
            StartConnected(socket);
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
            mWaitConnectThread = null;
        }
   }

	private class ConnectedThread extends Thread 
	{
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
        public ConnectedThread(BluetoothSocket socket) 
        {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
            	tmpIn = socket.getInputStream();
            	tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        public void run() 
        {
            // Each read returns up to 1024 bytes, so one peer write can arrive as several Receive
            // messages, and two writes can merge into one.
            byte[] buffer = new byte[1024];
            int bytes;
            try
            {
            	while((bytes = mmInStream.read(buffer)) != -1)
            	{
            		// Bytes decode with the platform default charset, so a multi-byte character
            		// split across two reads comes out garbled.
            		SendMsgToUnity("Receive|" + new String(buffer, 0, bytes));
            	}
            }
            catch (IOException e)
            {
            }
            // Reached both at end of stream and when cancel closes the socket, so Unity gets
            // Disconnected once per connection.
            SendMsgToUnity("Disconnected");
        }
        public void write(byte[] buffer)
        {
            try
            {
            	// Write failures are swallowed, and nothing is reported to Unity for them.
            	mmOutStream.write(buffer);
            }
            catch (IOException e)
            {
            }
        }
        public void cancel() 
        {
            try 
            {
            	// Closing the socket unblocks the read in run, which then sends Disconnected.
            	mmSocket.close();
            } 
            catch (IOException e) 
            {
            }
            mConnectedThread = null;
        }
   }
}
