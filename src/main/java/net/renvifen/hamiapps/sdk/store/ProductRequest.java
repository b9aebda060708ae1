/*
 * Pairs a caller-chosen nonce with the product identifiers to query; that nonce comes back in
 * every callback for the request.
 */
package net.renvifen.hamiapps.sdk.store;

public class ProductRequest
{
	private final String mNonce;
	private final String[] mProductIdentifiers;

	public ProductRequest(String nonce, String[] productIdentifiers)
	{
		mNonce = nonce;
		mProductIdentifiers = productIdentifiers;
	}

	public String getNonce()
	{
		return mNonce;
	}

	public String[] getProductIdentifiers()
	{
		return mProductIdentifiers;
	}
}
