/*
 * Decides which WebView navigations the app handles itself and reacts to page load events.
 * shouldOverrideUrlLoading passes every URL to handleUrl, which gives linkHandler the first chance
 * and then tests a chain of text markers. Each marker either loads another URL, opens an external
 * app or screen, or consumes the link; anything left over goes to TrackingManager and then to the
 * default WebViewClient. Page callbacks show and hide the loading overlay, and onPageFinished
 * records currentUrl, which the sound rule later reads. reset and onActivityResult only forward to
 * linkHandler.
 */
package com.dorlabex.vampire.de.droid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorlabex.vampire.de.droid.a.BillingManager;
import com.dorlabex.vampire.de.droid.minigame.MinigameChallenge;
import com.dorlabex.vampire.de.droid.misc.Logger;
import com.dorlabex.vampire.de.droid.misc.MiscUtils;
import com.dorlabex.vampire.de.droid.trackings.TrackingManager;

public class MainWebViewClient extends WebViewClient {

    // ログ用タグ名
    private final String tag = this.toString();

    // ベースURL
    private static final String baseUrl = MainActivity.baseUrl;
    private static final String topPageUrl = MainActivity.soundLoadUrl;

    // メインアクティビティ
    private final MainActivity activity;

    // 現在のURL
    private String currentUrl;

    // JavaScriptインターフェース
    private final JavaScriptInterface jsInterface;

    // URL・ActivityResultの処理
    private final BillingManager linkHandler;

    // コンストラクタ
    public MainWebViewClient(MainActivity activity) {

        this.activity = activity;
        this.jsInterface = new JavaScriptInterface(activity);
        // A bridge added to a WebView shows in the pages it loads next, so jsif is there from the first page.
        activity.getWebView().addJavascriptInterface(jsInterface, "jsif");
        this.linkHandler = new BillingManager(activity);
    }

    // ローディング画面を表示
    private void showLoading() {

        activity.showProgress(false);
    }

    // ローディング画面を隠す
    private void hideLoading() {

        activity.hideProgress();
    }

    // WebViewを取得する
    private WebView getWebView() {

        return activity.getWebView();
    }

    // URLによって制御
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Logger.logVerbose(tag, "shouldOverrideUrlLoading: " + currentUrl + " -> " + url);

        // ret is true when handleUrl consumed the link, so the decide sound plays only when the
        // WebView goes on to load the URL itself.
        boolean ret = handleUrl(view, url);

        // ページ遷移時効果音処理
        if(ret == false){
            // currentUrl is the last page that finished loading, or null before any has, and
            // equals(null) is false. The sound is skipped only for the single step from topPageUrl
            // straight to baseUrl.
            if(topPageUrl.equals(currentUrl) && baseUrl.equals(url)){
                // この遷移では効果音を鳴らさない
            }else{
                activity.getSoundManager().playSEDecide();
            }
        }

        return ret;
    }

    // URLをハンドルする
    public boolean handleUrl(WebView view, String url) {

        Logger.logVerbose(tag, "shouldOverrideUrlLoadingInternal: " + url);

        // linkHandler runs before every marker test, so a URL it accepts never reaches the
        // branches below.
        if(linkHandler.handleUrl(view, url))
            return true;

        // ミニゲーム結果の送信
        int tgpos = url.indexOf("RINGO");
        // indexOf matches the marker anywhere in the URL, query string included, and is
        // case-sensitive.
        if (tgpos >= 0) {
            // チャレンジを読み込み
            MinigameChallenge ch = MinigameChallenge.load(activity);
            // With no stored challenge there is nothing to submit, so the advertise screen opens
            // and the link is consumed.
            if (ch == null) {
                // チャレンジが無い場合
                activity.openAdvertise();
                return true;
            }
            else {
                final String endUrl = ch.buildEndUrl();
                if(endUrl == null) {
                    // 終了URLが作れない場合はチャレンジを廃棄
                    MinigameChallenge.clear(activity);
                    activity.openAdvertise();
                    return true;
                } else {
                    // 終了URLをロード
                    String msg = MiscUtils.getStringRes(R.string.minigame_uploading);
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    // The challenge stays stored until a page whose URL contains "minigame_result"
                    // finishes loading. If a load whose URL contains "minigame_end_android" fails,
                    // onReceivedError shows the minigame error asset.
                    getWebView().loadUrl(endUrl);
                    return true;
                }
            }
        }

        // アプリ外部でのリンクを開く
        String targetUrl = MiscUtils.substringAfter(url, "OPEN_URL?");

        // A null result means the marker is absent. Otherwise the text after "OPEN_URL?" is
        // percent-decoded, for example "a%2Fb" becomes "a/b", and then opened outside the WebView.
        if( targetUrl != null ) {

            String decodeUrl = MiscUtils.urlDecode(targetUrl);
            MiscUtils.openUrl(activity, decodeUrl);

            return true;
        }

        // WhatsApp
        if(url.indexOf("_r=whatsapp_versionup") >= 0) {

            // アプリがインストール済みか確認
            String spath = "whatsapp_top";
            if(MiscUtils.isAppInstalled("com.whatsapp")) {
                spath = "whatsapp_invoke";
            }
            // アプリ導線の画面へ遷移させる
            String aurl = baseUrl + "r?_r=" + spath;
            // This builds baseUrl + "r?_r=whatsapp_invoke" when the app is installed and baseUrl +
            // "r?_r=whatsapp_top" when it is not.
            getWebView().loadUrl(aurl);
            return true;
        }

        // LINE
        if(url.indexOf("LINE_PROC") >= 0) {

            // アプリがインストール済みか確認
            String spath = "line_top";
            // Same pattern as WhatsApp, but with the line_invoke and line_top routes.
            if(MiscUtils.isAppInstalled("jp.naver.line.android")) {
                spath = "line_invoke";
            }
            // アプリ導線の画面へ遷移させる
            String aurl = baseUrl + "r?_r=" + spath;
            getWebView().loadUrl(aurl);
            return true;
        }

        // LINE起動
        else if(url.indexOf("LINE://") >= 0) {

            // LINEアプリの起動
            MiscUtils.startActivityByClassName(activity,
                    "jp.naver.line.android", "jp.naver.line.android.activity.SplashActivity");
            return true;
        }
        // トップへ戻る
        else if(url.indexOf("GOTOTOP") >= 0) {

            // URLを遷移させる
            getWebView().loadUrl(baseUrl);
            return true;
        }
        // メール起動
        else if (url.startsWith("mailto:")) {

            // Only this branch matches by prefix. The whole mailto URI, including any query,
            // becomes the SENDTO data.
            Uri uri = Uri.parse(url);
            // With no app that handles ACTION_SENDTO, the link is dropped.
            Intent i = new Intent(Intent.ACTION_SENDTO , uri);
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Logger.logVerboseThrowable(tag, "no mail app", e);
            }
            return true;
        }
        else {
            // tracking系のURL処理
            return TrackingManager.getInstance().shouldOverrideUrlLoading(activity, view, url)
                    ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }

    // ページ読み込み開始前
    @Override
    public void onPageStarted (WebView view, String url, Bitmap favicon) {

        Logger.logVerbose(tag, "onPageStarted:" + url);

        // ローディング表示処理
        showLoading();

        // Movieのロード
        if(url.indexOf("MOVIE=ON") >= 0) {
            // WebViewをクリア
            activity.clearWebView();

            // ムービー再生開始
            activity.openMovie();
        }
    }

    // ページ読み込み完了
    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.logVerbose(tag, "onPageFinished:" + url);

        // 現在のURLを保存
        currentUrl = url;

        // ローディング/スプラッシュ画面を非表示
        hideLoading();

        // JavaScriptインターフェースに通知
        jsInterface.onPageFinished(url);

        // Tracking系の計測処理
        TrackingManager.getInstance().onPageFinished(view, url);

        // 結果ページではチャレンジを廃棄
        if(url.indexOf("minigame_result") >= 0) {
            MinigameChallenge.clear(activity);
        }
    }

    // ページの読み込み失敗
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        Logger.logVerbose(tag, "onReceivedError:" + errorCode + ":" + description + ":" + failingUrl);

        // BGMを止める
        activity.getSoundManager().stopBGM();

        // ローディング/スプラッシュ画面を非表示
        hideLoading();

        // Failures whose URL contains "minigame_end_android" get the minigame error page; every
        // other failure gets the generic timeout page.
        if(failingUrl.indexOf("minigame_end_android") >= 0) {
            getWebView().loadUrl("file:///android_asset/minigame_error.html");
        }
        else {
            getWebView().loadUrl("file:///android_asset/browser_timeout.html");
        }
    }

    // 解放処理
    public void reset() {
        linkHandler.dispose();
    }

    // ActivityResult処理
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result is whatever linkHandler reports, so true means it consumed the result.
        return linkHandler.handleActivityResult(requestCode, resultCode, intent);
    }
}
