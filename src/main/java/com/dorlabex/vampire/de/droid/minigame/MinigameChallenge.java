/*
 * Holds one minigame round: a match id and challenge code parsed from the server's start response,
 * plus the score set after play. The round can be written to and read back from a private
 * preferences file named after the class, so it outlives the activity. buildEndUrl turns it into
 * the server URL that reports the result. That URL carries the score as a Blowfish hash keyed by
 * the challenge code when encryption succeeds.
 */
package com.dorlabex.vampire.de.droid.minigame;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.misc.BlowfishEncryptor;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MinigameChallenge {

	private static final String className = MinigameChallenge.class.getSimpleName();

	private long matchId;
	private String challengeCode;
	private int resultScore;

	private final String logTag = toString();

	/**
	 * Returns the encrypted text, or null when any of the listed crypto or encoding exceptions is
	 * thrown. The failure is only logged, and buildEndUrl treats null as the signal to use its
	 * other URL form.
	 */
	private String encrypt(String key, String text) {
		String result = null;
		try {
			result = BlowfishEncryptor.encrypt(key, text);
		} catch (InvalidKeyException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (IllegalBlockSizeException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (BadPaddingException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (NoSuchAlgorithmException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (NoSuchPaddingException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (InvalidAlgorithmParameterException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		} catch (UnsupportedEncodingException e) {
			Logger.logWarnThrowable(logTag, "failed to encrypt", e);
		}
		return result;
	}

	public String buildEndUrl() {
		String baseUrl = MainActivity.baseUrl;
		String scoreString = Integer.toString(resultScore);
		String hash = this.encrypt(challengeCode, scoreString);
		// With a hash, the score and code stay out of the URL. Without one, because encryption
		// failed, the raw score goes as r and the code as c.
		if (hash != null)
			return baseUrl + "r?_r=minigame_end_android&id=" + matchId + "&hash=" + hash;
		else
			return baseUrl + "r?_r=minigame_end_android&id=" + matchId + "&r=" + resultScore + "&c=" + challengeCode;
	}

	/**
	 * Parses the response as a URI and reads its id and c query parameters; for example
	 * "...?id=42&c=abc" gives match 42 and code "abc". A missing or unparsable id defaults to 0,
	 * which counts as no challenge and yields null.
	 */
	public static MinigameChallenge fromResponseString(String responseString) {
		MinigameChallenge ret = new MinigameChallenge();

		Logger.logVerbose(className, "createFromResponseString(" + responseString + ")");

		Uri uri = Uri.parse(responseString);
		ret.matchId = MiscUtils.parseLongOrDefault(uri.getQueryParameter("id"), 0L);
		ret.challengeCode = uri.getQueryParameter("c");

		if (ret.matchId == 0)
			ret = null;

		return ret;
	}

	public void save(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("id", matchId);
		editor.putString("challenge", challengeCode);
		editor.putInt("result", resultScore);
		editor.commit();
	}

	/**
	 * Each stored value falls back to the current field, so on a fresh instance a missing key
	 * leaves id 0, code null and score 0.
	 */
	public void restore(SharedPreferences preferences) {
		matchId = preferences.getLong("id", matchId);
		challengeCode = preferences.getString("challenge", challengeCode);
		resultScore = preferences.getInt("result", resultScore);
	}

	public void saveTo(Activity activity) {
		save(activity.getSharedPreferences(MinigameChallenge.class.getSimpleName(), 0));
	}

	public static MinigameChallenge load(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(MinigameChallenge.class.getSimpleName(), 0);
		MinigameChallenge ret = new MinigameChallenge();
		ret.restore(preferences);
		// An id of 0 means nothing was saved or the file was cleared, so callers get null rather
		// than an empty challenge.
		if (ret.matchId == 0)
			ret = null;
		return ret;
	}

	public static void clear(Activity activity) {
		SharedPreferences.Editor editor = activity.getSharedPreferences(MinigameChallenge.class.getSimpleName(), 0).edit();
		editor.clear();
		editor.commit();
	}

	public void setResultScore(int resultScore) {
		this.resultScore = resultScore;
	}

}
