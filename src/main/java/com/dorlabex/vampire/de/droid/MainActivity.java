/*
 * Hosts the app's content in a WebView and wires native pieces around it. onCreate first asks for
 * the phone-state permission. Only once it is granted does initialize build the header controller,
 * sound manager and WebView, load the first page and add the menu panel, so later callbacks check
 * isInitialized before touching those fields. The WebView's user agent carries the project token,
 * a device id built from the Android ID and IMEI, and the app version. Two bridges expose the
 * header and sound objects to page scripts. Header buttons route to openPage, which loads routes
 * under baseUrl, and results from the advertise and movie activities come back through
 * onActivityResult.
 */
package com.dorlabex.vampire.de.droid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dorlabex.vampire.de.droid.adv.AdvManager;
import com.dorlabex.vampire.de.droid.fcm.TokenRegistrar;
import com.dorlabex.vampire.de.droid.minigame.MinigameController;
import com.dorlabex.vampire.de.droid.minigame.ringo.AdvertiseActivity;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.misc.MyApplication;
import com.dorlabex.vampire.de.droid.sound.SoundManager;
import com.dorlabex.vampire.de.droid.trackings.Tapjoy;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

import java.util.Locale;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Device id computed by getUuid on first use and then reused; it is static, so every instance
	 * and every user agent built in this process share it.
	 */
	private static String cachedUuid;

	/**
	 * Root of every page URL: openPage and the result handlers append a route query to it, and
	 * isAppUrl accepts an intent URL only when its scheme, host and port match this one.
	 */
	public static final String baseUrl = MiscUtils.getStringRes(R.string.url_base);
	/**
	 * First page loaded when the launching intent carries no acceptable url extra.
	 */
	public static final String soundLoadUrl = baseUrl + "r?_r=vsnd_load";
	public static final String soundUrl = MiscUtils.getStringRes(R.string.url_sound);
	public static final String projectToken = MiscUtils.getStringRes(R.string.prj_token);
	public static final String publicKey = MiscUtils.getStringRes(R.string.base64encoded_publick_key);

	/**
	 * Identity string of this instance, used as the log tag so logs from separate instances of the
	 * activity can be told apart.
	 */
	private final String instanceTag = toString();

	private WebView webView;
	private HeaderController headerController;
	private MainWebViewClient webClient;
	private SoundManager soundManager;
	/**
	 * Created along with the field, so getAdvManager never returns null; setup is still called
	 * only from initialize.
	 */
	private AdvManager advManager = new AdvManager();

	private MenuView menuPanel;

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public AdvManager getAdvManager() {
		return advManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		Logger.logVerbose(instanceTag, "-------------------------- onCreate");

		// Reading the IMEI in getUuid needs READ_PHONE_STATE, so nothing else is set up until it
		// is granted. When a request is made, the flow continues in onRequestPermissionsResult,
		// which checks for the same request code 8765.
		int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 8765);
		} else {
			initialize(savedInstanceState);
		}
	}

	private void initialize(Bundle savedInstanceState) {

		TokenRegistrar.resendPending();
		//Firebaseのインスタンスを取得
		com.google.firebase.FirebaseApp.initializeApp(this);

		// ヘッダー
		headerController = new HeaderController(this);

		// The sound manager and header controller must exist before setupWebView, which registers
		// both of them as JavaScript bridges.
		soundManager = new SoundManager(this);

		setupWebView();

		// After ad setup, the first page is the intent's url extra when it points at baseUrl's
		// origin, and otherwise the sound-loading route.
		advManager.setup(this);

		// サウンドロード
		webView.loadUrl(getUrlExtra(getIntent(), soundLoadUrl));

		// トラッキングマネージャー
		TrackingManager.getInstance().onApplicationStart(this);
		TrackingManager.getInstance().onCreate(savedInstanceState, this);

		// The menu panel is added over the contents frame; openPage and onClickModoru hide it
		// before they navigate.
		menuPanel = new MenuView(this);
		FrameLayout f = (FrameLayout) findViewById(R.id.contents);
		f.addView(menuPanel);
	}

	/**
	 * headerController is assigned only in initialize, so this stays false until the permission is
	 * granted, and until then every lifecycle and click handler below does nothing.
	 */
	private boolean isInitialized() {
		return headerController != null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {

		webView = (WebView) findViewById(R.id.webView);
		// Mixed-content handling is set before the first page load.
		configureMixedContent();

		webClient = new MainWebViewClient(this);

		// ウェブページの設定
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(webClient);
		webView.setVerticalScrollbarOverlay(true);

		// ブリッジを作成
		webView.addJavascriptInterface(headerController, "headerController");
		// Page scripts reach these objects under the names headerController and soundManager.
		webView.addJavascriptInterface(soundManager, "soundManager");

		// ユーザーエージェント
		WebSettings settings = webView.getSettings();
		String defaultUserAgent = settings.getUserAgentString();
		String version = getAppVersion();
		// The user agent has four space-separated parts: the token, the device id, the version and
		// then the system default string. With version 1.2 it reads "<token> <id> 1.2 <default>".
		// getUuid throws when neither id source is available, and that aborts setup.
		String userAgent = projectToken + " " + getUuid() + " " + version + " " + defaultUserAgent;
		settings.setUserAgentString(userAgent);

		Logger.logVerbose(instanceTag, userAgent);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void configureMixedContent() {
		// setMixedContentMode exists only from Lollipop on; older versions keep the WebView
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isInitialized()) {

			// Play services availability is checked again on every resume. A user-resolvable
			// problem shows the system dialog under request code 4324, and any other failure is
			// passed over silently.
			checkPlayServices();

			TrackingManager.getInstance().onResume(this);

			headerController.onResume();
			soundManager.onResume();

			advManager.onResume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		if (isInitialized()) {

			TrackingManager.getInstance().onPause(this);

			headerController.onPause();
			soundManager.onPause();

			advManager.onPause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (isInitialized()) {
			TrackingManager.getInstance().onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (isInitialized()) {
			TrackingManager.getInstance().onStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (isInitialized()) {
			webClient.reset();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (isInitialized()) {

			// A null fallback means a new intent without a valid app URL leaves the current page
			// as it is.
			final String url = getUrlExtra(intent, null);

			Logger.logVerbose(instanceTag, "^^^^^^^^^^^^^^^^^^^^^^^^^^ onNewIntent: " + url);

			if (url != null) {
				// The load in progress is stopped so the new URL replaces it.
				webView.stopLoading();
				webView.loadUrl(url);
			}
		}
	}

	private String getUrlExtra(Intent intent, String destUrl) {

		String stringExtra = intent.getStringExtra("url");
		Logger.logVerbose(instanceTag, "string extra = " + stringExtra);

		// Returns the extra only when it is present and on baseUrl's origin; otherwise destUrl,
		// which may be null.
		return stringExtra != null && isAppUrl(stringExtra) ? stringExtra : destUrl;
	}

	private static boolean isAppUrl(String url) {
		Uri target = Uri.parse(url);
		Uri base = Uri.parse(baseUrl);
		// Scheme and host are compared case-insensitively, while path and query are ignored. A URL
		// that differs only in port is rejected, for example an explicit port against none, where
		// getPort gives -1. A base without a scheme or host rejects every URL.
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Opening the options menu never shows a menu; it starts SettingActivity every time and
		// returns true.
		Intent intent = new Intent(this, SettingActivity.class);
		startActivity(intent);

		return true;
	}

	public void onClickLeft(View view) {
		if (isInitialized()) {
			// The view's tag must be a HeaderController.HeaderButton, and that object decides what
			// the left button does.
			HeaderController.HeaderButton tag = (HeaderController.HeaderButton) view.getTag();
			tag.onClick(view, this);
		}
	}

	public void onClickModoru(View view) {
		if (isInitialized()) {

			Logger.logVerbose(instanceTag, "onClickModoru()");

			// With no WebView history this does nothing at all, not even the sound effect.
			if (webView.canGoBack()) {
				menuPanel.hide(false);
				getSoundManager().playSEDecide();
				webView.goBack();
			}
		}
	}

	public void onClickMail(View view) {
		if (isInitialized()) {
			openPage("oshirase_top");
		}
	}

	public void onClickMenu(View view) {
		if (isInitialized()) {
			menuPanel.toggle();
		}
	}

	public void onClickReload(View view) {
		if (isInitialized()) {
			getSoundManager().playSEDecide();
			webView.reload();
		}
	}

	public void onClickShop(View view) {
		if (isInitialized()) {
			openPage("shop_item_top");
		}
	}

	public void onClickMypage(View view) {
		if (isInitialized()) {
			openPage("my_page");
		}
	}

	public void onClickMochimono(View view) {
		if (isInitialized()) {
			openPage("item_top");
		}
	}

	public void onClickVsnd(View view) {
		if (isInitialized()) {
			openPage("vsnd_form");
		}
	}

	public void onClickHeaderImage(View view) {
		if (isInitialized()) {
			headerController.onClickHeaderImage(view);
		}
	}

	public void openPage(String page) {
		if(isInitialized()) {
			menuPanel.hide(false);
			// The special name opentapjoypage shows the Tapjoy offer wall instead of loading a
			// page. Any other name becomes a route: "my_page" loads baseUrl +
			// "r?_ab=1&_r=my_page".
			if (page.equals("opentapjoypage")) {
				Tapjoy.showOfferWall();
			} else {
				getSoundManager().playSEDecide();
				webView.loadUrl(MainActivity.baseUrl + "r?_ab=1&_r=" + page);
			}
		}
	}

	private static String getAndroidId() {
		String id = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing Android ID becomes the empty string, so buildUuid can test both sources the
		// same way. Upper-casing with Locale.US keeps the result independent of the device locale.
		return id == null ? "" : id.toUpperCase(Locale.US);
	}

	private static String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// This call requires the READ_PHONE_STATE permission that onCreate requests; a null id
		// becomes the empty string.
		String deviceId = telephonyManager.getDeviceId();
		return deviceId == null ? "" : deviceId;
	}

	/**
	 * Builds androidId_imei_ and appends the SHA-1 of that prefix, keeping at most 48 characters.
	 * A 16-character Android ID and a 15-digit IMEI give a 33-character prefix, which leaves room
	 * for 15 characters of the hash.
	 */
	private static String buildUuid() {

		String androidId = getAndroidId();
		String imei = getImei();

		// Either source alone is enough; the method throws only when both are empty.
		if(MiscUtils.isEmpty(androidId) && MiscUtils.isEmpty(imei)) {
			throw new RuntimeException("Can't create UUID(1): ANDROID ID = " + androidId + ", IMEI = " + imei);
		}

		String uuid = androidId + "_" + imei + "_";
		// A prefix of exactly 48 characters still passes, and the cut below then drops the whole
		// hash.
		if (uuid.length() > 48) {
			throw new RuntimeException("Can't create UUID(2): ANDROID ID = " + androidId + ", IMEI = " + imei);
		}

		String uuidWithHash = uuid + MiscUtils.sha1(uuid);
		if (uuidWithHash.length() > 48) {
			uuidWithHash = uuidWithHash.substring(0, 48);
		}

		return uuidWithHash;
	}

	public static String getUuid() {
		// The cache is set only when buildUuid returns, so after an exception the next call tries
		// again.
		if (cachedUuid != null) {
			return cachedUuid;
		} else {
			cachedUuid = buildUuid();
			Logger.logVerbose(TAG, "UUID created: " + cachedUuid);
			return cachedUuid;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = false;

		// バックボタンの処理
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A back-key press always opens the exit dialog instead of going back in WebView
			// history; history is reached only through the back (modoru) button handler.
			showExitDialog();
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	/**
	 * 終了ダイアログ
	 */
	public void showExitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(MiscUtils.getStringRes(R.string.finish_app));
		alertDialogBuilder.setPositiveButton(MiscUtils.getStringRes(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton(MiscUtils.getStringRes(R.string.no), null);
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	private void showPermissionDeniedDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(MiscUtils.getStringRes(R.string.grant_needed));
		alertDialogBuilder.setPositiveButton(MiscUtils.getStringRes(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// initialize never ran in this case, so confirming simply closes the activity.
				finish();
			}
		});
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}


	/**
	 * This does nothing before setupWebView has run. Otherwise it stops loading, clears the view
	 * and leaves a blank page.
	 */
	public void clearWebView() {
		if (webView != null) {
			webView.stopLoading();
			webView.clearView();
			webView.loadUrl("about:blank");
		}
	}

	public WebView getWebView() {
		return webView;
	}

	private String getAppVersion() {
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// A missing version name becomes the empty string, so the user agent still has its
			// version slot.
			version = info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			//nop
		}
		return version;
	}

	public void openAdvertise() {
		// Request codes 4321 and 4322 are matched in onActivityResult.
		startActivityForResult(new Intent(this, AdvertiseActivity.class), 4321);
	}

	public void openMovie() {
		startActivityForResult(new Intent(this, MovieActivity.class), 4322);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The web client sees each result first; only when it returns false are the advertise and
		// movie codes handled here.
		if(!webClient.onActivityResult(requestCode, resultCode, data)) {
			switch (requestCode) {
				case 4321:
					handleAdvertiseResult(requestCode, resultCode, data);
					break;
				case 4322:
					handleMovieResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	private void handleAdvertiseResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			// A missing score counts as 0. A cancelled result, or one without data, is ignored.
			int score = data.getIntExtra("score", 0);
			MinigameController.getInstance().finishWithScore(this, score);
		}
	}

	private void handleMovieResult(int requestCode, int resultCode, Intent data) {
		// Every movie result, whether the movie finished, was skipped or failed to start, leads to
		// the tutorial-finish route with the movie flag off.
		webView.loadUrl(MainActivity.baseUrl + "r?_r=tutorial_finish&MOVIE=OFF");
	}

	public void showProgress(boolean overlay) {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		// An overlay also shows the screen view; hideProgress hides both views either way.
		if(overlay) {
			findViewById(R.id.screen).setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress() {
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.screen).setVisibility(View.INVISIBLE);
	}

	private void checkPlayServices() {
		com.google.android.gms.common.GoogleApiAvailability googleAPI = com.google.android.gms.common.GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, 4324).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 8765) {
			// Only a single granted result continues. An empty results array, as delivered when
			// the request is interrupted, counts as a denial.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// null is passed because the state bundle given to onCreate is not kept.
				initialize(null);
				// Delivered while paused, onResume follows anyway; run it here only if already resumed.
				if (isResumed()) onResume();
			} else {
				showPermissionDeniedDialog();
			}
		}
	}
}
