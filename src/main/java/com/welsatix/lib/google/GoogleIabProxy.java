/*
 * Wraps an in-app billing helper for one activity. The constructor starts setup and reports the
 * outcome; Pay launches a purchase flow; Consume queues an order id and queries the inventory. The
 * inventory query consumes queued "inapp" purchases and reports every other owned purchase through
 * IABResultHandler. Shared state is the consume queue, a retry budget that Consume refills and
 * failed consumptions spend, and a progress dialog shown around async calls. The host must forward
 * activity results to HandleActivityResult, and Destroy nulls the helper so that later listeners
 * return early.
 */
package com.welsatix.lib.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.iab.utils.IabHelper;
import com.android.iab.utils.IabHelper.IabAsyncInProgressException;
import com.android.iab.utils.IabResult;
import com.android.iab.utils.Inventory;
import com.android.iab.utils.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GoogleIabProxy {
	// The helper object
	private IabHelper mHelper;
	private String base64EncodedPublicKey = "";

	private IABResultHandler mResultHandler;
	
	// (arbitrary) request code for the purchase flow
	public static final int RC_REQUEST = 10001;
	
	/**
	 * With MAX_RETRY 3, a failed consume triggers re-queries at 3→2 and 2→1, and gives up at 1→0.
	 * That makes two retries after the first attempt.
	 */
	private int m_consumeRetry=0;
	private static final int MAX_RETRY=3;
	private static String SKU_consume="";
	private static String SKU_noconsume="";
	
	//消耗订单ID列表
	private List<String> m_consumeOrderList;
	//购买流程是否进行中
	private boolean m_isPurchaseLaunched;
	private boolean m_isInited;
	
	private static final String TAG = "IAB";

	private Activity m_activity;
	private ProgressDialog progressDialog;

	//Google返回的结果监听器
	public interface IABResultHandler{
		void IABResult_SetupHandler(boolean isSetupSuccess);

		void IABResult_PurchaseHandler(boolean success,String orderString,String signature);

		void IABResult_QueryInventoryHandler(boolean success);

        /**
         * Called after a successful consumption, and also for purchases whose type is not "inapp";
         * those are passed through without being consumed.
         */
        void IABResult_ConsumeAsync(boolean success, String originJson,String signature);

        /**
         * Called when the retry budget runs out; the shown code passes an empty string.
         */
        void IABResult_ConsumeFailed(String error);
	}


	public GoogleIabProxy(Activity _activity, String skey, IABResultHandler result){
		if (m_isInited) return;
		this.m_isInited=true;
		this.m_activity = _activity;
		this.m_isPurchaseLaunched = false;
		this.m_consumeOrderList=new ArrayList<String>();
		this.mResultHandler=result;
		// The helper gets the application context, while the activity is kept for UI-thread
		// posting and for the progress dialog.
		this.mHelper=new IabHelper(_activity.getApplicationContext(), skey);
		mHelper.enableDebugLogging(true);
		//Initialize
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				log("IAB Setup Finished!");
				if (!result.isSuccess()){
					log("IAB Setup failed:" + result);
					mResultHandler.IABResult_SetupHandler(false);
					return;
				}
				// A setup failure is reported even after Destroy. Success is reported only while
				// the helper is still alive.
				if (mHelper == null) return;
				log("IAP Setup Success !");
				mResultHandler.IABResult_SetupHandler(true);
			}
		});
	}

	//刷新产品列表
	private void queryInventory(){
		showProgress();
		try {
			// The dialog is hidden by the inventory listener. If another async operation is
			// running, the query is not started.
			mHelper.queryInventoryAsync(mGotInventoryFinishedListener);
		} catch (IabAsyncInProgressException e) {
			e.printStackTrace();
			logex(e);
		}
	}
	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			hideProgress();
			log("Query inventory finished!");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			if (result.isFailure()) {
				loge("Query inventory failed:" + result);
				return;
			}

			log("Query inventory successful!");
			List<Purchase> allPurchasePub=inventory.getAllPurchasePub();
			StringBuilder sb=new StringBuilder();
			for (Purchase p:allPurchasePub){
				if (p.getItemType().equals("inapp")) {
					sb.append("left gas:");
					sb.append(p.getPackageName());
					sb.append(" order id:");
					sb.append(p.getOrderId());
					boolean isGas=false;
                    //inventory中未消耗的gas，如果在消耗队列里，则发起消耗
					for (int j=0;j<m_consumeOrderList.size();j++){
						String c_orderId=m_consumeOrderList.get(j);
						// The break means each queued id starts at most one consume per query. The
						// id leaves the queue only on a successful consume, so a later query can
						// try it again.
						if (p.getOrderId().equals(c_orderId)){
							showProgress();
							try {
								mHelper.consumeAsync(p, mConsumeFinishedListener);
							} catch (IabAsyncInProgressException e) {
								e.printStackTrace();
								logex(e);
							}
							isGas=true;
							break;
						}
					}
                    //如果未消耗，也不是消耗队列里的gas，进行provision
					if (!isGas) {
						mResultHandler.IABResult_PurchaseHandler(true, p.getOriginalJson(), p.getSignature());
					}
				} else {
					sb.append("left sub:");
					sb.append(p.getPackageName());
					sb.append(" order id:");
					sb.append(p.getOrderId());
					mResultHandler.IABResult_ConsumeAsync(true,p.getOriginalJson(),p.getSignature());
				}
			}
			log("inventory:"+sb.toString());

		}
	};


	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			m_isPurchaseLaunched = false;
			log("Purchase finished:" + result + ", purchase:" + purchase);

			if (result.isFailure()) {
				loge("Purchase failed:" + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				loge("Purchasing.Authenticity verification failed!");
				return;
			}

			log("Purchase successful!");

			// A purchased inapp item is not consumed here. Consumption happens only after a later
			// Consume call with its order id queues it and runs the inventory query.
			if (purchase.getItemType().equals("inapp")){
				log("Purchase is gas. try gas consumption!");
				mResultHandler.IABResult_PurchaseHandler(true,purchase.getOriginalJson(), purchase.getSignature());
			}else{
				log("Purchase is premium upgrade!");
				mResultHandler.IABResult_ConsumeAsync(true,purchase.getOriginalJson(),purchase.getSignature());
			}
        }
    };

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener=new IabHelper.OnConsumeFinishedListener(){
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			m_isPurchaseLaunched = false;
            hideProgress();
			log("ConsumptionFinished. Purchase:" + purchase + ", result:" + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// On failure the order id stays queued, so the re-query from consumeRetry finds the
			// same purchase again.
			if (!result.isSuccess()){
				loge("error consuming:"+result);
				consumeRetry();
			}
			else {
                for (int i = 0; i < m_consumeOrderList.size(); i++) {
                    String c_orderId = m_consumeOrderList.get(i);
                    // Only the first matching entry is removed; if an id was queued twice, one
                    // copy remains.
                    if ((purchase.getOrderId().equals(c_orderId))) {
                        m_consumeOrderList.remove(i);
                    	break;
                    }
				}
				log("Consumption Successful.Provisioning.");
				String orderJson=purchase.getOriginalJson();
				log(orderJson);
                // result.isSuccess() is always true in this branch.
                mResultHandler.IABResult_ConsumeAsync(result.isSuccess(), orderJson, purchase.getSignature());
            }
		}
	};
	
	public void ResetConsumeList(){
		// Forgets every queued order id, so the next inventory query reports those purchases
		// through IABResult_PurchaseHandler instead of consuming them.
		m_consumeOrderList=new ArrayList<String>();
	}
	
	public boolean Pay(String commodityid, Activity _a,String extra){
		log("Startpay pid:"+commodityid+" payload:"+extra);
		try {
			// extra is sent as the developer payload. The outcome reaches
			// mPurchaseFinishedListener only after HandleActivityResult forwards a result with
			// request code RC_REQUEST. Returns false when the flow could not start, including when
			// another async operation is in progress.
			mHelper.launchPurchaseFlow(_a, commodityid, RC_REQUEST, mPurchaseFinishedListener,extra);
			return true;
		} catch (IabAsyncInProgressException e1) {
			e1.printStackTrace();
			logex(e1);
		}
		catch (Exception e2) {
			e2.printStackTrace();
			logex(e2);
		}
		return false;
	}
	
	public void Consume(String orderId,Activity _a){
		if (orderId == null || "".equals(orderId)) {
			//没有ID需要刷新一下监听自动处理
		}else{
			m_consumeOrderList.add(orderId);
		}
		// Every Consume call refills the budget to MAX_RETRY, even while a retry chain is already
		// running.
		m_consumeRetry=MAX_RETRY;
		queryInventory();
	}
	
	/**
	 * Developer payload check; every purchase is accepted.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
	
	/**
	 * Returns true when the helper handled the result as its pending purchase; otherwise the host
	 * should handle the result itself.
	 */
	public boolean HandleActivityResult(int requestCode,int resultCode,Intent data) {
		log("HandleActivityResult rc:"+requestCode);
		// Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

    public void ResetPaymentMark(){
        m_isPurchaseLaunched=false;
    }
	
	public void Destroy(){
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
		// Setting mHelper to null is what makes listeners that fire later return early.
		mHelper = null;
	}
	
	
	private void consumeRetry(){
		// The decrement happens before the check, so a budget of 1 reports failure at once instead
		// of retrying.
		m_consumeRetry--;
		if (m_consumeRetry>0){
			// The re-query is posted to the activity's UI thread, where it logs the remaining
			// budget and restarts the inventory query.
			m_activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.i(TAG,"consumeRetry left:"+m_consumeRetry);
					queryInventory();
				}
			});
		}
		else{
            //账单依然未消耗
            mResultHandler.IABResult_ConsumeFailed("");
		}
		
	}
	
	private void showProgress()
	{
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A new dialog is created only when none is showing, so a query followed by a
				// consume shares one dialog.
				if (progressDialog == null || !progressDialog.isShowing()) 
				{ 
					progressDialog = new ProgressDialog(m_activity); 
					progressDialog.setMessage("Processing...");
					progressDialog.show();
				}
			}
		});
	}
	
	private void hideProgress()
	{
		progressDialog.dismiss();
	}
	
	private void log(String s){
		Log.i(TAG,s);
	}
	
	private void loge(String s){
		Log.e(TAG,s);
	}
	
	@SuppressWarnings("unused")
	private void logex(Exception ex){
	}
	
	private void billingServiceCheck(Context _c){
	}
}
