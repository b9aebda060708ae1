/*
 * Subclasses supply the target class and may override passOnUnavailableDataNetwork, which is false
 * unless overridden. The network is checked once, in onCreate, and nothing is shown or retried
 * when the check fails.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Starts getTargetActivity() when a data network is up, or when passOnUnavailableDataNetwork()
 * allows it without one, and finishes either way.
 */
public abstract class ForwardActivity extends Activity
{
	public abstract Class getTargetActivity();

	public boolean passOnUnavailableDataNetwork()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null with no network, so the null test comes first and
		// isConnected is never called on null.
		if ((networkInfo != null && networkInfo.isConnected()) || passOnUnavailableDataNetwork())
		{
			startActivity(new Intent(this, getTargetActivity()));
		}
		finish();
	}
}
