/*
 * Before touching any entry point, this makes the environment pass the SDK's gates. It installs a
 * package matching AM's name, version and signature, grants the phone-state permission, sets a
 * device ID, and binds AppsManager's store binder where StoreService looks for AM's service. The
 * Hamitool, UnityActivity and ChartBoostPlugin blocks then share that setup and one log.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixsafen.ChartBoostPlugin;
import com.unity3d.player.UnityLog;
import com.zenbevio.activity.UnityActivity;

import net.renvifen.hamiapps.am_dev.AppsManager;
import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.store.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unity3d.Hamitool.HamitoolActivity;
import unity3d.Hamitool.HamitoolServicActivity;
import unity3d.Hamitool.HamitoolService;

/**
 * The example: plays Unity's part under Robolectric, with the AM stand-in wired as a test would,
 * and prints every message sent to Unity. Not part of the test run; the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run()
	{
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = Constants.AM_PACKAGE_NAME;
		info.versionCode = Constants.VERSION;
		// The name, a version of exactly Constants.VERSION and the signature match what checkAM
		// compares, so no AM exception is thrown.
		info.signatures = new Signature[] { new Signature(Constants.SIGNATURE) };
		shadowOf(app.getPackageManager()).installPackage(info);
		// getDeviceId needs this permission, and a non-null ID keeps LicenseService from throwing
		// NoIMEIException.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		AppsManager am = new AppsManager();
		am.addProduct(new Product("gold", "consumable", "zh_TW", "Gold", "100 gold", "30"));
		am.addProduct(new Product("map", "permanent", "zh_TW", "Map", "New map", "60"));
		// StoreService binds by this component name, so its requests reach AppsManager's binder,
		// which holds the two products added above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE), am.getStoreBinder());

		// Hamitool: the launcher forwards to the service activity.
		Activity launcher = Robolectric.buildActivity(HamitoolActivity.class).setup().get();
		// The launcher has started a forwarding intent by the time setup returns, and that intent
		// builds the service activity.
		Intent forward = shadowOf(launcher).getNextStartedActivityForResult().intent;
		HamitoolServicActivity hamiActivity = Robolectric.buildActivity(HamitoolServicActivity.class, forward).setup().get();
		HamitoolService hami = HamitoolService.getHamitoolServicInstance();
		hami.CheckLicense();
		// Identifiers are joined by &&; sword is not among the products added above.
		hami.QueryProduct("gold&&map&&sword");
		hami.GetPurchaseIntent("gold", 3);
		Intent purchase = shadowOf(hamiActivity).getNextStartedActivityForResult().intent;
		am.setPaid(true);
		// The purchase intent started above is answered with RESULT_OK and extras from am, which
		// was set to paid first.
		shadowOf(hamiActivity).receiveResult(purchase, Activity.RESULT_OK, am.answerPurchase(purchase));
		hami.RestoreProduct();
		// Runs pending main-looper tasks, where StoreService replies are handled, so their
		// messages are logged before anything prints.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("AM download URL: " + HamitoolService.GetAMDownloadURL());

		// UnityActivity: GPS and Bluetooth.
		Robolectric.buildActivity(UnityActivity.class).setup();
		UnityActivity unity = UnityActivity.CallGetActivity();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(25.0330);
		fix.setLongitude(121.5654);
		// A last-known network fix lets CallWarpLatitude answer at once.
		shadowOf((LocationManager)unity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		unity.CallWarpLatitude();
		unity.CallGetUUID(0, 1);
		unity.CallFindDevice();
		unity.CallServerAccept();
		unity.CallCancelWaitConnect();

		// ChartBoost, on the Unity activity.
		ChartBoostPlugin chartBoost = ChartBoostPlugin.instance();
		chartBoost.init("example-app", "example-signature");
		chartBoost.cacheInterstitial("menu");
		chartBoost.showInterstitial("menu");
		chartBoost.showMoreApps();

		// Nothing clears ShadowLog in this run, so the list holds the messages of all three blocks
		// in order.
		for (String message : UnityLog.messages())
		{
			System.out.println(message);
		}
	}
}
