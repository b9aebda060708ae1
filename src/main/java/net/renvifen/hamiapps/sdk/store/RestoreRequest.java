/*
 * Carries only the nonce that the restore callbacks echo back.
 */
package net.renvifen.hamiapps.sdk.store;

public class RestoreRequest
{
	private final String mNonce;

	public RestoreRequest(String nonce)
	{
		mNonce = nonce;
	}

	public String getNonce()
	{
		return mNonce;
	}
}
