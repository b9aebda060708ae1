/*
 * Holds the SDK's shared constants: component and action names derived from one package prefix,
 * key strings, message codes, log switches, and a DSA public key built once when the class loads.
 * Every name under AM_PACKAGE_NAME is computed from TYPE, while the keys and message codes are
 * fixed literals. The static block parses X509_ENCODED_KEY_SPEC into PUBLIC_KEY. If that fails,
 * PUBLIC_KEY stays null and the error is logged, so readers of PUBLIC_KEY must allow null.
 */
package net.renvifen.hamiapps.sdk;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class Constants
{
	/**
	 * getSimpleName gives "Constants", the log tag the static block uses.
	 */
	public static final String TAG = Constants.class.getSimpleName();

	public static final String TYPE = "DEV";
	public static final int VERSION = 5;

	/**
	 * With TYPE "DEV" this is "net.renvifen.hamiapps.am_dev". Every component and action name below
	 * builds on it, for example ACTION_LOGIN is "net.renvifen.hamiapps.am_dev.action.LOGIN", so
	 * changing TYPE renames all of them together.
	 */
	public static final String AM_PACKAGE_NAME = "net.renvifen.hamiapps.am_" + Constants.TYPE.toLowerCase();
	public static final String AM_LICENSE_ACTIVITY = AM_PACKAGE_NAME + ".license.LicenseActivity";
	public static final String AM_UPDATE_AM_ACTIVITY = AM_PACKAGE_NAME + ".update.UpdateAMActivity";
	public static final String AM_STORE_ACTIVITY = AM_PACKAGE_NAME + ".store.StoreActivity";
	public static final String AM_STORE_SERVICE = AM_PACKAGE_NAME + ".store.StoreService";
	public static final String AM_LOGIN_ACTIVITY = AM_PACKAGE_NAME + ".user.LoginActivity";
	public static final String AM_USAGE_RECEIVER = AM_PACKAGE_NAME + ".usage.UsageReceiver";

	/**
	 * Action strings take the form prefix plus ".action." plus a verb, so they differ between
	 * builds with different TYPE values.
	 */
	public static final String ACTION_CHECK_LICENSE = AM_PACKAGE_NAME + ".action.CHECK_LICENSE";
	public static final String ACTION_UPDATE_AM = AM_PACKAGE_NAME + ".action.UPDATE_AM";
	public static final String ACTION_APP_LAUNCH = AM_PACKAGE_NAME + ".action.APP_LAUNCH";
	public static final String ACTION_LOGIN = AM_PACKAGE_NAME + ".action.LOGIN";
	public static final String ACTION_IN_APP_PURCHASE = AM_PACKAGE_NAME + ".action.IN_APP_PURCHASE";

	/**
	 * Most key strings equal the constant's name with KEY_ and its type word removed, e.g.
	 * KEY_INT_SDK_VERSION is "SDK_VERSION"; the type word is not part of the key, so two keys
	 * differing only in it would collide.
	 */
	public static final String KEY_STRING_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String KEY_INT_SDK_VERSION = "SDK_VERSION";
	public static final String KEY_INT_LICENSE_TYPE = "LICENSE_TYPE";
	public static final String KEY_STRING_LICENSE_DATA = "LICENSE_DATA";
	public static final String KEY_STRING_LICENSE_SIGNATURE = "LICENSE_SIGNATURE";
	public static final String KEY_STRING_IMEI = "IMEI";
	public static final String KEY_STRING_PRODUCT_IDENTIFIER = "PRODUCT_IDENTIFIER";
	public static final String KEY_INT_QUANTITY = "QUANTITY";
	public static final String KEY_INT_VERSION_CODE = "VERSION_CODE";
	public static final String KEY_STRING_ARRAY_PRODUCT_IDETIFIERS = "PRODUCT_IDENTIFIERS";
	public static final String KEY_STRING_TRANSACTION_IDENTIFIER = "TRANSACTION_IDENTIFIER";
	public static final String KEY_STRING_RECEIPT = "RECEIPT";
	public static final String KEY_STRING_DATE = "DATE";
	public static final String KEY_STRING_REFUND_DUE_DATE = "REFUND_DUE_DATE";
	public static final String KEY_STRING_NONCE = "NONCE";
	public static final String KEY_INT_ERROR_CODE = "ERROR_CODE";
	public static final String KEY_SERIALIZABLE_PRODUCTS = "PRODUCTS";
	public static final String KEY_STRING_ARRAY_INVALID_IDENTIFIERS = "INVALID_IDENTIFIERS";
	public static final String KEY_SERIALIZABLE_TRANSACTIONS = "TRANSACTIONS";
	public static final String KEY_BOOLEAN_MORE = "MORE";
	public static final String KEY_INT_STATE = "STATE";

	/**
	 * The message codes 1 to 3 are distinct ints, so a new code needs a value not already used
	 * here.
	 */
	public static final int MESSAGE_PRODUCT_REQUEST = 1;
	public static final int MESSAGE_RESTORE_REQUEST = 2;
	public static final int MESSAGE_TRANSACTION_STATE_REQUEST = 3;

	/**
	 * Hex text of the encoded key, parsed only by the static block below.
	 */
	private static final String X509_ENCODED_KEY_SPEC = "308201b63082012b06072a8648ce3804013082011e02818100e1558a034e4387f80f22c79d5b84cfcf615f6084818d7467f2c77dd85faf7adcb92ae80ad2c49afe1e7e2259afda4d88cdfa1d87a3ea3494e3a04281fe116f7ca31543fbaa1dbc3605895ce8694a280bf32e9644e6f74fa5b0f4765dea2df68a8040820ad2c421cb5bd0589588163079dccb0e26c800e693ad281a99d62ec7c3021500f4941d232abbad7e15fe991d9e9a88bab95d16b702818057ee4616d5c2bad86dc5682213077542a3ab54b3ecad330e247065ebb274ef4f243f1004b34ea6ec88f31bad29b66ec3620b80833a783a03932be015aa54bc2eb15d16e6b9fd853bfea0dbfd503aa3fec4774e60e74f07a7f5173f88c691d62f2c8e1c3b5e63a6ada46aeba2c716daa9f7bf6b6c1fde52a0f3925b21d696ca44038184000281804745ec0a0c1e79ea1f34a9e723cd08886477183d97bc3f182924ef9670489f4647e93b7d46adcbebb99d9c56e06df4f087b4064f9d40da5479015cf6b5d9acfc1d5b717183009303f792a3b19de2349413107e09e0d91eb2930cfe8be94ed2b712be4098dc63ff7c163430f67f13c238c37e15c30919a85ae9eb72dd38f4418c";

	/**
	 * Public hex text that this class keeps as a string and never parses.
	 */
	public static final String SIGNATURE = "308205a830820390a00302010202044b95f6e2300d06092a864886f70d0101050500308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e204873753020170d3130303330393037323130365a180f32303932303432373037323130365a308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e2048737530820222300d06092a864886f70d01010105000382020f003082020a0282020100bbd0aea9dbb2c813bca3770a8279c03c7128ebff1636d84dfa74fa689c8af35e08cbe8b74919b6728a70102de3f8a270068a23d34d6b800a5abbf76a4e4c35092f6c161c8f9389061f6ca6ee9b009c7f7d3d7f6935808e3dc4c9f5cbf4d315a557729f28a789e14d6b33e4a86d7f7c691ba323d0b7d2526fa7545bfa65ec5063bfd362cb21f83998ca318d38957cff42ff1f1a4a3fb10089fec75de26f31c3f5323c064f279869966dbeb3e81fff01d30ee6ee58a5685bf6c10789f766d95ce5fe6cea72ab173c31ff57170039d6bdee485688d259c2cf6079943ed35e57e2301527965503245af465f2f2f3885c5842d20b46619d80c802a1c64a85a1726273e422bee593a58302ed606ea0fdb82d60840241595e0215306dbd37dee2a875b13fd4d8a7d9cd969896e6d85a045da64d9684bc4363a81317a2c38fe00216f11d758b0ac7c3dbf37d08ad0ba933e5471b1818c6fbc2740570b63d32c47e5702942bf8eddafe4ca3bc2256762aa4af9bd89e8293c519fc6ddec054e05121f2aab7eb03e1bfe60e4e7e25d2d9406dfe5505eb918b257cc4efeed74a8be6b00f37fb0a1e58bbd64866be85614a5b602871c02e61f8c10bfe8b05b8274b102e94f7ffdb7558966666fe727eaecf0d1ae4995d911e0c9f5ec62dcbd8b93ab7966a60917580cb18e9a24d50e64ce5e2e4c7f708d7e2a7c065a4e0515dd9e60c2043fcb70203010001300d06092a864886f70d010105050003820201009ef9a3f9a1fe45225075c08e4f1b237657f900b7a9a17daa91174935bcd1fe4230441a5731d484196e9a778e7e1f3a0561d648bf73c1ae009ed1e025ecca0d2f5c1cfbeaf08c35341f65d6e33e69d376bcb5c3bf0e5bd6ebaec9cb150eec72e67d118ab7612d43fbfd87df085b7773883efe55fbf659d39f3fe7c08f6af4a9aac9a93e43fdbcc021cb43f8d8716ced48ae8212ec53f96a064c0c5ea7b4ec7d38e9f4044bfec7f482814d5779afb93346ef009f66b1a14f7b6d1871b3943cea86fe1c20ececd48289063f75ea04e552fe5d479a945d616f54499f968a07c2c9df6a0e5783a462306b1a5a032689a44d1e9a0175bf74e7062fb941e19e4be9e283cbea1d4ea8746ae9b4901b9a6858b94f0272e74883165532ca7f35d1bfbec5ea49cc18235187bc0299932a007bba80b592e9a5fb36f3416a13f5be92ca76385ae7f97e5822aa4628e14e4fb5c9586d7437998269d6f0450d453d913b20ae09547f1467543cf582a4038294392651b83a74af1e284795c36aaa0d3187ee6250fdef53dd9a0b3e1cf5330d506eb95c63eda79f3ef8c4795eb4a0d89aba1f70322d62bb4ae8a98feb81dcfe86db826210eb0b941c50cbb7e3ba76c42cd79020fbf3ae1f03fabfef56f79e987a21b6daf1fc852dde1e8fb5dc43932b1554d0ee31c72b728974e026e5f06854b1a4b83472dc00fa3264307c44ba1d0e01e6fa92c5a8";

	/**
	 * Static members initialize in text order: this block runs before the PUBLIC_KEY declaration,
	 * which has no initializer and so keeps the value assigned here.
	 */
	static
	{
		KeyFactory keyFactory = null;
		PUBLIC_KEY = null;
		try
		{
			// decode the hex-encoded X.509 DSA public key
			keyFactory = KeyFactory.getInstance("DSA");
			// A key that does not parse makes generatePublic throw, landing in the catch with
			// PUBLIC_KEY still null.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(MiscUtility.hexStringToByteArray(X509_ENCODED_KEY_SPEC));
			PUBLIC_KEY = keyFactory.generatePublic(publicKeySpec);
		}
		catch (Exception e)
		{
			// LOG_ERROR is a compile-time constant, so it can be read here before its declaration;
			// because it is true, the error is always logged.
			if (Constants.LOG_ERROR)
			{
				SDKLog.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Public and not final, so other code can replace the key at run time.
	 */
	public static PublicKey PUBLIC_KEY;

	/**
	 * The switches chain, VERBOSE into DEBUG into INFO into WARN, so setting LOG_VERBOSE true
	 * turns on all four, while LOG_ERROR stands alone.
	 */
	public static final boolean LOG_VERBOSE = false;
	public static final boolean LOG_DEBUG = LOG_VERBOSE;
	public static final boolean LOG_INFO = LOG_DEBUG;
	public static final boolean LOG_WARN = LOG_INFO;
	/**
	 * As compile-time constants these are copied into the classes that read them, so a change
	 * takes effect there only after those classes are recompiled.
	 */
	public static final boolean LOG_ERROR = true;
}
