/*
 * Drives HamitoolService under Robolectric the way Unity calls it, with a fake AM package
 * installed and AppsManager bound as AM's store service, then checks the text each call sends back
 * to Unity. setUp installs a current, signed AM, gives the app a device ID, and builds the
 * HamitoolServicActivity that HamitoolActivity forwards to, so every test starts with the service
 * ready and an empty log. Store requests reach AppsManager as messages on the main looper.
 * Activity requests are taken off the shadow activity and answered with receiveResult, and
 * unityMessages() idles the looper before reading the replies.
 */
package unity3d.Hamitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityLog;

import java.util.List;

import net.renvifen.hamiapps.am_dev.AppsManager;
import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.store.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HamitoolServiceTest
{
	/**
	 * Every reply names this Unity object, so each expected line reads HAMI + "<method>: <text>",
	 * the form the UnityPlayer stub logs.
	 */
	private static final String HAMI = "HamiAppsManager.";

	private Application app;
	private AppsManager am;
	private HamitoolServicActivity activity;
	private HamitoolService service;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Tests later install an older version or delete the package to get error codes 3 and 2.
		installAM(Constants.VERSION);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The device ID is used again in the licence data of
		// remoteLicenseCheckFailsWithoutAValidSignature, and setting it to null yields error 4.
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		am = new AppsManager();
		am.addProduct(new Product("p1", "consumable", "zh_TW", "Gold", "100 gold", "30"));
		am.addProduct(new Product("p2", "permanent", "zh_TW", "Map", "New map", "60"));
		// Binding to AM's store service returns AppsManager's Messenger binder, so the service's
		// store messages land in AppsManager.handleMessage.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE), am.getStoreBinder());

		// Cleared so that the assertSame in startCreatesTheServiceThatUnityCalls proves this setup
		// set it; with no activity set, the download URL is empty.
		HamitoolService._HamitoolServicActivity = null;
		assertEquals("", HamitoolService.GetAMDownloadURL());
		// HamitoolActivity starts HamitoolServicActivity for a result and finishes itself.
		// Robolectric only records started activities, so the recorded intent is used to build the
		// service activity by hand.
		Activity launcher = Robolectric.buildActivity(HamitoolActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		Intent forward = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(HamitoolServicActivity.class.getName(), forward.getComponent().getClassName());
		activity = Robolectric.buildActivity(HamitoolServicActivity.class, forward).setup().get();
		service = HamitoolService.getHamitoolServicInstance();
		// Drops what setup logged, so a test's first unityMessages() holds only its own replies.
		ShadowLog.clear();
	}

	/**
	 * Installing again under the same package name replaces the entry, which is how tests make AM
	 * outdated.
	 */
	private void installAM(int versionCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = Constants.AM_PACKAGE_NAME;
		info.versionCode = versionCode;
		info.signatures = new Signature[] { new Signature(Constants.SIGNATURE) };
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private static List<String> unityMessages()
	{
		// AppsManager is a Handler on the main looper, so store requests are handled only when the
		// looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = UnityLog.messages();
		// Clearing after reading makes each call return only what was sent since the previous
		// call.
		ShadowLog.clear();
		return messages;
	}

	/** Takes the activity that the service started for a result, checking it is AM's. */
	private Intent startedForResult(String className, String action, int requestCode)
	{
		// Each call takes the next recorded start off the queue, so starts are checked in order.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, className), started.intent.getComponent());
		assertEquals(action, started.intent.getAction());
		assertEquals(app.getPackageName(), started.intent.getStringExtra(Constants.KEY_STRING_PACKAGE_NAME));
		// Request codes used here are 1 for purchase, 2 for login and 3 for the licence check.
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	@Test
	public void startCreatesTheServiceThatUnityCalls()
	{
		assertNotNull(service);
		assertSame(activity, HamitoolService._HamitoolServicActivity);
	}

	@Test
	public void checkLicenseRefusesAndTellsWhy()
	{
		// The first call has everything in place and gives NOLicense, because no licence is held.
		service.CheckLicense();
		shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		service.CheckLicense();
		installAM(Constants.VERSION - 1);
		// The device ID stays null for the last two calls, yet they give 3 (old AM) and 2 (no AM),
		// so the AM checks come before the device-ID check.
		service.CheckLicense();
		shadowOf(app.getPackageManager()).deletePackage(Constants.AM_PACKAGE_NAME);
		service.CheckLicense();
		assertEquals(List.of(HAMI + "OnGetLicensStateDidComplete: NOLicense", HAMI + "OnErrorcodeDidComplete: 4",
				HAMI + "OnErrorcodeDidComplete: 3", HAMI + "OnErrorcodeDidComplete: 2"), unityMessages());
	}

	@Test
	public void remoteLicenseCheckFailsWithoutAValidSignature()
	{
		service.LicenseCheckIntent();
		Intent check = startedForResult(Constants.AM_LICENSE_ACTIVITY, Constants.ACTION_CHECK_LICENSE, 3);
		// Licence data is the package name and device ID joined by "|". The signature is made up,
		// so it fails just as a result with no data does.
		Intent madeUp = new Intent().putExtra(Constants.KEY_STRING_LICENSE_DATA, app.getPackageName() + "|356938035643809")
				.putExtra(Constants.KEY_STRING_LICENSE_SIGNATURE, "302c02140102030405060708090a0b0c0d0e0f101112131402140102030405060708090a0b0c0d0e0f1011121314");
		shadowOf(activity).receiveResult(check, Activity.RESULT_OK, madeUp);
		shadowOf(activity).receiveResult(check, Activity.RESULT_OK, null);
		// Neither failed result stored a licence, so the local check still says NOLicense.
		service.CheckLicense();
		assertEquals(List.of(HAMI + "OnGetLicensDidComplete: LicenseFail", HAMI + "OnGetLicensDidComplete: LicenseFail",
				HAMI + "OnGetLicensStateDidComplete: NOLicense"), unityMessages());
	}

	@Test
	public void queryProductSendsTheCatalogueRecords()
	{
		// IDs are joined with "&&". "nope" is not in the catalogue, so AppsManager lists it as
		// invalid and it is left out; records are joined by "&" and fields by "|" in Product's
		// constructor order.
		service.QueryProduct("p1&&p2&&nope");
		assertEquals(List.of(HAMI + "OnGetproductsDidComplete: p1|consumable|zh_TW|Gold|100 gold|30&p2|permanent|zh_TW|Map|New map|60"), unityMessages());
	}

	@Test
	public void purchaseGivesNothingUnpaidAndTheRecordPaid()
	{
		service.GetPurchaseIntent("p1", 2);
		Intent request = startedForResult(Constants.AM_STORE_ACTIVITY, Constants.ACTION_IN_APP_PURCHASE, 1);
		assertEquals("p1", request.getStringExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER));
		assertEquals(2, request.getIntExtra(Constants.KEY_INT_QUANTITY, 0));
		// While unpaid, AppsManager answers with an empty intent, which together with
		// RESULT_CANCELED gives "NO Purchase".
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, am.answerPurchase(request));
		assertEquals(List.of(HAMI + "OnPurchaseDidComplete: NO Purchase"), unityMessages());

		am.setPaid(true);
		Intent paid = am.answerPurchase(request);
		// The unpaid answer made no transaction, so this one is "T1" (0 kept + 1). The record is
		// ID, product, quantity, receipt, date and refund due date.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, paid);
		assertEquals(List.of(HAMI + "OnPurchaseDidComplete: T1|p1|2|" + paid.getStringExtra(Constants.KEY_STRING_RECEIPT) + "|"
				+ paid.getStringExtra(Constants.KEY_STRING_DATE) + "|" + paid.getStringExtra(Constants.KEY_STRING_REFUND_DUE_DATE)), unityMessages());
	}

	@Test
	public void restoreSendsTheTransactionsAndTheFirstOnesState()
	{
		service.RestoreProduct();
		// With no transactions, restore sends two messages, the second one empty.
		assertEquals(List.of(HAMI + "OnRestoreProductDidComplete: NO transactions", HAMI + "OnRestoreProductDidComplete: "), unityMessages());

		am.setPaid(true);
		service.GetPurchaseIntent("p2", 1);
		// The result never reaches the activity; the transaction exists only in AppsManager, and
		// restore still finds it.
		Intent paid = am.answerPurchase(startedForResult(Constants.AM_STORE_ACTIVITY, Constants.ACTION_IN_APP_PURCHASE, 1));
		service.RestoreProduct();
		// After the records comes the state of the first transaction, queried with its own ID and
		// receipt, so it is STATE_PAID.
		assertEquals(List.of(HAMI + "OnRestoreProductDidComplete: T1|p2|1|" + paid.getStringExtra(Constants.KEY_STRING_RECEIPT) + "|"
				+ paid.getStringExtra(Constants.KEY_STRING_DATE) + "|" + paid.getStringExtra(Constants.KEY_STRING_REFUND_DUE_DATE),
				HAMI + "OnGetTransactionStateDidComplete: " + AppsManager.STATE_PAID), unityMessages());
	}

	@Test
	public void queryTransactionSendsItsState()
	{
		// AppsManager reports paid only when both ID and receipt match a kept transaction; none
		// exists, so STATE_FAILED.
		service.QueryTransaction("T9", "made-up");
		assertEquals(List.of(HAMI + "OnGetTransactionStateDidComplete: " + AppsManager.STATE_FAILED), unityMessages());
	}

	@Test
	public void storeErrorIsSentAndTheRequestTakenAgain()
	{
		// A non-zero code makes AppsManager answer every store message with only that code, and
		// the service passes it on instead of restore results.
		am.setErrorCode(7);
		service.RestoreProduct();
		assertEquals(List.of(HAMI + "OnErrorcodeDidComplete: 7"), unityMessages());
		am.setErrorCode(0);
		// With the code back at 0, the same call succeeds, so the error leaves no state behind.
		service.RestoreProduct();
		assertEquals(List.of(HAMI + "OnRestoreProductDidComplete: NO transactions", HAMI + "OnRestoreProductDidComplete: "), unityMessages());
	}

	@Test
	public void storeAndLoginNeedAMInstalledAndCurrent()
	{
		installAM(Constants.VERSION - 1);
		service.StartRemoteLicenseCheckActivity();
		shadowOf(app.getPackageManager()).deletePackage(Constants.AM_PACKAGE_NAME);
		service.GetPurchaseIntent("p1", 1);
		assertEquals(List.of(HAMI + "OnErrorcodeDidComplete: 3", HAMI + "OnErrorcodeDidComplete: 2"), unityMessages());
		// Neither failing call started an activity.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void loginResultZeroIsYesLogin()
	{
		service.StartRemoteLicenseCheckActivity();
		Intent login = startedForResult(Constants.AM_LOGIN_ACTIVITY, Constants.ACTION_LOGIN, 2);
		// 0 is the value of Activity.RESULT_CANCELED, yet the service reads it as a successful
		// login, while 1 gives NOLogin.
		shadowOf(activity).receiveResult(login, 0, null);
		shadowOf(activity).receiveResult(login, 1, null);
		assertEquals(List.of(HAMI + "OnLoginDidComplete: YesLogin", HAMI + "OnLoginDidComplete: NOLogin"), unityMessages());
	}

	@Test
	public void updateAndDownloadAM()
	{
		service.GetUpdateAMIntent();
		// The update screen is started without a result, so it is read with
		// getNextStartedActivity.
		Intent update = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(Constants.AM_PACKAGE_NAME, Constants.AM_UPDATE_AM_ACTIVITY), update.getComponent());
		assertEquals(Constants.ACTION_UPDATE_AM, update.getAction());

		String url = "market://details?id=" + Constants.AM_PACKAGE_NAME;
		// Now that the activity exists, this is the market link for AM's package, whereas it was
		// empty in setUp.
		assertEquals(url, HamitoolService.GetAMDownloadURL());
		HamitoolService.GetAMDownloadIntent();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(url, download.getDataString());
		assertTrue(download.hasCategory(Intent.CATEGORY_BROWSABLE));
	}
}
