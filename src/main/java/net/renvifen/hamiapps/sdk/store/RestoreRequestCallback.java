/*
 * Receives restored transactions or an error code, tagged with the nonce.
 */
package net.renvifen.hamiapps.sdk.store;

public interface RestoreRequestCallback
{
	public void onResult(String nonce, Transaction[] transactions, boolean moreTransactions);

	public void onError(String nonce, int error);
}
