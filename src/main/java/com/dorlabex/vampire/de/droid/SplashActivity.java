/*
 * Runs a six-second splash: the view fades in over 2 s, stays opaque for 2 s and fades out over 2
 * s. Then the activity finishes and starts MainActivity. Each phase begins from the previous
 * animation's end callback, so the phases run one after another.
 */
package com.dorlabex.vampire.de.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class SplashActivity extends Activity {

	private View splashView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		splashView = findViewById(R.id.splash);

		fadeIn();
	}

	private void fadeIn() {
		animateAlpha(splashView, 0f, 1f, 2000, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				holdSplash();
			}
		});
	}

	private void holdSplash() {
		// A 1-to-1 alpha animation changes nothing visible; it only times the 2-second pause
		// between the fades.
		animateAlpha(splashView, 1f, 1f, 2000, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				fadeOut();
			}
		});
	}

	private void fadeOut() {
		animateAlpha(splashView, 1f, 0f, 2000, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				goToMain();
			}
		});
	}

	private void animateAlpha(View target, float from, float to, long duration, Animation.AnimationListener listener) {

		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		// fillAfter keeps each phase's final alpha, so the view stays transparent after the
		// fade-out and doesn't flash back before the activity closes.
		animation.setFillAfter(true);
		animation.setAnimationListener(listener);

		target.startAnimation(animation);
	}

	private void goToMain() {
		// Finishing first takes the splash out of the back stack, so back from MainActivity won't
		// return here.
		finish();
		Intent intent = new Intent(getApplication(), MainActivity.class);
		startActivity(intent);
	}
}
