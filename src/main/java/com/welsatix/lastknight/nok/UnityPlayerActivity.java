package com.welsatix.lastknight.nok;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welsatix.lib.KillSelfService;
import com.welsatix.lib.SystemTools;
import com.welsatix.lib.UnityMessageWrapper;
import com.welsatix.lib.google.GoogleIabProxy;
import com.welsatix.lib.google.GoogleplayProxy;
import com.welsatix.lib.notifier.LocalNotificationItem;
import com.welsatix.lib.notifier.LocalNotificationService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the UnityPlayer view and bridges Unity's calls (Init, sdkLogin, Pay, FinishTransaction,
 * RegisterLocalNotification) to the Google sign-in and billing proxies. Results go back to Unity
 * through UnityMessageWrapper or UnitySendMessage to the "GameStart" object.
 */
public class UnityPlayerActivity extends FragmentActivity {

	protected UnityPlayer mUnityPlayer;

	public String m_versionName = "";
	private boolean User_Created = false;

	private Handler mHandler;

	private ArrayList<Long> Uid_list= new ArrayList<Long>();

	private boolean m_EnterServer = false;

	private boolean SdkLogin = false;

	private static final String TAG = "NOKSDK";

	private GoogleIabProxy m_iabProxy;
	private GoogleplayProxy m_googleplayProxy;
	private List<LocalNotificationItem> m_notificationItemList;
	
	private String m_googleUserId;
	
    private static final int TIME_INTERVAL = 500;      //點兩下間的時間間隔
    private long m_lastLoginTime;

    private static boolean m_Debug = false;
    
    private final int TASK_PAYSUCCESS_ID = 100001;
    private boolean m_paymentActivityFinish = true;
    private FirebaseAnalytics mFirebaseAnalytics;
    
    public static final int TYPE_SELECT_SERVER = 1;//角色点击选择区服时
    public static final int TYPE_CREATE_ROLE = 2;//角色创建角色时
    public static final int TYPE_ENTER_GAME = 3;//角色进入游戏
    public static final int TYPE_LEVEL_UP = 4;//角色升级时
    public static final int TYPE_EXIT_GAME = 5;//角色切换角色，退出账号
    private boolean m_isGoogleSignedIn = false;
    private String m_roleID;
    private String m_roleName;
    private int m_roleLevel;
    private ArrayList<Integer> uGInfo;
    
    private static final String EVENT_ENTERSERVER       	= "EnterServer";                //进入服务器
    private static final String EVENT_CREATEROLE = "CreateRole";//创建角色
    private static final String EVENT_ENTERBATTLEROYALE          = "EnterBattleRoyale";
    private static final String EVENT_OPENSHOP       		= "OpenShop";
    private static final String EVENT_PAY      	     		= "Pay";                //用户支付
    private static final String EVENT_LEVELUP               = "LevelUp";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		initHandler();

		initSDK();
		initSDKPayment();
	}

	private void initSDK() {
		m_googleplayProxy = new GoogleplayProxy(this, getString(R.string.google_client_id),
				new GoogleplayProxy.OnGoogleplayEvent() {
					@Override
					public void OnEvent(int type, boolean success, String result) {
						switch (type) {
						case GoogleplayProxy.OnGoogleplayEvent.SIGN_IN:
							try {
								JSONObject json = new JSONObject(result);
								// A result without user_id keeps the previous m_googleUserId, but
								// the login is still reported as a success.
								m_googleUserId = json.getString("user_id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Clears the consume list on every login before Unity is told.
							m_iabProxy.ResetConsumeList();
							UnityMessageWrapper.LoginSuccess(result);
							break;
						case GoogleplayProxy.OnGoogleplayEvent.SIGN_OUT:
							UnityMessageWrapper.LogoutSuccess(result);
							break;
						}

					}

				});

	}



	private void initSDKPayment() {
		// setup iab key
		m_iabProxy = new GoogleIabProxy(this, getString(R.string.iab_key),
				new GoogleIabProxy.IABResultHandler() {
					@Override
					public void IABResult_QueryInventoryHandler(boolean result) {
					}

					@Override
					public void IABResult_ConsumeAsync(boolean success, String purchaseData, String sig) {
						Log.i("NOKSDK","IABResult_ConsumeAsync: ");
					}

					@Override
					public void IABResult_PurchaseHandler(boolean status,
							String purchaseInfoJSON, String signature) {
						Log.i("NOKSDK","IABResult_PurchaseHandler: " + purchaseInfoJSON);
						JSONObject json = new JSONObject();

						try {
							JSONObject jso = new JSONObject(purchaseInfoJSON);
							// If purchaseInfoJSON does not parse or has no orderId, nothing is put
							// into json and PaySuccess is still sent with "{}".
							String orderId = jso.getString("orderId");

							json.put("purchaseData", purchaseInfoJSON);
							json.put("sig", signature);
							json.put("orderId", orderId);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						final String pjson = json.toString();

						runOnUiThread(new Runnable(){ public void run() {
							// The payment mark is reset before Unity hears of the success, and the
							// flag is set only after.
							m_iabProxy.ResetPaymentMark();
							UnityMessageWrapper.PaySuccess(pjson);
							m_paymentActivityFinish = true;
						} });
					}

					@Override
					public void IABResult_SetupHandler(boolean status) {
					}

					@Override
					public void IABResult_ConsumeFailed(String purchaseData) {
						Log.i("NOKSDK","IABResult_ConsumeFailed: ");
					}
				});
	}

	public void Init(String a) {
		printinfoLog("NOKSDK", "##### The9 SDK Start Initialization " + a + " #####");

		// m_Debug is static and is only ever set to true here, never back to false. The log on the
		// first line of Init therefore prints only if an earlier Init already enabled debug.
		if (getString(R.string.Debug).equals("true")) {
			m_Debug = true;
			printinfoLog("NOKSDK", "Debug : " + (m_Debug?"Yes":"No"));
		}
		else{
			printinfoLog("NOKSDK", "Debug : " + (m_Debug?"Yes":"No"));
		}

		Log.i("NOKSDK", "Init Thread:" + Thread.currentThread().getName());
		UnityPlayer.UnitySendMessage("GameStart", "sdkInited", "");

		m_paymentActivityFinish = true;
		reInit();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				Log.i("NOKSDK", "handleMessage: " + msg.toString());
				// Only messages whose arg1 is TASK_PAYSUCCESS_ID are handled, and their obj must
				// be a String, or the cast throws.
				if(msg.arg1 == TASK_PAYSUCCESS_ID){
					final String pjson = (String) msg.obj;
					Log.i("NOKSDK", "handleMessage: PaySuccess");
					Log.i("NOKSDK", "PaySuccess Thread:" + Thread.currentThread().getName());
					runOnUiThread(new Runnable(){ public void run() {
						Log.i("NOKSDK", "PaySuccess run unity activated: " + mUnityPlayer.isActivated() + " paymentActivityFinished:" + m_paymentActivityFinish);
						// Waits on m_paymentActivityFinish, checking up to 100 times one second
						// apart, about 100 seconds at most. After that PaySuccess is sent whether
						// or not the flag became true.
						for(int i=0; i<100; i++) {
							if (m_paymentActivityFinish) {
								break;
							} else {
								try {
									Thread.sleep(1000);
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
						m_iabProxy.ResetPaymentMark();
						UnityPlayer.UnitySendMessage("GameStart", "PaySuccess", pjson);
						m_paymentActivityFinish = true;
					} });
				}
			}
		};
	}

	private void reInit() {

		String deviceId = "";
		String isEmulator = "";

		// The device id with isEmulator "0" is used only when storage permission is granted and
		// SystemTools.isEmulator is false. Every other case sends the UUID with "1".
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED && !SystemTools.isEmulator(this)) {
			deviceId = SystemTools.getDeviceId(this);
			isEmulator = "0";
			printdebugLog("NOKSDK","DeviceId" + deviceId);
		} else {
			deviceId = SystemTools.getDeviceUUID(this);
			isEmulator = "1";
			printdebugLog("NOKSDK","UUID" + deviceId);
		}

		PackageManager pm = UnityPlayerActivity.this.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(getPackageName(),0);
			// On NameNotFoundException m_versionName keeps its previous value, "" on first run.
			m_versionName = pInfo.versionName;
			printinfoLog("NOKSDK", "VersionName : " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		try {
			JSONObject json = new JSONObject();
			json.put("deviceId", deviceId);
			json.put("channel_id", getString(R.string.channel_id));
			json.put("isEmulator", isEmulator);
			json.put("versionName", m_versionName);
			json.put("platform_type", getString(R.string.platform_type));
			json.put("payment_type", getString(R.string.payment_type));
			json.put("asset_url", getString(R.string.Asset_url));
			json.put("url", getString(R.string.url));
			json.put("log", getString(R.string.log));
			json.put("login_3rd", getString(R.string.login_3rd));
			json.put("share_3rd", getString(R.string.share_3rd));
			json.put("platform_type_3rd", getString(R.string.platform_type_3rd));
			json.put("payment_type_3rd", getString(R.string.payment_type_3rd));
			//Guest
			json.put("enable_guest", getString(R.string.enable_guest));
			//Achievement
			json.put("enable_achievement", getString(R.string.enable_achievement));
			//LocalPush
            json.put("enable_local_push", getString(R.string.enable_local_push));
			//Adjust
			json.put("adjust", getString(R.string.adjust));
			json.put("adjust_appid", getString(R.string.adjust_appid));
			json.put("adjust_guideid", getString(R.string.adjust_guideid));
			json.put("adjust_payid", getString(R.string.adjust_payid));
            json.put("adjust_regid", getString(R.string.adjust_regid));
            json.put("adjust_levelid", getString(R.string.adjust_levelid));

			json.put("ad_id", SystemTools.GetADID(this));
			json.put("android_id", SystemTools.GetAndroidId(this));
			Log.i("NOKSDK", "reInit" + json.toString());
			// All settings go in one message. Any JSONException drops the whole ReInit message.
			UnityPlayer.UnitySendMessage("GameStart", "ReInit", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sdkLogin(String a) {
        // A call within 500 ms of the last stamped call sets SdkLogin and starts no second sign-in.
        // The stamp moves only on calls that are not within the window. Calls at 1000, 1300 and
        // 1600 give false, true, false, because the stamp stays at 1000.
        if (m_lastLoginTime + TIME_INTERVAL > System.currentTimeMillis()) SdkLogin = true;
        else SdkLogin = false;

		Log.i(TAG, "### Start Login ### SDKLogin : " + (SdkLogin?"true":"false"));
		if(!SdkLogin) m_lastLoginTime = System.currentTimeMillis();
		else return;

		runOnUiThread(new Runnable(){ public void run() {
			m_googleplayProxy.SignIn();
		} });
	}

	public void sdkLogout(String a) {
        Log.i("NOKSDK", "SDK Logout");
        runOnUiThread(new Runnable(){ public void run() {
            m_googleUserId = null;
            m_googleplayProxy.SignOut();
        } });
	}

	public void Pay(String payInfo) {
		Log.i("SDK", "Pay:" + payInfo);
		try {
			JSONObject json = new JSONObject(payInfo);
			// every field must be present, otherwise the payment is aborted
			json.getString("oid");
			final String extInfo = json.getString("ei");
			json.getString("rc");
			json.getString("mu");
			json.getString("vc");
			final String productDesc = json.getString("pd");
			json.getString("pid");
			json.getString("pn");
			json.getString("url");
			json.getString("gid");

			runOnUiThread(new Runnable(){ public void run() {
				Log.i(TAG, "pay iab proxy start");
				boolean launched = m_iabProxy.Pay(productDesc, UnityPlayerActivity.this, extInfo);
				// The flag drops to false only when Pay reports the purchase flow started. It is
				// set back to true by the purchase callback or by onActivityResult.
				m_paymentActivityFinish = !launched;
			} });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void FinishTransaction(String orderId) {
		Log.i("NOKSDK", "FinishTransaction:" + orderId);
		m_iabProxy.Consume(orderId, this);
	}

	public void setRoleData(String roleId, String roleLevel, String roleName, final String roleCTime,
							final String roleLevelMTime, final String partyName, final String vipLevel) {
		m_roleID = roleId;
		m_roleName = roleName;
		m_roleLevel = Integer.parseInt(roleLevel);
	}

	public void CopyTextToClipboard(String text) {
		SystemTools.CopyTextToClipboard(text, this);
	}

	public void RegisterLocalNotification(int id, int style, long time, String title, String message, String action) {
		Log.i(TAG, "RegisterLocalNotification: id:" + id + " type:" + style + " millisecs:" + time +
				" title:" + title + " message:" + message + " extra:" + action);
		// The list is created lazily, so onPause passes null when nothing was ever registered.
		if (m_notificationItemList == null) {
			m_notificationItemList = new ArrayList<>();
		}
		// type 1: time is a span in minutes, type 2: time is an absolute timestamp
		if (style == 1) {
			// Style 1 converts minutes to milliseconds, so 30 becomes 1,800,000. Styles other than
			// 1 and 2 keep time unchanged.
			time =time * 60 * 1000;
		} else if (style == 2 && time < System.currentTimeMillis()) {
			Log.e(TAG, "RegisterLocalNotification: type 2 time passed");
			return;
		}

		boolean found_same_id = false;
		// The loop does not stop at the first match, so every item with this id is updated. Null
		// entries are skipped.
		for (int i=0; i < m_notificationItemList.size(); i++) {
			LocalNotificationItem item = m_notificationItemList.get(i);
			if(item != null) {
				if(item.id == id) {
					item.UpdateItem(id, style, title,
							message, R.drawable.app_icon, time);
					found_same_id = true;
				}
			}
		}

		if(!found_same_id) {
			LocalNotificationItem item = new LocalNotificationItem();
			item.UpdateItem(id, style, title,
					message, R.drawable.app_icon, time);
			m_notificationItemList.add(item);
		}

	}

	private void localNotificationOnPause() {
		Log.i(TAG, "localNotificationOnPause: className:" + UnityPlayerActivity.class.getName());
		LocalNotificationService.StartLocalNotification(this, m_notificationItemList, UnityPlayerActivity.class.getName());
	}

	private void localNotificationOnResume() {
		LocalNotificationService.StopLocalNotification(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Unity is shut down before the activity's own teardown, and the billing proxy only after
		// it.
		mUnityPlayer.quit();
		super.onDestroy();
		m_iabProxy.Destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
		// Notifications are started on pause and stopped on resume, so they are only active while
		// the game is not in the foreground.
		localNotificationOnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
		localNotificationOnResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        printinfoLog("NOKSDK", "### on back pressed ###");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_iabProxy != null && requestCode == GoogleIabProxy.RC_REQUEST) {
			// A result the billing proxy handles marks the payment activity finished. Otherwise
			// the default handling runs.
			if (m_iabProxy.HandleActivityResult(requestCode, resultCode, data)) {
				m_paymentActivityFinish = true;
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		// The sign-in proxy sees every activity result, including billing ones.
		if(m_googleplayProxy != null) {
			m_googleplayProxy.HandleActivityResult(requestCode,data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		// Only ACTION_MULTIPLE goes straight to Unity. Other key events go through the default
		// dispatch to onKeyDown and onKeyUp.
		if (action == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up events are given only to Unity, never to the default handling.
		return mUnityPlayer.injectEvent(event);
	}

	@SuppressLint("ShowToast")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
            printinfoLog("NOKSDK", "*** Back Button Pressed ***");
			// Unity is told to exit, and the key is still passed on to the default handling.
			UnityPlayer.UnitySendMessage("GameStart", "Exit","");
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/* API 12 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	public void RestartApp(String a) {
		Log.e("NOKSDK", "RestartApp");
		KillSelfService.RestartApp(this, 500L);
	}

    /**
     * Logs only when m_Debug is true, and the same applies to printdebugLog.
     */
    public static void printinfoLog(String TAG, String Text)
    {
        if(m_Debug) Log.i(TAG, Text);
    }

    public static void printdebugLog(String TAG, String Text)
    {
        if(m_Debug) Log.d(TAG, Text);
    }
}
