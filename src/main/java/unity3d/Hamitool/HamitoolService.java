/*
 * Bridges Unity scripts to the store SDK. Unity fetches the singleton through
 * getHamitoolServicInstance and calls its public methods, and each result is sent back by
 * UnitySendMessage to the HamiAppsManager object. Product, restore and transaction-state requests
 * share one lazily created StoreService, and each has a busy flag that drops new calls while one
 * is running; the matching callback clears the flag. Purchase, login and remote license check open
 * another activity with a request code, and the static onActivityResult uses that code to pick the
 * handler for the reply. Most methods do nothing unless _HamitoolServicActivity has been set
 * first.
 */
package unity3d.Hamitool;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import net.renvifen.hamiapps.sdk.LicenseService;
import net.renvifen.hamiapps.sdk.SDKService;
import net.renvifen.hamiapps.sdk.StoreService;
import net.renvifen.hamiapps.sdk.UserService;
import net.renvifen.hamiapps.sdk.exception.AMNeedUpdateException;
import net.renvifen.hamiapps.sdk.exception.AMNotFoundException;
import net.renvifen.hamiapps.sdk.exception.NoIMEIException;
import net.renvifen.hamiapps.sdk.store.Product;
import net.renvifen.hamiapps.sdk.store.ProductRequest;
import net.renvifen.hamiapps.sdk.store.ProductRequestCallback;
import net.renvifen.hamiapps.sdk.store.RestoreRequest;
import net.renvifen.hamiapps.sdk.store.RestoreRequestCallback;
import net.renvifen.hamiapps.sdk.store.Transaction;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequest;
import net.renvifen.hamiapps.sdk.store.TransactionStateRequestCallback;

public class HamitoolService {

	/**
	 * Set by HamitoolServicActivity.onCreate; every SDK call here uses it as the context, and
	 * intents are started from it.
	 */
	public static HamitoolServicActivity _HamitoolServicActivity = null;
	/**
	 * LoginREQUEST compares the returned result code against this value; 0 is reported to Unity as
	 * a successful login.
	 */
	private static final int RESULT_OK = 0;

	/**
	 * Set by the constructor, so the most recently constructed instance is the one Unity fetches
	 * and the one that receives activity results.
	 */
	private static HamitoolService HamitoolServicInstance = null;
	/**
	 * Created on demand while null by the three store request methods; the restore error callback
	 * and the transaction-state result callback destroy it and set it to null.
	 */
	private StoreService mStoreService;

	/**
	 * Request codes given to startActivityForResult; onActivityResult matches them to choose
	 * PurchaseREQUEST, LoginREQUEST or LicenseCheckREQUEST.
	 */
	private static int PURCHASE_REQUEST = 1,
			LOGIN_REQUEST = 2,
			REMOTE_LICENSE_CHECK_REQUEST = 3;

	/**
	 * Accumulators reset to empty when a product or restore request starts, then appended to
	 * across callback batches until the last batch arrives.
	 */
	private String reProductstr, retransactionstr ;

	
	
	/*	回傳數量的Callback，此沒有分開寫;因為回傳的結果還是利用String，在Unity解析
	 * 	當回傳複數筆時，多筆交易以"&"串接
	 * 
	 */
	RestoreRequestCallback mRestoreCallback = new RestoreRequestCallback() {
		@Override
		public void onResult(String nonce, Transaction[] transactions, boolean moreTransactions) {

			// Each transaction becomes
			// Identifier|ProductIdentifier|Quantity|Receipt|Date|RefundDueDate, and records are
			// joined with &. For example, two transactions give "a|p|1|r|d|f&b|q|2|s|e|g".
			if(transactions.length > 0)
			{
				for(int i = 0; i<transactions.length; i++)
				{
					if(retransactionstr != "")
						retransactionstr = retransactionstr + "&";

					retransactionstr = retransactionstr + transactions[i].getIdentifier() + "|" + transactions[i].getProductIdentifier() + "|"
									+ transactions[i].getQuantity() + "|";
					retransactionstr = retransactionstr + transactions[i].getReceipt() + "|" + transactions[i].getDate() + "|" + transactions[i].getRefundDueDate();
				}
			}
			else
			{
				// An empty batch sends "NO transactions" at once. If it is also the last batch,
				// the accumulated string is sent right after it as well.
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnRestoreProductDidComplete", "NO transactions");
			}
			
			
			// Only the final batch delivers the joined records and clears the busy flag, so Unity
			// gets every batch in a single message.
			if(!moreTransactions)
			{
				// Only the first transaction of the final batch has its state queried. That reply
				// arrives separately via OnGetTransactionStateDidComplete, and it is skipped if a
				// state query is already running.
				if(transactions.length > 0)
					/* 回傳以前購買過的資訊，此需要在Query交易的狀態*/
					QueryTransaction(transactions[0].getIdentifier(), transactions[0].getReceipt());

				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnRestoreProductDidComplete", retransactionstr);
				isRestoreProductfinish = true;
			}
		}

		@Override
		public void onError(String nonce, int error)
		{
			// Drops the shared store service; the next request creates a new one, and clears the
			// busy flag so that RestoreProduct is taken again.
			mStoreService.destroy();
			mStoreService = null;	
			isRestoreProductfinish = true;
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(error));		
		}
	};
	
	
	/*	回傳此購買後狀態，範例會有交易成功/失敗/處理中/退款
	 * 	
	 * 
	 */
	
	TransactionStateRequestCallback mTransactionStateCallback = new TransactionStateRequestCallback() {

		// A state reply destroys the shared StoreService, so the next store request builds a fresh
		// one.
		@Override
		public void onResult(String nonce, int state) {
			
			isQueryTransactionfinish = true;
			mStoreService.destroy();
			mStoreService = null;	
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnGetTransactionStateDidComplete", Integer.toString(state));
		}

		// Unlike the result path, an error keeps the StoreService and only clears the busy flag.
		@Override
		public void onError(String nonce, int error) {

			isQueryTransactionfinish = true;
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(error));
		}
		
	};
	
	/*	回傳多個產品資訊的Callback，
	 * 	
	 * 
	 */	
	ProductRequestCallback mProductCallback = new ProductRequestCallback() 
	{
		@Override
		public void onResult(String nonce, Product[] products,String[] invalidIdentifiers, boolean moreProducts) 
		{
			
			// Each product becomes Identifier|Type|Locale|Title|Description|Price, and records are
			// joined with &. An empty batch discards anything gathered from earlier batches.
			if(products.length > 0)
			{
				for(int i = 0; i<products.length; i++)
				{				
					if(reProductstr != "")
						reProductstr = reProductstr + "&";
					
					reProductstr = reProductstr + products[i].getIdentifier() + "|" + products[i].getType() + "|"
									+products[i].getLocale();
					
					reProductstr = reProductstr + "|" + products[i].getTitle()+"|" + products[i].getDescription() + "|"
									+products[i].getPrice();				
				}
			}
			else
				reProductstr = "";
			
			// Delivery and clearing of the busy flag wait until moreProducts is false.
			if(!moreProducts)
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnGetproductsDidComplete", reProductstr);
				isgetProductfinish = true;
			}
		}

		@Override
		public void onError(String nonce, int error) {

			// Partial results collected so far are not sent; clearing the flag lets the next
			// QueryProduct run.
			isgetProductfinish = true;
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(error));
		}		
	};

	/**
	 * Busy flags that are true when idle. Each request method runs only while its flag is true and
	 * sets it to false before sending, and its callback sets it back.
	 */
	private Boolean isgetProductfinish = true,
					isRestoreProductfinish = true,
					isQueryTransactionfinish = true;

	
	
	// 建構式
	HamitoolService() {
		
			// HamitoolServicActivity.onCreate calls this each time it runs, replacing any earlier
			// instance along with its flags and StoreService reference.
			HamitoolServicInstance = this;
		
	}
	
	/*	用來檢查是否有License的可用
	 * 	若有License的話，送出"YESLicense"，反之送出"NOLicense"
	 */
	public void CheckLicense()
	{		
		// Uses a temporary LicenseService to check the license stored on the device, and destroys
		// it after reporting the answer. Nothing is sent if the activity is unset.
		try 
		{
			if(_HamitoolServicActivity != null)
			{
				LicenseService licenseService = new LicenseService(_HamitoolServicActivity);				
				boolean result = licenseService.hasLocalLicense();
				if(!result)
					/* 沒有License，跳回"NOLicense"*/
					UnityPlayer.UnitySendMessage("HamiAppsManager","OnGetLicensStateDidComplete","NOLicense");
				else
					/* 有License，跳回"YESLicense"*/
					UnityPlayer.UnitySendMessage("HamiAppsManager","OnGetLicensStateDidComplete","YESLicense");
				
				licenseService.destroy();
			}
		}
		catch (AMNotFoundException e) 
		{
			// SDK failures map to error codes 2, 3 and 4, which are sent through
			// OnErrorcodeDidComplete.
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(2));
		} 
		catch (AMNeedUpdateException e) 
		{
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(3));
		}
		catch (NoIMEIException e) 
		{
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(4));
		}
	}
	
	/*	取得遠端License檢查的Intent，並啟動該Activity
 	 */
	public void LicenseCheckIntent()
	{
		if(_HamitoolServicActivity != null)
		{
			// The outcome comes back through onActivityResult under REMOTE_LICENSE_CHECK_REQUEST
			// and is handled by LicenseCheckREQUEST.
			Intent intent = LicenseService.getRemoteLicenseCheckIntent(_HamitoolServicActivity); 
			_HamitoolServicActivity.startActivityForResult(intent, REMOTE_LICENSE_CHECK_REQUEST);	
		}		
	}
	
	/* 	QueryProduct的Function
	 * 	Unity 查詢Hami產品相關的資訊，結果經由OnGetproductsDidComplete回傳
	 * 	Input : 
	 * 			QueryProductstr : 此字串為客戶自行定義，請看以下範例舉例
	 * 	ProductIdentifier1&&ProductIdentifier2&&ProductIdentifier3
	 */
	public void QueryProduct(final String QueryProductstr)
	{
		// Splits on the two-character separator "&&". For example, "A&&B" gives A and B, while
		// "A&B" stays one identifier.
		final String[] QueryProductstrs = QueryProductstr.split("&&");
		
		// A call made before the activity is set, or while a product query is still running, is
		// dropped with no message to Unity.
		if(_HamitoolServicActivity != null && isgetProductfinish)
		{
			if(mStoreService == null)
			{
				mStoreService = new StoreService(_HamitoolServicActivity);
			}			
			// Cleared before sending so that this query's output never carries products from the
			// previous one.
			reProductstr="";
			isgetProductfinish = false;
			final ProductRequest request = new ProductRequest("request1", QueryProductstrs);
			mStoreService.sendProductRequest(request, mProductCallback);
		}
		
	}
	/* 	購買的Function
	 * 	Unity 請求Hami購買產品的Intent，並啟動該Activity
	 * 	
	 * 	Input : 
	 * 			Productstr : 購買產品編號
	 * 			ProductNum ： 產品購買數量
	 */
	public void GetPurchaseIntent(String Productstr,int ProductNum)
	{		
		if(_HamitoolServicActivity != null)
		{
			Intent intent = null;
			try 
			{
				// Both exceptions report the same codes as CheckLicense (2 and 3), and intent
				// stays null, so no activity starts.
				intent = StoreService.getPurchaseIntent(_HamitoolServicActivity, Productstr, ProductNum);
			} 
			catch (AMNotFoundException e) 
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(2));
				e.printStackTrace();
			}
			catch (AMNeedUpdateException e) 
			{	
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(3));
				e.printStackTrace();
			} 	

			// The outcome returns under PURCHASE_REQUEST and is parsed by PurchaseREQUEST.
			if(intent != null)
				StartActivityForResult(intent, PURCHASE_REQUEST);
		}		
	}
	
	/*  復原產品的Function
	 * 	Unity 請求Hami復原以前購買過的產品
	 */	
	public void RestoreProduct()
	{
		// A restore call made while one is pending is ignored; the restore callback clears the
		// flag on its final batch or on error.
		if(_HamitoolServicActivity != null && isRestoreProductfinish)
		{
			if(mStoreService == null)
			{
				mStoreService = new StoreService(_HamitoolServicActivity);
			}	
			retransactionstr="";
			isRestoreProductfinish = false;
			final RestoreRequest request = new RestoreRequest("RestoreRequest");
			mStoreService.sendRestoreRequest(request , mRestoreCallback);
		}
	}
	
	/*  查詢交易的Function
	 * 	Unity call Hami端查詢交易購買的結果
	 */	
	public void QueryTransaction(String Identifier, String Receipt)
	{
		// Also called by the restore callback with the first restored transaction, so a Unity call
		// made then may be dropped as busy.
		if(_HamitoolServicActivity != null && isQueryTransactionfinish)
		{
			if(mStoreService == null)
			{
				mStoreService = new StoreService(_HamitoolServicActivity);
			}	
			isQueryTransactionfinish = false;
			TransactionStateRequest request = new TransactionStateRequest("request1", Identifier, Receipt);
			mStoreService.sendTransactionStateRequest(request, mTransactionStateCallback);
		}
	}
	
	/*  Hami Login Intent
	 *	需要透過此函數呼叫出Hami Intent 
	 */	
	public void StartRemoteLicenseCheckActivity()
	{
		if(_HamitoolServicActivity != null)
		{
			Intent intent = null;
			try 
			{
				// Opens the SDK login flow; its result returns under LOGIN_REQUEST to
				// LoginREQUEST, which reports based on resultCode only.
				intent = UserService.getLoginIntent(_HamitoolServicActivity);
			} 
			catch (AMNotFoundException e) 
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(2));
				e.printStackTrace();
			} 
			catch (AMNeedUpdateException e)
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorcodeDidComplete", Integer.toString(3));
				e.printStackTrace();
			}
			
			if(intent != null)
				StartActivityForResult(intent, LOGIN_REQUEST);
		}
		
	}

	/* 取得Hami更新AM的Intent，直接啟動該Activity
	 */
	public void GetUpdateAMIntent()
	{
		if(_HamitoolServicActivity != null)
		{	
			// Started with startActivity rather than for a result, so nothing comes back to this
			// class.
			Intent intent = SDKService.getUpdateAMIntent(_HamitoolServicActivity);
			_HamitoolServicActivity.startActivity(intent);
		}
	}
	
	/*	getPurchaseIntent()購買產品傳回來的結果
	 * 	產品購買完成後，對其結果做解析
	 * 	Input : 
	 * 			resultCode : 傳回來的resultCode
	 * 			data
	 * 	回傳字串格式如下	:
	 * 	<Identifier>|<Product Identifier>|<Quantity>|<Receipt>|<Date>|<Refund Due Date>
	 */	
	private void PurchaseREQUEST(int resultCode,Intent data)
	{
		Transaction transaction = null;
		
		// Without data, or when the SDK extracts no transaction, Unity gets "NO Purchase";
		// resultCode itself is never consulted.
		if(data != null)
			transaction = StoreService.getTransactionInfo(_HamitoolServicActivity, data.getExtras());
		
		if(transaction == null)
		{			
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnPurchaseDidComplete", "NO Purchase");
		}
		else
		{
			String Purchasestr = transaction.getIdentifier() + "|" + transaction.getProductIdentifier()+ "|" 
							+ transaction.getQuantity() + "|"  + transaction.getReceipt() + "|";
			Purchasestr = Purchasestr + transaction.getDate() + "|" +transaction.getRefundDueDate();
				
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnPurchaseDidComplete", Purchasestr);
		}		
	}
	
	
	/*   getLoginIntent() Login傳回來的結果
	 * 	
	 * 	Input : 
	 * 			resultCode : 傳回來resultCode 以此判斷結果
	 * 			
	 * 	resultCode : 為0表示為login成功，非0為login失敗
	 */
	private void LoginREQUEST(int resultCode,Intent data)
	{
		if(resultCode == RESULT_OK)
		{
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnLoginDidComplete", "YesLogin");
		}
		else
		{
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnLoginDidComplete", "NOLogin");
		}			
	}
	
	/*   Remote License Check Intent() Remote Check傳回來的結果
	 * 	
	 * 	Input : 
	 * 			data : 以其中的資料判斷是否有有效的License
	 */
	private void LicenseCheckREQUEST(int resultCode,Intent data)
	{	
		// Reported through OnErrorDidComplete, not the license message, so Unity must listen on
		// both.
		if(_HamitoolServicActivity == null)
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorDidComplete", "NO _HamitoolServicActivity");
		else 
		{	
			// A missing data intent counts as a failed check and yields "LicenseFail".
			if(data != null && LicenseService.hasValidLicense(_HamitoolServicActivity, data.getExtras()))
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnGetLicensDidComplete", "LicenseOK");
			}
			else
			{
				UnityPlayer.UnitySendMessage("HamiAppsManager", "OnGetLicensDidComplete", "LicenseFail");
			}			
		}	
	}
	
	
	/*	使用startActivityForResult去觸發Hami相關的Activity
	 * 	
	 * 	Input : intent ： 欲設定的Activity
	 *			reqCode ：判斷是哪一種的
	 */
	private void StartActivityForResult(final Intent intent,final int reqCode)
	{
		// Shared by the purchase and login flows; if the activity is gone, Unity gets an error
		// message instead of an exception.
		if(_HamitoolServicActivity != null)
			_HamitoolServicActivity.startActivityForResult(intent, reqCode);
		else
			UnityPlayer.UnitySendMessage("HamiAppsManager", "OnErrorDidComplete", "NO _HamitoolServicActivity");
	}
	
	/* 此僅供Unity Call 此物件的Instance
	 * 
	 */	
	public static HamitoolService getHamitoolServicInstance()
	{
		// Null until HamitoolServicActivity.onCreate has created the service.
		return HamitoolServicInstance;
	}

	public static String GetAMDownloadURL()
	{
		// Without an activity this returns an empty string and does not call the SDK.
		if(_HamitoolServicActivity == null)
			return "";
		
		
		return SDKService.getAMDownloadURL(_HamitoolServicActivity);
	}
	
	
	public static void GetAMDownloadIntent()
	{	
		if(_HamitoolServicActivity != null)
		{
			// Opens the download URL from the SDK in an app that handles ACTION_VIEW with the
			// BROWSABLE category.
			String url = SDKService.getAMDownloadURL(_HamitoolServicActivity);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			_HamitoolServicActivity.startActivity(intent);
		}
	}
	
	public static void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		// Results that arrive before the service exists, or that carry any other request code, are
		// ignored.
		if(HamitoolServicInstance != null)
		{
			if(reqCode ==  PURCHASE_REQUEST)
			{
				HamitoolServicInstance.PurchaseREQUEST(resultCode, data);
			}
			else if(reqCode == LOGIN_REQUEST)
			{
				HamitoolServicInstance.LoginREQUEST(resultCode, data);
			}
			else if(reqCode == REMOTE_LICENSE_CHECK_REQUEST)
			{
				HamitoolServicInstance.LicenseCheckREQUEST(resultCode, data);
			}
		}	
	}
}
