/*
 * Holds one store item as a reply describes it. It is Serializable so that StoreService can read a
 * Product[] from a reply Bundle, and every field is set once in the constructor.
 */
package net.renvifen.hamiapps.sdk.store;

import java.io.Serializable;

public class Product implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String mIdentifier;
	private final String mType;
	private final String mLocale;
	private final String mTitle;
	private final String mDescription;
	/**
	 * Kept as the text sent, such as "30" in Example; nothing here parses it.
	 */
	private final String mPrice;

	public Product(String identifier, String type, String locale, String title, String description, String price)
	{
		mIdentifier = identifier;
		mType = type;
		mLocale = locale;
		mTitle = title;
		mDescription = description;
		mPrice = price;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}

	public String getType()
	{
		return mType;
	}

	public String getLocale()
	{
		return mLocale;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
