/*
 * Every request goes through sendRequest, which adds the nonce and package name, attaches a reply
 * Messenger whose Handler runs on the main looper, and then sends the message or queues it.
 * onServiceConnected flushes the queue in order. Each reply reaches the caller's callback as
 * onError when an error code is present, otherwise as onResult, always tagged with the request's
 * nonce. After destroy, mService is null, so later requests only queue.
 */
package net.renvifen.hamiapps.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequest;
import net.renvifen.hamiapps.sdk.store.ProductRequestCallback;
import net.renvifen.hamiapps.sdk.store.RestoreRequest;
import net.renvifen.hamiapps.sdk.store.RestoreRequestCallback;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequest;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestCallback;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

/**
 * Talks to AM's store service by Messenger. Requests sent before the service connects wait and
 * go on connect; each reply's Bundle carries an error code or the result.
 */
public class StoreService
{
	private final Context mContext;
	private Messenger mService = null;
	/**
	 * Holds messages built while mService is null. Each keeps its replyTo, so replies still reach
	 * that request's own handler when the message goes out later.
	 */
	private final List<Message> mPendingMessages = new ArrayList<Message>();

	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// mService is set before the flush because send uses it. The list is cleared
			// afterwards so nothing is sent twice.
			mService = new Messenger(service);
			for (Message message : mPendingMessages)
			{
				send(message);
			}
			mPendingMessages.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Later requests queue again until the binding reconnects and onServiceConnected
			// flushes them.
			mService = null;
		}
	};

	public StoreService(Context context)
	{
		mContext = context;
		Intent intent = new Intent();
		intent.setClassName(Constants.AM_PACKAGE_NAME, Constants.AM_STORE_SERVICE);
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later on the main
		// thread, so requests made right after construction are queued.
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void destroy()
	{
		mContext.unbindService(mConnection);
		mService = null;
	}

	public static Intent getPurchaseIntent(Context context, String productIdentifier, int quantity) throws AMNotFoundException, AMNeedUpdateException
	{
		// Throws before building the intent if AM is absent, wrongly signed or outdated.
		SDKService.checkAM(context);
		Intent intent = SDKService.getAMIntent(context, Constants.AM_STORE_ACTIVITY, Constants.ACTION_IN_APP_PURCHASE);
		intent.putExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER, productIdentifier);
		intent.putExtra(Constants.KEY_INT_QUANTITY, quantity);
		return intent;
	}

	/**
	 * The transaction in AM's purchase result extras, or null when they name none.
	 */
	public static Transaction getTransactionInfo(Context context, Bundle extras)
	{
		// The transaction identifier is the only required field; the others may come back null, or
		// 0 for quantity.
		if (extras == null || extras.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER) == null)
		{
			return null;
		}
		return new Transaction(extras.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER),
				extras.getString(Constants.KEY_STRING_PRODUCT_IDENTIFIER),
				extras.getInt(Constants.KEY_INT_QUANTITY),
				extras.getString(Constants.KEY_STRING_RECEIPT),
				extras.getString(Constants.KEY_STRING_DATE),
				extras.getString(Constants.KEY_STRING_REFUND_DUE_DATE));
	}

	public void sendProductRequest(final ProductRequest request, final ProductRequestCallback callback)
	{
		Bundle data = new Bundle();
		data.putStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS, request.getProductIdentifiers());
		// The reply handler is bound to the main looper, so the callback runs on the main thread
		// whatever thread sent the request.
		sendRequest(Constants.MESSAGE_PRODUCT_REQUEST, request.getNonce(), data, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle reply = msg.getData();
				// Whether the error key is present decides the branch, whatever its value, so a
				// reply carrying code 0 is still an error.
				if (reply.containsKey(Constants.KEY_INT_ERROR_CODE))
				{
					callback.onError(request.getNonce(), reply.getInt(Constants.KEY_INT_ERROR_CODE));
				}
				else
				{
					// Products arrive as one Serializable array. moreProducts is false when that
					// key is missing.
					callback.onResult(request.getNonce(), (Product[])reply.getSerializable(Constants.KEY_SERIALIZABLE_PRODUCTS),
							reply.getStringArray(Constants.KEY_STRING_ARRAY_INVALID_IDENTIFIERS), reply.getBoolean(Constants.KEY_BOOLEAN_MORE));
				}
			}
		});
	}

	public void sendRestoreRequest(final RestoreRequest request, final RestoreRequestCallback callback)
	{
		sendRequest(Constants.MESSAGE_RESTORE_REQUEST, request.getNonce(), new Bundle(), new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle reply = msg.getData();
				if (reply.containsKey(Constants.KEY_INT_ERROR_CODE))
				{
					callback.onError(request.getNonce(), reply.getInt(Constants.KEY_INT_ERROR_CODE));
				}
				else
				{
					callback.onResult(request.getNonce(), (Transaction[])reply.getSerializable(Constants.KEY_SERIALIZABLE_TRANSACTIONS),
							reply.getBoolean(Constants.KEY_BOOLEAN_MORE));
				}
			}
		});
	}

	public void sendTransactionStateRequest(final TransactionStateRequest request, final TransactionStateRequestCallback callback)
	{
		Bundle data = new Bundle();
		data.putString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, request.getTransactionIdentifier());
		data.putString(Constants.KEY_STRING_RECEIPT, request.getReceipt());
		sendRequest(Constants.MESSAGE_TRANSACTION_STATE_REQUEST, request.getNonce(), data, new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle reply = msg.getData();
				if (reply.containsKey(Constants.KEY_INT_ERROR_CODE))
				{
					callback.onError(request.getNonce(), reply.getInt(Constants.KEY_INT_ERROR_CODE));
				}
				else
				{
					// A missing state key gives 0.
					callback.onResult(request.getNonce(), reply.getInt(Constants.KEY_INT_STATE));
				}
			}
		});
	}

	private void sendRequest(int what, String nonce, Bundle data, Handler replyHandler)
	{
		// Writes into the caller's Bundle, overwriting any nonce or package name keys already
		// there.
		data.putString(Constants.KEY_STRING_NONCE, nonce);
		data.putString(Constants.KEY_STRING_PACKAGE_NAME, mContext.getPackageName());
		Message message = Message.obtain(null, what);
		message.setData(data);
		// Each request gets its own reply Messenger, so replies never need matching by nonce.
		message.replyTo = new Messenger(replyHandler);
		if (mService == null)
		{
			mPendingMessages.add(message);
		}
		else
		{
			send(message);
		}
	}

	private void send(Message message)
	{
		try
		{
			// A failed send is only logged, and that request's callback is never called.
			mService.send(message);
		}
		catch (RemoteException e)
		{
			if (Constants.LOG_ERROR)
			{
				SDKLog.e(Constants.TAG, e.toString());
			}
		}
	}
}
