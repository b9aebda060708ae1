/*
 * Thrown by checkAM when AM is missing or its signature differs.
 */
package net.renvifen.hamiapps.sdk.exception;

public class AMNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
}
