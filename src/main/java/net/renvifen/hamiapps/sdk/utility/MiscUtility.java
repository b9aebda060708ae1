/*
 * Converts hex signature text for LicenseService's verifier.
 */
package net.renvifen.hamiapps.sdk.utility;

public class MiscUtility
{
	/**
	 * Turns hex text, two digits a byte, into its bytes: "0aff" gives {0x0a, (byte)0xff}.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			// The high digit is shifted four bits and the low digit added; with an odd length, the
			// last digit is never read.
			data[i] = (byte)((Character.digit(s.charAt(i * 2), 16) << 4) + Character.digit(s.charAt(i * 2 + 1), 16));
		}
		return data;
	}
}
