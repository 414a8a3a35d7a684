/*
 * Defers a popup's close until an exit animation on one of its views has ended. setExitAnimation
 * must run before dismiss, because dismiss only starts that animation and its end listener does
 * the real PopupWindow dismissal.
 */
package com.velmevo.update;

import android.view.View;
import android.view.animation.Animation;
import android.widget.PopupWindow;

// A PopupWindow that plays its exit animation before it closes
public class DownloadPopup extends PopupWindow {
	private View animatedView;
	private Animation exitAnimation;

	public DownloadPopup(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	public void setExitAnimation(View view, Animation animation) {
		animatedView = view;
		exitAnimation = animation;
	}

	@Override
	public void dismiss() {
		exitAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// This goes to PopupWindow's own dismiss; calling dismiss() here would start the
				// animation again instead of closing.
				DownloadPopup.super.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		animatedView.startAnimation(exitAnimation);
	}
}
