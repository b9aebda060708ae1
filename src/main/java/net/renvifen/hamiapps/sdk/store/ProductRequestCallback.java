/*
 * Receives a product query's results or its error code, with the nonce.
 */
package net.renvifen.hamiapps.sdk.store;

public interface ProductRequestCallback
{
	public void onResult(String nonce, Product[] products, String[] invalidIdentifiers, boolean moreProducts);

	public void onError(String nonce, int error);
}
