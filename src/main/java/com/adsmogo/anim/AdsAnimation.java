/*
 * Builds an entrance animation for an ad view from a numeric type code and the screen density.
 * Codes 3 to 6 slide the view from an offset back to its resting place, code 7 fades it in from
 * 0.1 alpha, and each of these runs for 800 ms. Every other code gets a fade with zero duration,
 * so the view shows at once.
 */
package com.adsmogo.anim;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.adsmogo.util.AdsMogoScreenCalc;

/*
 *showAnimation 0 
 *pushLeft 1
 *pushRight 2 
 *scrollUp 3 
 *scrollDown 4
 *slideLeft 5 
 *slideRight 6 
 *blink 7
 * */
public class AdsAnimation {
	/**
	 * Holds the animation from the latest call; each call replaces it and returns that same
	 * object.
	 */
	private Animation animation;

	public Animation setAnimation(int adAnimationType, double screenDensity) {
		switch (adAnimationType) {
		case 3:
			// Starts above the resting spot by the converted 50 (negative y offset) and moves down
			// to 0.
			animation = new TranslateAnimation(0, 0, -AdsMogoScreenCalc.convertToScreenPixels(50,screenDensity), 0);
			animation.setDuration(800);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case 4:
			animation = new TranslateAnimation(0, 0, AdsMogoScreenCalc.convertToScreenPixels(50, screenDensity), 0);
			animation.setDuration(800);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case 5:
			// Starts left of the resting spot by the converted 320 and moves right to 0; case 6
			// mirrors this from the right.
			animation = new TranslateAnimation(-AdsMogoScreenCalc.convertToScreenPixels(320, screenDensity), 0, 0, 0);
			animation.setDuration(800);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case 6:
			animation = new TranslateAnimation(AdsMogoScreenCalc.convertToScreenPixels(320, screenDensity), 0, 0, 0);
			animation.setDuration(800);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case 7:
			animation = new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(800);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		// Catches 0, 1, 2 and any unknown code.
		default:
			animation = new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(0);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		}
		return animation;
	}
}
