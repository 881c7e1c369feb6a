/*
 * Builds a title-less dialog for a download ad: a head with the app icon and name, the
 * description, an optional strip of pictures that scrolls sideways, and two buttons. The pictures
 * load in the background while the dialog already shows. The ok button starts the APK download
 * through AdsMogoUtilTool, counts the click and saves the package name through the adapter, then
 * closes; cancel only closes.
 */
package com.adsmogo.adview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adsmogo.adapters.PublicCustomAdapter;
import com.adsmogo.util.AdsMogoUtilTool;

import java.util.List;

/**
 * The custom ads' own dialog of a download ad: the app's icon, name, description and
 * pictures; its download button fetches the APK and counts the click.
 */
public class ShowInfoDialog extends Dialog {

	public ShowInfoDialog(final int type, final String cid, AdsMogoLayout layout, final Context context, Drawable appIcon,
			final String appName, String appDes, List<String> images, final String link, boolean landscape,
			final PublicCustomAdapter adapter) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout head = new LinearLayout(context);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(appIcon);
		// sizes are in dp, turned into pixels by the density: at density 1.5 the icon is 72 x 72
		// px.
		head.addView(icon, (int) (48 * density), (int) (48 * density));
		TextView name = new TextView(context);
		name.setText(appName);
		name.setTextSize(18);
		head.addView(name);
		root.addView(head);
		TextView des = new TextView(context);
		des.setText(appDes);
		root.addView(des);
		// with a null list the dialog has no picture strip.
		if (images != null) {
			HorizontalScrollView scroll = new HorizontalScrollView(context);
			LinearLayout strip = new LinearLayout(context);
			// pictures are 104x156, laid lower in landscape
			int h = (int) ((landscape ? 104 : 156) * density);
			for (String url : images) {
				ImageView image = new ImageView(context);
				image.setAdjustViewBounds(true);
				// each picture has a fixed height and wraps its width; setAdjustViewBounds lets
				// the width follow the picture's proportions once it is loaded.
				strip.addView(image, LinearLayout.LayoutParams.WRAP_CONTENT, h);
				ShowFullDialog.loadImage(image, url, null);
			}
			scroll.addView(strip);
			root.addView(scroll);
		}
		LinearLayout buttons = new LinearLayout(context);
		Button download = new Button(context);
		download.setText(android.R.string.ok);
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the download starts before the click is counted, and the dialog closes only
				// after both.
				AdsMogoUtilTool.downloadAPK(type, cid, link, appName, context);
				adapter.sendCountClick();
				adapter.saveCurPkName();
				dismiss();
			}
		});
		Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(download);
		buttons.addView(cancel);
		root.addView(buttons);
		setContentView(root);
	}
}
