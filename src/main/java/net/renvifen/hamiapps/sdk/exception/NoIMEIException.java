/*
 * Thrown by the LicenseService constructor when TelephonyManager reports no device ID.
 */
package net.renvifen.hamiapps.sdk.exception;

public class NoIMEIException extends Exception
{
	private static final long serialVersionUID = 1L;
}
