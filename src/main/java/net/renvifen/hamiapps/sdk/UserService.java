/*
 * Hands out the intent for AM's login activity after checkAM confirms AM is installed, correctly
 * signed and current; otherwise it throws.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.content.Intent;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;

public class UserService
{
	public static Intent getLoginIntent(Context context) throws AMNotFoundException, AMNeedUpdateException
	{
		SDKService.checkAM(context);
		return SDKService.getAMIntent(context, Constants.AM_LOGIN_ACTIVITY, Constants.ACTION_LOGIN);
	}
}
