/*
 * Builds explicit intents aimed at AM's components and gates work on AM being installed, correctly
 * signed and new enough. The other services call checkAM before handing out an intent.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;

public class SDKService
{
	public static Intent getUpdateAMIntent(Context context)
	{
		return getAMIntent(context, Constants.AM_UPDATE_AM_ACTIVITY, Constants.ACTION_UPDATE_AM);
	}

	public static String getAMDownloadURL(Context context)
	{
		// The context is unused; the result depends only on Constants.AM_PACKAGE_NAME.
		return "market://details?id=" + Constants.AM_PACKAGE_NAME;
	}

	/**
	 * An intent for AM's component className with the given action, naming the caller's package.
	 */
	static Intent getAMIntent(Context context, String className, String action)
	{
		Intent intent = new Intent(action);
		intent.setClassName(Constants.AM_PACKAGE_NAME, className);
		intent.putExtra(Constants.KEY_STRING_PACKAGE_NAME, context.getPackageName());
		return intent;
	}

	/**
	 * AM must be installed, signed with Constants.SIGNATURE, and at least Constants.VERSION.
	 */
	static void checkAM(Context context) throws AMNotFoundException, AMNeedUpdateException
	{
		PackageInfo info;
		try
		{
			info = context.getPackageManager().getPackageInfo(Constants.AM_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
		}
		catch (NameNotFoundException e)
		{
			throw new AMNotFoundException();
		}
		// Only the first signature is compared, and a wrong or absent one is reported as
		// AMNotFoundException, the same as a missing package.
		if (info.signatures == null || info.signatures.length == 0 || !Constants.SIGNATURE.equals(info.signatures[0].toCharsString()))
		{
			throw new AMNotFoundException();
		}
		// A versionCode equal to Constants.VERSION passes; only an older one asks for an update.
		if (info.versionCode < Constants.VERSION)
		{
			throw new AMNeedUpdateException();
		}
	}
}
