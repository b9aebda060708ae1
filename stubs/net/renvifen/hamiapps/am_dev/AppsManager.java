/*
 * Stand-in for the Apps Manager app "AM" (a licence, billing and sign-in host, not rebuilt here).
 * It answers the store service's messages from a product catalogue that its caller fills, and
 * answers purchase requests: no transaction while unpaid; once its caller has set it paid, a new
 * transaction for that product and quantity, kept for restore and state queries. It holds no
 * licence and signs none.
 */
package net.renvifen.hamiapps.am_dev;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.renvifen.hamiapps.sdk.Constants;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.Transaction;

public class AppsManager extends Handler
{
	public static final int STATE_PAID = 0;
	public static final int STATE_FAILED = 1;

	private final Map<String, Product> mCatalogue = new LinkedHashMap<String, Product>();
	private final List<Transaction> mTransactions = new ArrayList<Transaction>();
	private boolean mPaid = false;
	private int mErrorCode = 0;

	public AppsManager()
	{
		super(Looper.getMainLooper());
	}

	public void addProduct(Product product)
	{
		mCatalogue.put(product.getIdentifier(), product);
	}

	public void setPaid(boolean paid)
	{
		mPaid = paid;
	}

	/**
	 * While not 0, every store request is answered with this error code.
	 */
	public void setErrorCode(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public IBinder getStoreBinder()
	{
		return new Messenger(this).getBinder();
	}

	/**
	 * The result data of the store activity for a purchase request.
	 */
	public Intent answerPurchase(Intent request)
	{
		Intent result = new Intent();
		if (!mPaid)
		{
			return result;
		}
		long now = System.currentTimeMillis();
		Transaction transaction = new Transaction("T" + (mTransactions.size() + 1),
				request.getStringExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER),
				request.getIntExtra(Constants.KEY_INT_QUANTITY, 0),
				UUID.randomUUID().toString(), Long.toString(now), Long.toString(now + 7L * 24 * 60 * 60 * 1000));
		mTransactions.add(transaction);
		result.putExtra(Constants.KEY_STRING_TRANSACTION_IDENTIFIER, transaction.getIdentifier());
		result.putExtra(Constants.KEY_STRING_PRODUCT_IDENTIFIER, transaction.getProductIdentifier());
		result.putExtra(Constants.KEY_INT_QUANTITY, transaction.getQuantity());
		result.putExtra(Constants.KEY_STRING_RECEIPT, transaction.getReceipt());
		result.putExtra(Constants.KEY_STRING_DATE, transaction.getDate());
		result.putExtra(Constants.KEY_STRING_REFUND_DUE_DATE, transaction.getRefundDueDate());
		return result;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Bundle request = msg.getData();
		Bundle reply = new Bundle();
		if (mErrorCode != 0)
		{
			reply.putInt(Constants.KEY_INT_ERROR_CODE, mErrorCode);
		}
		else if (msg.what == Constants.MESSAGE_PRODUCT_REQUEST)
		{
			List<Product> products = new ArrayList<Product>();
			List<String> invalidIdentifiers = new ArrayList<String>();
			for (String identifier : request.getStringArray(Constants.KEY_STRING_ARRAY_PRODUCT_IDETIFIERS))
			{
				if (mCatalogue.containsKey(identifier))
				{
					products.add(mCatalogue.get(identifier));
				}
				else
				{
					invalidIdentifiers.add(identifier);
				}
			}
			reply.putSerializable(Constants.KEY_SERIALIZABLE_PRODUCTS, products.toArray(new Product[products.size()]));
			reply.putStringArray(Constants.KEY_STRING_ARRAY_INVALID_IDENTIFIERS, invalidIdentifiers.toArray(new String[invalidIdentifiers.size()]));
		}
		else if (msg.what == Constants.MESSAGE_RESTORE_REQUEST)
		{
			reply.putSerializable(Constants.KEY_SERIALIZABLE_TRANSACTIONS, mTransactions.toArray(new Transaction[mTransactions.size()]));
		}
		else
		{
			int state = STATE_FAILED;
			for (Transaction transaction : mTransactions)
			{
				if (transaction.getIdentifier().equals(request.getString(Constants.KEY_STRING_TRANSACTION_IDENTIFIER))
						&& transaction.getReceipt().equals(request.getString(Constants.KEY_STRING_RECEIPT)))
				{
					state = STATE_PAID;
				}
			}
			reply.putInt(Constants.KEY_INT_STATE, state);
		}
		reply.putBoolean(Constants.KEY_BOOLEAN_MORE, false);
		Message answer = Message.obtain(null, msg.what);
		answer.setData(reply);
		try
		{
			msg.replyTo.send(answer);
		}
		catch (RemoteException e)
		{
		}
	}
}
