/*
 * Receives a transaction's state or an error code, with the nonce.
 */
package net.renvifen.hamiapps.sdk.store;

public interface TransactionStateRequestCallback
{
	public void onResult(String nonce, int state);

	public void onError(String nonce, int error);
}
