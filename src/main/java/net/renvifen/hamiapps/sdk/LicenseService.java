/*
 * Checks a signed licence for this app and device. The constructor requires a valid AM and a
 * device IMEI. hasValidLicense verifies result extras and stores them in the "license"
 * preferences, and hasLocalLicense later re-checks that stored copy against this device's IMEI.
 * Both paths go through isValid and names. destroy drops the context, so hasLocalLicense must not
 * run after it.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.security.Signature;
import java.util.Arrays;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.exception.NoIMEIException;
import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

/**
 * A licence is LICENSE_DATA, "|"-separated fields that name the package (and the device's IMEI),
 * with LICENSE_SIGNATURE, the hex SHA1withDSA signature of that data under Constants.PUBLIC_KEY.
 */
public class LicenseService
{
	private static final String PREFERENCES_NAME = "license";

	private Context mContext;
	private final String mIMEI;

	public LicenseService(Context context) throws AMNotFoundException, AMNeedUpdateException, NoIMEIException
	{
		// AM is checked before the IMEI, so a missing or outdated AM is reported even on a device
		// with no IMEI.
		SDKService.checkAM(context);
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		mIMEI = telephonyManager.getDeviceId();
		if (mIMEI == null)
		{
			throw new NoIMEIException();
		}
		mContext = context;
	}

	/**
	 * True when the licence saved by hasValidLicense is valid and names this device's IMEI.
	 */
	public boolean hasLocalLicense()
	{
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String data = preferences.getString(Constants.KEY_STRING_LICENSE_DATA, null);
		// isValid returns false for null data before names runs, so names never splits null.
		// Example: stored "com.example.app|12345" passes only for that package, on a device whose
		// IMEI is 12345.
		return isValid(mContext, data, preferences.getString(Constants.KEY_STRING_LICENSE_SIGNATURE, null)) && names(data, mIMEI);
	}

	public void destroy()
	{
		mContext = null;
	}

	public static Intent getRemoteLicenseCheckIntent(Context context)
	{
		return SDKService.getAMIntent(context, Constants.AM_LICENSE_ACTIVITY, Constants.ACTION_CHECK_LICENSE);
	}

	/**
	 * Checks the licence in AM's result extras and saves a valid one for hasLocalLicense.
	 */
	public static boolean hasValidLicense(Context context, Bundle extras)
	{
		if (extras == null)
		{
			return false;
		}
		String data = extras.getString(Constants.KEY_STRING_LICENSE_DATA);
		String signature = extras.getString(Constants.KEY_STRING_LICENSE_SIGNATURE);
		if (!isValid(context, data, signature))
		{
			return false;
		}
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(Constants.KEY_STRING_LICENSE_DATA, data)
				.putString(Constants.KEY_STRING_LICENSE_SIGNATURE, signature)
				.commit();
		return true;
	}

	private static boolean isValid(Context context, String data, String signature)
	{
		if (data == null || signature == null || Constants.PUBLIC_KEY == null)
		{
			return false;
		}
		try
		{
			Signature verifier = Signature.getInstance("SHA1withDSA");
			verifier.initVerify(Constants.PUBLIC_KEY);
			verifier.update(data.getBytes("UTF-8"));
			// Both the signature and the package field must hold, so a licence signed for another
			// package fails. Anything thrown while parsing or verifying lands in the catch and
			// gives false.
			return verifier.verify(MiscUtility.hexStringToByteArray(signature)) && names(data, context.getPackageName());
		}
		catch (Exception e)
		{
			if (Constants.LOG_ERROR)
			{
				SDKLog.e(Constants.TAG, e.toString());
			}
			return false;
		}
	}

	private static boolean names(String data, String value)
	{
		// Matches whole fields exactly: "a|bc" splits into ["a","bc"], so "b" is not named even
		// though it is a substring.
		return Arrays.asList(data.split("\\|")).contains(value);
	}
}
