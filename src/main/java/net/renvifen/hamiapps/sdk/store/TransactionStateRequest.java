/*
 * Names the transaction and receipt whose state is asked for. sendTransactionStateRequest copies
 * both into the request Bundle, and the nonce comes back with the state.
 */
package net.renvifen.hamiapps.sdk.store;

public class TransactionStateRequest
{
	private final String mNonce;
	private final String mTransactionIdentifier;
	private final String mReceipt;

	public TransactionStateRequest(String nonce, String transactionIdentifier, String receipt)
	{
		mNonce = nonce;
		mTransactionIdentifier = transactionIdentifier;
		mReceipt = receipt;
	}

	public String getNonce()
	{
		return mNonce;
	}

	public String getTransactionIdentifier()
	{
		return mTransactionIdentifier;
	}

	public String getReceipt()
	{
		return mReceipt;
	}
}
