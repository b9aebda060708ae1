/*
 * Thrown by checkAM when AM's versionCode is below Constants.VERSION.
 */
package net.renvifen.hamiapps.sdk.exception;

public class AMNeedUpdateException extends Exception
{
	private static final long serialVersionUID = 1L;
}
