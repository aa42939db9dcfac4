/*
 * Shows the preference screen from R.xml.preference and reports each lifecycle step to
 * TrackingManager. The two static helpers read the notification sound and vibration settings from
 * the default shared preferences, with no instance needed.
 */
package com.dorlabex.vampire.de.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

public class SettingActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		
		//トラッキングマネジャー
		TrackingManager.getInstance().onCreate(savedInstanceState, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TrackingManager.getInstance().onResume(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		TrackingManager.getInstance().onPause(this);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		TrackingManager.getInstance().onStart(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		TrackingManager.getInstance().onStop(this);
	}

	/**
	 * デフォルトの通知音を返す.<br>
	 * ただし、音なしが指定されているときは null を返す.
	 *
	 * @return デフォルト通知音のURI. 音なしのときは null
	 */
	public static Uri getRingtoneUri(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String uriString = pref.getString(context.getString(R.string.pref_key_ringtone), null);
		// A missing key and an empty stored string both give null; any other string is parsed as a
		// URI.
		return !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
	}

	/**
	 * 通知バイブ指定の状態を返す.
	 */
	public static boolean isVibrateEnabled(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String vibrateKey = context.getString(R.string.pref_key_vibrate);
		// The fallback comes from a string resource read with Boolean.valueOf, so any text except
		// "true", in any letter case, counts as false. It applies only while the key is unset.
		Boolean defaultValue = Boolean.valueOf(context.getString(R.string.pref_default_value_vibrate));
		return pref.getBoolean(vibrateKey, defaultValue);
	}
}
