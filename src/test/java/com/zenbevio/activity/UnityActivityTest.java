/*
 * Exercises UnityActivity's GPS and Bluetooth calls by checking the messages it sends to Unity
 * objects. Each test starts from a freshly set-up activity and an empty log. Location and
 * discovery events are injected through shadows and delivered by idling the main looper. Bluetooth
 * connections run on their own threads, so those tests poll with waitFor. Private fields are read
 * by reflection to reach the server socket and to check teardown.
 */
package com.zenbevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest
{
	/**
	 * Every Bluetooth message goes to this object and method, so tests append only the text.
	 */
	private static final String BT = "BlueToothUnit.CallRecJavaMsg: ";

	private ActivityController<UnityActivity> controller;
	private UnityActivity activity;
	private BluetoothAdapter adapter;

	@Before
	public void setUp()
	{
		controller = Robolectric.buildActivity(UnityActivity.class).setup();
		activity = controller.get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowLog.clear();
	}

	/** Waits for a message that a Bluetooth thread sends. */
	private static void waitFor(String message) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds. These messages come from another
		// thread and cannot be flushed by idling.
		for (int i = 0; i < 500 && !UnityLog.messages().contains(message); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(message + " in " + UnityLog.messages(), UnityLog.messages().contains(message));
	}

	private static Object field(Object object, String name) throws Exception
	{
		// getDeclaredField looks only at the object's exact class, not its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BluetoothDevice found(String address, String name)
	{
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Broadcasting ACTION_FOUND mimics discovery, and the idle lets the activity's receiver
		// run before the device is returned.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		return device;
	}

	private static Location location(String provider, double lat, double lng)
	{
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void callGetActivityReturnsTheRunningActivity()
	{
		assertSame(activity, UnityActivity.CallGetActivity());
	}

	@Test
	public void gpsSendsTheFixOrWhyNot()
	{
		ShadowLocationManager locations = shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 10, 20));
		// GPS is enabled with a last-known fix, so it is sent at once as latitude|longitude:
		// 10.0|20.0.
		activity.CallWarpLatitude();
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// GPS is disabled and there is no network fix yet, so code 2 is sent instead.
		activity.CallWarpLatitude();
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 25.5, 121.25));
		// With GPS still off, the network provider's fix is used.
		activity.CallWarpLatitude();
		assertEquals(List.of("MGPS.CallWarpLatitude: 10.0|20.0", "MGPS.CallGPSCheckFail: 2", "MGPS.CallWarpLatitude: 25.5|121.25"), UnityLog.messages());
	}

	@Test
	public void gpsListensForOneUpdate()
	{
		ShadowLocationManager locations = shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
		activity.CallWarpLatitude();
		// There is no last-known fix, so nothing is sent until an update arrives.
		assertTrue(UnityLog.messages().isEmpty());
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 11, 21));
		idle();
		// Only the first update is reported; this second one adds nothing.
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 12, 22));
		idle();
		activity.CallStopWarpLatitude();
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		activity.CallWarpLatitude();
		controller.pause().stop().destroy();
		// Together, the stop, the repeated request and the teardown yield exactly one code-1
		// failure, and this fix after destroy reaches no listener.
		locations.simulateLocation(location(LocationManager.GPS_PROVIDER, 13, 23));
		idle();
		assertEquals(List.of("MGPS.CallWarpLatitude: 11.0|21.0", "MGPS.CallGPSCheckFail: 1"), UnityLog.messages());
	}

	@Test
	public void searchReportsEachFoundDeviceThenTheEnd() throws Exception
	{
		activity.CallGetUUID(0, 1);
		activity.CallFindDevice();
		assertEquals(adapter.getName(), field(activity, "MY_DeviceName"));
		activity.CallCheckBluetooth();
		idle();
		// CallCheckBluetooth followed by idling leaves the adapter discovering.
		assertTrue(adapter.isDiscovering());
		found("00:11:22:33:44:55", "Alpha");
		found("00:11:22:33:44:66", "Beta");
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// One SelectDevice, then each found name in arrival order, then SearchFinished.
		assertEquals(List.of(BT + "SelectDevice", BT + "FoundDevice|Alpha", BT + "FoundDevice|Beta", BT + "SearchFinished"), UnityLog.messages());

		activity.CallCloseBluetooth();
		assertFalse(adapter.isDiscovering());
		found("00:11:22:33:44:77", "Gamma");
		// After CallCloseBluetooth, discovery is off and a further found device adds no message.
		assertEquals(4, UnityLog.messages().size());
	}

	@Test
	public void serverAcceptsAClientAndTalksWithIt() throws Exception
	{
		activity.CallGetUUID(0, 1);
		activity.CallServerAccept();
		// The second call sees the wait already running and reports HaveWaitClientConnect rather
		// than starting another.
		activity.CallServerAccept();
		BluetoothServerSocket server = (BluetoothServerSocket)field(field(activity, "mWaitConnectThread"), "mmServerSocket");
		// deviceConnected hands the pending accept a client and returns the peer end of the link.
		BluetoothSocket peer = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		waitFor(BT + "Connected");
		assertEquals(List.of(BT + "StartWaitConnct", BT + "HaveWaitClientConnect", BT + "Connected"), UnityLog.messages());

		shadowOf(peer).getInputStreamFeeder().write("hello".getBytes());
		waitFor(BT + "Receive|hello");
		activity.CallSendMessage("hi".getBytes());
		byte[] sent = new byte[2];
		// What CallSendMessage writes appears on the peer's output sink: two bytes for "hi".
		assertEquals(2, shadowOf(peer).getOutputStreamSink().read(sent));
		assertEquals("hi", new String(sent));
		// Ending the peer's input stream makes the reading thread report Disconnected.
		shadowOf(peer).getInputStreamFeeder().close();
		waitFor(BT + "Disconnected");
	}

	@Test
	public void cancelledWaitStartsAfresh()
	{
		activity.CallGetUUID(0, 1);
		activity.CallServerAccept();
		activity.CallCancelWaitConnect();
		activity.CallServerAccept();
		// Cancel sends Menu and clears the wait, so the next accept starts fresh instead of
		// reporting one in progress.
		assertEquals(List.of(BT + "StartWaitConnct", BT + "Menu", BT + "StartWaitConnct"), UnityLog.messages());
	}

	@Test
	public void clientConnectsToTheChosenDevice() throws Exception
	{
		activity.CallGetUUID(0, 1);
		activity.CallCheckBluetooth();
		idle();
		found("00:11:22:33:44:55", "Alpha");
		BluetoothDevice beta = found("00:11:22:33:44:66", "Beta");
		// Index 1 picks the second found device, Beta, and connecting also stops discovery.
		activity.CallClientConnect(1);
		waitFor(BT + "Connected");
		assertFalse(adapter.isDiscovering());

		// The test relies on asking Beta again for the same UUID giving back the socket the
		// activity connected through.
		BluetoothSocket socket = beta.createRfcommSocketToServiceRecord(new UUID(0, 1));
		activity.CallSendMessage("ok".getBytes());
		byte[] sent = new byte[2];
		assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
		assertEquals("ok", new String(sent));

		controller.stop();
		// Stopping the activity clears mConnectedThread.
		assertEquals(null, field(activity, "mConnectedThread"));
	}

	@Test
	public void clientConnectFailureIsReported() throws Exception
	{
		activity.CallGetUUID(0, 1);
		activity.CallCheckBluetooth();
		idle();
		BluetoothDevice alpha = found("00:11:22:33:44:55", "Alpha");
		BluetoothSocket socket = alpha.createRfcommSocketToServiceRecord(new UUID(0, 1));
		shadowOf(socket).setConnectException(new IOException("refused"));
		socket.close();
		// Alpha's socket for this UUID is set to fail on connect, so index 0 leads to ConnectFail.
		activity.CallClientConnect(0);
		waitFor(BT + "ConnectFail");
	}
}
