/*
 * Drives one minigame round as a process-wide singleton. start shows the loading overlay on the
 * AdvertiseActivity and fetches a challenge over HTTP in a ResultFetchTask. On delivery the task
 * clears the stored activity, parses the body into pendingChallenge, and either launches the game
 * or shows a network error dialog. finishWithScore later attaches the score, saves the challenge
 * and loads its end URL in MainActivity's web view.
 */
package com.dorlabex.vampire.de.droid.minigame;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.dorlabex.vampire.de.droid.MainActivity;
import com.dorlabex.vampire.de.droid.R;
import com.dorlabex.vampire.de.droid.minigame.ringo.AdvertiseActivity;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MinigameController {

	private static final MinigameController instance = new MinigameController();

	private MinigameChallenge pendingChallenge;
	private AdvertiseActivity advertiseActivity;

	private final String logTag = toString();

	public static MinigameController getInstance() {
		return instance;
	}

	private MinigameController() {
	}

	private void reset() {
		this.pendingChallenge = null;
		this.advertiseActivity = null;
	}

	public void start(AdvertiseActivity advertiseActivity) {
		this.reset();
		this.advertiseActivity = advertiseActivity;
		this.advertiseActivity.setLoading(true);
		String uuid = MainActivity.getUuid();
		String startUrl = MainActivity.baseUrl + "r?_r=minigame_start_android&uuid=" + uuid;
		new ResultFetchTask().execute(startUrl);
	}

	/**
	 * Does nothing unless a challenge was delivered and not yet finished. The challenge is saved
	 * before the web view loads the end URL. The controller is then reset, so a second call is
	 * ignored.
	 */
	public void finishWithScore(MainActivity activity, int score) {
		if (pendingChallenge != null) {
			pendingChallenge.setResultScore(score);
			pendingChallenge.saveTo(activity);
			String url = pendingChallenge.buildEndUrl();

			activity.clearWebView();
			activity.getWebView().loadUrl(url);
			reset();
		}
	}

	private void showNetworkError(Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(MiscUtils.getStringRes(R.string.network_error));
		alert.setMessage(MiscUtils.getStringRes(R.string.minigame_error_message));
		alert.setPositiveButton(MiscUtils.getStringRes(R.string.ok), null);
		alert.create().show();
	}

	public class ResultFetchTask extends AsyncTask<String,Integer,String>  {
		@Override
		protected String doInBackground(String... urls) {
			return this.download(urls);
		}

		@Override
		protected void onPostExecute(String result) {
			deliverResult(result);
		}

		/**
		 * Runs on the background thread and reads only an HTTP 200 response, as UTF-8. Any other
		 * status, or any exception (which is logged), leaves the result null.
		 */
		protected String download(String... urls) {
			String result = null;
			try {
				String url = urls[0];
				DefaultHttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(new HttpGet(url));
				if (response.getStatusLine().getStatusCode() == 200) {
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					result = new String(bytes, "UTF-8");
				}
			} catch (Exception e) {
				Logger.logVerboseThrowable(logTag, "", e);
			}
			return result;
		}

		/**
		 * Runs from onPostExecute on the UI thread. The activity is captured before reset clears
		 * it. pendingChallenge is assigned after the reset, so it survives until finishWithScore.
		 * A null body, or a response without a nonzero id, both end in the error dialog.
		 */
		protected void deliverResult(String result) {
			final AdvertiseActivity activity = MinigameController.this.advertiseActivity;
			MinigameController.this.reset();

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.hideLoading();
					}
				});

				pendingChallenge = result != null ? MinigameChallenge.fromResponseString(result) : null;
				if (pendingChallenge == null)
					showNetworkError(activity);
				else
					activity.launchGame();
			}
		}
	}

}
