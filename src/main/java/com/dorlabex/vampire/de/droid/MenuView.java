/*
 * Builds a slide-in menu of image buttons placed absolutely on a 320-unit design grid, scaled to
 * the screen. Each button's tag is its drawable id. onMenuClick maps that tag through pageForTag
 * to a page name: "CLOSE" dismisses the menu and any other name is passed to
 * MainActivity.openPage. The view starts GONE, and show and hide check visibility first, so each
 * slide animation and its sound run only on a real state change. The constructor's context must be
 * a MainActivity.
 */
package com.dorlabex.vampire.de.droid;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.dorlabex.vampire.de.droid.misc.ScreenMetrics;

public class MenuView extends ScrollView {

    // メインアクティビティ
    private MainActivity activity;
    
    // コンストラクタ
    public MenuView(Context context) {
        super(context);
        
        // アクティビティを保存
        this.activity = (MainActivity)context;
        
        // レイアウトの作成
        buildLayout();
    }
    
    // 表示
    public void show() {
        if(this.getVisibility() != View.VISIBLE) {
            // The scroll resets to the top before sliding in, so a reopened menu always starts at
            // its first row.
            this.scrollTo(this.getScrollX(), 0);
            
            slideIn(this);
            activity.getSoundManager().playSEMenuOpen();
        }
    }

    // 非表示
    public void hide(boolean closeEffect) {
        // Calling this while already GONE does nothing. closeEffect only controls the sound, and
        // dismiss always passes true.
        if(this.getVisibility() != View.GONE) {
            slideOut(this);

            if(closeEffect)
                activity.getSoundManager().playSEMenuClose();
        }
    }
    
    // 閉じる
    public void dismiss() {
        this.hide(true);
    }
    
    // 表示/非表示のトグル
    public void toggle() {
        // An INVISIBLE view counts as not visible here, so toggle opens it.
        if(this.getVisibility() == View.VISIBLE) {
            dismiss();
        }
        else {
            show();
        }
    }
    
    // レイアウトパラメータを作成
    private FrameLayout.LayoutParams createLayoutParams(int w, int h, int left, int top, int right, int bottom) {
        // サイズ比
        final float size = ScreenMetrics.getInstance().getMinSize() / 320.0F;
        
        // レイアウトパラメータを作成
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
            (int)(w * size), (int)(h * size));
        // With START|TOP gravity the left and top margins act as x and y offsets inside the frame;
        // every caller passes 0 for right and bottom.
        param.gravity = Gravity.START | Gravity.TOP;
        param.setMargins(
            (int)(left * size), (int)(top * size),
            (int)(right * size), (int)(bottom * size));
        return param;
    }
    
    // ImageViewの作成
    private ImageView createImage(int res, int w, int h, int left, int top, int right, int bottom) {
        ImageView image = new ImageView(activity);
        image.setImageResource(res);
        image.setLayoutParams(createLayoutParams(w, h, left, top, right, bottom));
        return image;
    }
    
    // Buttonの作成
    private Button createButton(int res, int w, int h, int left, int top, int right, int bottom) {
        Button button = new Button(activity);
        button.setBackgroundResource(res);
        button.setLayoutParams(createLayoutParams(w, h, left, top, right, bottom));
        // The drawable id doubles as the key for pageForTag, so two buttons sharing a drawable
        // would open the same page.
        button.setTag(res);
        
        // リスナーを設定
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuClick(view);
            }
        });
        
        return button;
    }
    
    // メニュー名と遷移先ページをマップする
    private String pageForTag(Object tag) {
        // Any tag not listed falls back to "top". Unboxing requires an Integer tag: a null tag
        // throws NullPointerException and any other type throws ClassCastException.
        String page = "top";
        
        switch( (Integer) tag )
        {
            case R.drawable.menu_btn_close_selector:        page = "CLOSE";                 break;
            case R.drawable.menu_btn_top_selector:          page = "top";                   break;
            case R.drawable.menu_btn_album_selector:        page = "album_top";             break;
            case R.drawable.menu_btn_character_selector:    page = "charintro_top";         break;
            case R.drawable.menu_btn_belongings_selector:   page = "item_top";              break;
            case R.drawable.menu_btn_vstl_selector:         page = "vstl_top";              break;
            case R.drawable.menu_btn_coinshop_selector:     page = "coin_top";              break;
            case R.drawable.menu_btn_itemshop_selector:     page = "shop_item_top";         break;
            case R.drawable.menu_btn_history_selector:      page = "consume_top";           break;
            case R.drawable.menu_btn_freegold_selector:     page = "opentapjoypage";      break;
            case R.drawable.menu_btn_root_selector:         page = "route_top";             break;
            case R.drawable.menu_btn_vhktg_selector:        page = "vhktg_top";             break;
            case R.drawable.menu_btn_vhktg_issue_selector:  page = "vhktg_issue_top";       break;
            case R.drawable.menu_btn_reset_selector:        page = "reset_top";             break;
            case R.drawable.menu_btn_change_selector:       page = "change_name_form";      break;
            case R.drawable.menu_btn_live_selector:         page = "koukando_top";          break;
            case R.drawable.menu_btn_help_selector:         page = "help";                  break;
            case R.drawable.menu_btn_inquiry_selector:      page = "support_form";          break;
        }
        
        return page;
    }
    
    // ボタンクリック
    public void onMenuClick(View view) {
        // ロード先を取得
        String url = pageForTag(view.getTag());
        
        // "CLOSE" is a sentinel that never reaches openPage.
        if("CLOSE".equals(url)) {
            // メニューを閉じる
            dismiss();
        }
        else {
            // コンテンツをロード
            activity.openPage(url);
        }
    }
    
    // レイアウトの作成
    private void buildLayout() {
        // The frame wraps its children, so its height comes from the 434-unit background. At a
        // scale of 1.5 that is 651 pixels, and the ScrollView scrolls when the screen is shorter.
        FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams( 
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT ) );
        
        // 背景画像
        frame.addView(createImage(R.drawable.menu_bg, 320, 434, 0, 0, 0, 0));
        
        // closeボタン
        frame.addView(createButton(
            R.drawable.menu_btn_close_selector, 28, 28, 280, 5, 0, 0));
        
        // マイページ
        {
            // マイページ項目
            frame.addView(createImage(
                R.drawable.menu_mypage, 293, 16, 13, 37, 0, 0));
            
            // Button rows are spaced 30 units apart. The columns start at 13, 112 and 211, which
            // is a 95-unit button plus a 4-unit gap. Each section header sits 22 units above its
            // first row.
            frame.addView(createButton(
                R.drawable.menu_btn_belongings_selector, 95, 24, 13, 59, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_album_selector, 95, 24, 112, 59, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_character_selector, 95, 24, 211, 59, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_vstl_selector, 95, 24, 13, 89, 0, 0));
        }
        
        // ショップ
        {
            // ショップ項目            
            frame.addView(createImage(
                R.drawable.menu_shop, 293, 16, 13, 120, 0, 0));
            
            frame.addView(createButton(
                R.drawable.menu_btn_coinshop_selector, 95, 24, 13, 142, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_itemshop_selector, 95, 24, 112, 142, 0, 0));            
        }
        
        // 設定
        {
            // 設定項目            
            frame.addView(createImage(
                R.drawable.menu_setting, 293, 16, 13, 173, 0, 0));
            
            frame.addView(createButton(
                R.drawable.menu_btn_root_selector, 95, 24, 13, 195, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_change_selector, 95, 24, 112, 195, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_reset_selector, 95, 24, 211, 195, 0, 0));
        }
        
        // サポート
        {
            // サポート項目
            frame.addView(createImage(
                R.drawable.menu_support, 293, 16, 13, 226, 0, 0));
            
            frame.addView(createButton(
                R.drawable.menu_btn_freegold_selector, 95, 24, 13, 248, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_live_selector, 95, 24, 112, 248, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_history_selector, 95, 24, 211, 248, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_vhktg_issue_selector, 95, 24, 13, 278, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_vhktg_selector, 95, 24, 112, 278, 0, 0));            
            frame.addView(createButton(
                R.drawable.menu_btn_help_selector, 95, 24, 211, 278, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_inquiry_selector, 95, 24, 13, 308, 0, 0));
            frame.addView(createButton(
                R.drawable.menu_btn_top_selector, 95, 24, 112, 308, 0, 0));
        }
        
        // The ScrollView fills its parent while the frame inside it keeps its scaled size.
        this.setLayoutParams(
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT ) );
        this.addView(frame);
        
        // Starting GONE means the first show() passes its visibility check and plays the slide-in.
        this.setVisibility(GONE);
    }
    
    // スライドアウト
    public static void slideOut(View view){
        // The view moves down by its own height over 300 ms. getHeight() returns the last laid-out
        // height, and it is 0 for a view that has never been laid out, which makes the offset 0.
        Animation anim = new TranslateAnimation(0, 0, 0, view.getHeight());
        anim.setDuration(300);
        view.setVisibility(View.GONE);
        view.startAnimation(anim);
    }
    
    // スライドイン
    public static void slideIn(View view) {
        // This mirrors slideOut: the view starts one height below its place and rises to it over
        // 300 ms, with visibility set before the animation starts.
        Animation anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
        anim.setDuration(300);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anim);
    }
}
