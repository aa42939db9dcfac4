/*
 * Drives MainActivity's header from activity lifecycle calls and from WebView page scripts.
 * Scripts choose a title-image header, a banner header with rotation, or no header, and
 * onResume/onPause start and stop the rotation. The header image view's tag is shared state:
 * banner setters store the drawable ID there and title images store null, and both rotation and
 * click handling read it back to find the current banner. Rotation is a task that re-posts itself
 * every 3000 ms on a Handler. View changes go through runOnUiThread because JavascriptInterface
 * calls arrive on a WebView background thread.
 */
package com.dorlabex.vampire.de.droid;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

public class HeaderController {

    private final static String TAG = HeaderController.class.getSimpleName();

    /**
     * Banners cycle in this order, and after the last entry the rotation wraps back to the first.
     */
    private static final int[] BANNER_ROTATE_LIST = new int[]{
            R.drawable.bnr_community,
            R.drawable.bnr_fbofficial,
            R.drawable.bnr_route,
            R.drawable.bnr_sns,
            R.drawable.bnr_tapjoy
    };

    /**
     * The first banner in the list, shown by setHeaderMypage and setHeaderBanner before rotation
     * begins.
     */
    private static int DEFAULT_BANNER = BANNER_ROTATE_LIST[0];

    private final MainActivity activity;

    /**
     * Replaced on each start and null until the first one, so stopRotatingBanner must check it.
     */
    private Handler bannerRotateHandler;

    public HeaderController(MainActivity activity) {
        this.activity = activity;

        // The left button starts as BACK, and its tag holds the HeaderButton constant rather than
        // an int.
        setHeaderLeftButton(HeaderButton.BACK);
    }

    public void onResume() {
        // Restarts the loop even when the header shows a title image; rotateBanner then does
        // nothing because that tag is not a banner ID.
        startRotatingBanner();
    }

    public void onPause() {
        stopRotatingBanner();
    }

    /**
     * Stopping first clears the previous Handler's pending task, so repeated starts (onResume
     * followed by setHeaderMypage) leave only one loop running.
     */
    private void startRotatingBanner() {
        // 一旦止める
        stopRotatingBanner();

        // バナーローテーション開始
        bannerRotateHandler = new Handler();
        // The first rotation comes after 3000 ms, and run re-posts itself with the same delay
        // until stopRotatingBanner removes it.
        bannerRotateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rotateBanner();
                bannerRotateHandler.postDelayed(this, 3000);
            }
        }, 3000);
    }

    /**
     * The null token removes every pending task of this Handler, including the self-reposting
     * runnable; the handler reference itself is kept.
     */
    private void stopRotatingBanner() {
        // バナーローテーションをキャンセル
        if(bannerRotateHandler != null) {
            // 万一メッセージキューが残っている可能性があるので、すべてキャンセルする
            bannerRotateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The current banner comes from the view's tag, not a field, so a title-image header (tag
     * null) makes each tick a no-op while the loop keeps running.
     */
    private void rotateBanner() {
        final View view = activity.findViewById(R.id.contentHeaderImage);
        if (view == null) {
            return;
        }

        final Object tag = view.getTag();
        final int resourceId = getResourceIDFromTagForBanner(tag);
        if (resourceId == -1) {
            // まだ未設定なら処理しない
            return;
        }

        // 現在のリソースIDがリストに存在するなら、次のIDをセットする
        // 一致しない場合は何もしない
        final int index = getCurrentBannerIndex(resourceId);
        if (index != -1) {
            // With five banners, index 4 (bnr_tapjoy) gives (4 + 1) % 5 = 0, wrapping back to
            // bnr_community.
            final int nextIndex = ((index + 1) % BANNER_ROTATE_LIST.length);
            final int nextResourceId = BANNER_ROTATE_LIST[nextIndex];

            // Uses the banner setter so the tag moves to the new ID, which the next tick and
            // header clicks read.
            setBGResourceForBanner(R.id.contentHeaderImage, nextResourceId);
        }
    }

    /**
     * Linear search that returns -1 when the ID is not one of the rotating banners.
     */
    private int getCurrentBannerIndex(int resourceId) {
        for (int i = 0; i < BANNER_ROTATE_LIST.length; i++) {
            if (BANNER_ROTATE_LIST[i] == resourceId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unknown names fall back to hdr_none, and the null tag marks the header as not a banner, so
     * rotation ticks and header clicks then do nothing. Rotation is not stopped here.
     */
    @JavascriptInterface
    public void setHeaderNormal(String imgSrc) {
        Log.v(TAG, "setHeaderNormal: " + imgSrc);

        setVisibility(R.id.contentHeader, View.VISIBLE);
        setBGResource(R.id.contentHeaderImage, getBGResourceIDForTitleImage(imgSrc), null);

        // ヘッダーの戻るボタンをセット
        setHeaderLeftButton(HeaderButton.BACK);
    }

    /**
     * The only header mode that puts MAIL on the left button.
     */
    @JavascriptInterface
    public void setHeaderMypage() {
        Log.v(TAG, "setHeaderMypage");

        setVisibility(R.id.contentHeader, View.VISIBLE);
        setBGResourceForBanner(R.id.contentHeaderImage, DEFAULT_BANNER);

        // ヘッダー左ボタン
        setHeaderLeftButton(HeaderButton.MAIL);

        // バナーの切り替え開始
        startRotatingBanner();
    }

    /**
     * Same as setHeaderMypage except that the left button is BACK.
     */
    @JavascriptInterface
    public void setHeaderBanner() {
        Log.v(TAG, "setHeaderBanner");

        setVisibility(R.id.contentHeader, View.VISIBLE);
        setBGResourceForBanner(R.id.contentHeaderImage, DEFAULT_BANNER);

        // ヘッダーの戻るボタンをセット
        setHeaderLeftButton(HeaderButton.BACK);

        // バナーの切り替え開始
        startRotatingBanner();
    }

    /**
     * Only the container is hidden; the image tag and any running rotation stay as they were.
     */
    @JavascriptInterface
    public void hideHeader() {
        Log.v(TAG, "hideHeader");

        setVisibility(R.id.contentHeader, View.GONE);
    }

    /**
     * The view lookup happens on the calling thread and the change is posted to the UI thread; a
     * missing view is skipped without error.
     */
    private void setVisibility(final int viewId, final int visibility) {
        final View view = activity.findViewById(viewId);
        if (view != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Background and tag are set in the same UI-thread task, so the tag stays in step with the
     * image shown.
     */
    private void setBGResource(final int viewId, final int resId, final Object tag) {
        final View view = activity.findViewById(viewId);
        if (view != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundResource(resId);
                    view.setTag(tag);
                }
            });
        }
    }

    private void setBGResourceForBanner(final int viewId, final int resId) {
        // The resource ID doubles as the tag (boxed as an Integer), which
        // getResourceIDFromTagForBanner reads back.
        setBGResource(viewId, resId, resId);
    }

    private void setHeaderLeftButton(final HeaderButton button) {
        // Stores the HeaderButton constant as the button's tag, so the view carries which action
        // it stands for.
        setBGResource(R.id.btnHeaderLeft, button.getIconRes(), button);
    }


    /**
     * Matching is exact and case-sensitive, and a null or unlisted name falls through to hdr_none.
     */
    private int getBGResourceIDForTitleImage(final String className) {
        return "hdr_address_henkou".equals(className) ? R.drawable.hdr_address_henkou :
                "hdr_aisaredo".equals(className) ? R.drawable.hdr_aisaredo :
                        "hdr_allbum".equals(className) ? R.drawable.hdr_allbum :
                                "hdr_avatar_shop".equals(className) ? R.drawable.hdr_avatar_shop :
                                        "hdr_battle".equals(className) ? R.drawable.hdr_battle :
                                                "hdr_charsel".equals(className) ? R.drawable.hdr_charsel :
                                                        "hdr_closet".equals(className) ? R.drawable.hdr_closet :
                                                                "hdr_coin_rireki".equals(className) ? R.drawable.hdr_coin_rireki :
                                                                        "hdr_coin_shop".equals(className) ? R.drawable.hdr_coin_shop :
                                                                                "hdr_freegold".equals(className) ? R.drawable.hdr_freegold :
                                                                                        "hdr_help".equals(className) ? R.drawable.hdr_help :
                                                                                                "hdr_hikitugi".equals(className) ? R.drawable.hdr_hikitugi :
                                                                                                        "hdr_hikitugi_touroku".equals(className) ? R.drawable.hdr_hikitugi_touroku :
                                                                                                                "hdr_info".equals(className) ? R.drawable.hdr_info :
                                                                                                                        "hdr_item_shop".equals(className) ? R.drawable.hdr_item_shop :
                                                                                                                                "hdr_kyara_shoukai".equals(className) ? R.drawable.hdr_kyara_shoukai :
                                                                                                                                        "hdr_login_bonus".equals(className) ? R.drawable.hdr_login_bonus :
                                                                                                                                                "hdr_mochimono".equals(className) ? R.drawable.hdr_mochimono :
                                                                                                                                                        "hdr_namae_henkou".equals(className) ? R.drawable.hdr_namae_henkou :
                                                                                                                                                                "hdr_otomodachi".equals(className) ? R.drawable.hdr_otomodachi :
                                                                                                                                                                        "hdr_password_henkou".equals(className) ? R.drawable.hdr_password_henkou :
                                                                                                                                                                                "hdr_reset".equals(className) ? R.drawable.hdr_reset :
                                                                                                                                                                                        "hdr_route".equals(className) ? R.drawable.hdr_route :
                                                                                                                                                                                                "hdr_toiawase".equals(className) ? R.drawable.hdr_toiawase :

                                                                                                                                                                                                        R.drawable.hdr_none;
    }


    /**
     * Only Integer tags count as banner IDs; null, a HeaderButton or any other object gives -1.
     */
    private int getResourceIDFromTagForBanner(final Object tag) {
        if (tag != null && (tag instanceof Integer)) {
            return (Integer) tag;
        } else {
            return -1;
        }
    }

    /**
     * Maps the banner in the tag to the page opened on click. bnr_community and bnr_fbofficial
     * open the same page, and a non-banner tag gives null.
     */
    private String getPHPFromTagForBanner(final Object tag) {
        switch (getResourceIDFromTagForBanner(tag)) {
            case R.drawable.bnr_community:
                return "open_fbofficial";
            case R.drawable.bnr_fbofficial:
                return "open_fbofficial";
            case R.drawable.bnr_route:
                return "route_top";
            case R.drawable.bnr_sns:
                return "hitokoto_twitter";
            case R.drawable.bnr_tapjoy:
                return "opentapjoypage";
        }

        return null;
    }

    /**
     * A header showing a title image has a null tag, so clicking it opens nothing.
     */
    public void onClickHeaderImage(final View view) {
        final String phpFile = getPHPFromTagForBanner(view.getTag());
        if (phpFile != null) {
            activity.openPage(phpFile);
        }
    }

    /**
     * Each constant pairs its icon selector with its own click action, which calls into
     * MainActivity.
     */
    public static enum HeaderButton {
        BACK(R.drawable.hdr_btn_modoru_selector) {
            @Override
            public void onClick(final View view, final MainActivity activity) {
                activity.onClickModoru(view);
            }
        },
        MAIL(R.drawable.hdr_btn_mail_selector) {
            @Override
            public void onClick(final View view, final MainActivity activity) {
                activity.onClickMail(view);
            }
        };

        private final int iconRes;

        private HeaderButton(final int iconRes) {
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * Each constant implements this by forwarding to the matching MainActivity click handler.
         */
        public abstract void onClick(final View view, final MainActivity activity);
    }
}
