/*
 * Runs Google Play in-app billing for one caller through an IabHelper. Init creates the helper and
 * starts setup asynchronously; once setup succeeds, owned purchases are queried. Pay starts a
 * purchase flow whose result must be fed back through HandleActivityResult. Finished purchases
 * pass through the listeners: items of type "inapp" are consumed before being reported, while
 * other types are reported straight to the IABResultHandler with their original JSON. Destroy
 * disposes the helper, and listeners that find it null stop handling results.
 */
package com.welsatix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.iab.utils.IabHelper;
import com.android.iab.utils.IabResult;
import com.android.iab.utils.Inventory;
import com.android.iab.utils.Purchase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

public class IABProxy {
	private IabHelper mHelper;
	/**
	 * Request code given to launchPurchaseFlow, so HandleActivityResult lets the helper recognise
	 * the result of its own purchase flow.
	 */
	public static final int RC_REQUEST = 10001; 
    private static final String TAG = "IAB";  
    private static String SKU_noconsume = "";
    private static String SKU_consume = "";
    
    private String base64EncodedPublicKey = "";
    private boolean m_isInited;
    private boolean m_isPurchaseLaunched;
    /**
     * Payload from the most recent Pay call. Only one is held, so a newer Pay replaces it before
     * an earlier purchase returns.
     */
    private String mPendingPayload;
    
    private IABResultHandler mResultHandler;
	
	private void log(final String msg) {
        Log.i(TAG, msg);
        if (LogToFile.SaveLogMark) {
            LogToFile.Write(msg);
        }
    }
    private void loge(final String msg) {
        Log.e(TAG, msg);
        if (LogToFile.SaveLogMark) {
            LogToFile.Write(msg);
        }
    }
    /**
     * Writes the full stack trace only to the log file, not to Logcat, and does nothing while
     * SaveLogMark is false.
     */
    private void logex(Exception ex) {
        if (LogToFile.SaveLogMark) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            LogToFile.Write(sw.toString());
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //Public method
    /////////////////////////////////////////////////////////////////////////
	public void Destroy()
	{
		// The null check turns repeated Destroy calls into no-ops. The helper is dropped even when
		// dispose throws, and listeners that then find it null return early.
		if (mHelper != null) {
    		try{
    			mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
	  	    mHelper = null;
    	}
	}
	
	/**
	 * Must be called from the hosting Activity's result callback so the flow started by Pay can
	 * finish. Returns whether the helper handled the result. Init must have run first, since
	 * mHelper is used directly.
	 */
	public boolean HandleActivityResult(int requestCode, int resultCode, Intent intent) {
        log("HandleActivityResult rc:" + requestCode);
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, intent);
    }
	
	
    private void billingServiceCheck(Context ctx) {
    }
	
	public void Init(Activity application, IABResultHandler resultHandler, String key) {
        // Init runs once per instance: later calls with another handler or key are ignored. The
        // flag is set before the asynchronous setup reports back.
        if (m_isInited) return;

        m_isInited = true;
        // Turns on file logging for every log helper from this point on.
        LogToFile.SaveLogMark = true;
        m_isPurchaseLaunched = false;
        mResultHandler = resultHandler;
        
        String base64EncodedPublicKey = key;
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(application.getApplicationContext(), base64EncodedPublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
    	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                log("IAB Setup Finished!");
                // On failure the handler is told false and no inventory query is started.
                if (!result.isSuccess()) {
                    log("IAB Setup failed:" + result);
                    
                    mResultHandler.IABResult_SetupHandler(false);
                    return;
                }
                // Setup can finish after Destroy has already cleared mHelper.
                if (mHelper == null) return;

                log("IAP Setup Success !");
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
					// The query runs asynchronously. The handler below is told true at once,
					// before any inventory result arrives, and also when the query could not be
					// started.
					mHelper.queryInventoryAsync(mGotInventoryFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					logex(e);
				}

	    	 	mResultHandler.IABResult_SetupHandler(true);         
            }
        });
    	
	}
	
	public boolean Pay(String pid, Activity activity, String devMsg) {
    	log("Startpay pid:" + pid + " payload:"+ devMsg);
    	try{
    		// Stored before the launch so verifyDeveloperPayload can compare against it. It stays
    		// set even if the launch throws.
    		mPendingPayload = devMsg;
    		// Returns true once the flow has started. The outcome arrives later in
    		// mPurchaseFinishedListener via HandleActivityResult.
    		mHelper.launchPurchaseFlow(activity, pid, RC_REQUEST, 
    			mPurchaseFinishedListener, devMsg);
    		return true;
    	}
    	catch(IabHelper.IabAsyncInProgressException e) 
		{ 
			e.printStackTrace();
			logex(e);
		 }
    	 catch(Exception e)
    	 { 
    		 e.printStackTrace();
			 logex(e);
    	 }
	    // Reached when the helper is busy with another asynchronous operation or the launch throws
	    // anything else, for example when Init has not run.
	    return false;
	   }
	
	public void ResetPaymentMark() {
        m_isPurchaseLaunched = false;
    }
    
    ////////////////////////////////////
    //Listener
    ////////////////////////////////////
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	log("Query inventory finished!");
            if (mHelper == null) return;
 
            // Is it a failure?
            if (result.isFailure()) {
            	loge("Query inventory failed:" + result);
                return;
            }

            log("Query inventory successful!");
            
            // For each owned purchase, "inapp" items are consumed now and reported only if
            // consumption succeeds, while other types are reported at once as still owned.
            // Example: one inapp and one subs purchase give one consumeAsync call and one
            // immediate handler call.
            List<Purchase>  ps =  inventory.getAllPurchasePub();
            Iterator<Purchase> it = ps.iterator();
            StringBuilder sb = new StringBuilder();
            while(it.hasNext())
            {
            	Purchase p = it.next();
            	if (p.getItemType().equals("inapp"))// inapp:gas, subs: premium
            	{
            		sb.append("left gas:").append(p.getPackageName()).append(" order id:").append(p.getOrderId());
            		
					try {
						// IabHelper allows one asynchronous operation at a time. If a consume is
						// already pending this throws, and this purchase stays unconsumed.
						mHelper.consumeAsync(p, mConsumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
						logex(e);
					}
            	}
            	else
            	{
            		sb.append("left sub:").append(p.getPackageName()).append(" order id:").append(p.getOrderId());
        			mResultHandler.IABResult_ConsumeAsync(true, p.getOriginalJson());
                }
            }

            log("inventory:" + sb.toString());
        }
    };
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// Cleared before any check, so every outcome, failure included, resets the flag.
        	m_isPurchaseLaunched = false;
        	log("Purchase finished:" + result +", purchase:"+purchase);
        	
            if (result.isFailure()) {
            	loge("Purchase failed:" + result);
                return ;
            }
            
            // A purchase whose payload differs from the one sent by Pay is dropped without any
            // handler callback.
            if (!verifyDeveloperPayload(purchase)) {
            	loge("Purchasing.Authenticity verification failed!");
                return ;
            }
            
            log("Purchase successful!");
            if (purchase.getItemType().equals("inapp"))
            {
            	log("Purchase is gas. try gas consumption!");
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					logex(e);
				}
            }
            else
            {
            	log("Purchase is premium upgrade!");
				mResultHandler.IABResult_ConsumeAsync(true, purchase.getOriginalJson());
            }

        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	// Cleared on every consume outcome.
        	m_isPurchaseLaunched = false;
        	log("ConsumptionFinished. Purchase:" + purchase + ", result:" + result);
 
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
 
            // Only successful consumptions reach the handler. A failed one is just logged, so the
            // caller gets no callback.
            if (result.isSuccess()) {
            	log("Consumption Successful.Provisioning.");
            	String sRet = purchase.getOriginalJson();
            	log(sRet);
				mResultHandler.IABResult_ConsumeAsync(true, sRet);   
            }
            else {
            	loge("error consuming:" + result);
            }
            
        }
    };
    
   /**
    * Verifies the developer payload of a purchase.
    */
   boolean verifyDeveloperPayload(Purchase p) {
       // A missing purchase never verifies.
       if (p == null) {
           return false;
       }
       String payload = p.getDeveloperPayload();
       /*
        * The developer payload of the purchase must be the same one that was sent
        * when initiating the purchase.
        */
       String expected = (mPendingPayload == null) ? "" : mPendingPayload;
       String actual = (payload == null) ? "" : payload;
       return expected.equals(actual);
   }
}
