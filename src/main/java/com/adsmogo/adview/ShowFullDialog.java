package com.adsmogo.adview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.adsmogo.adapters.FractalAdapter;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.io.InputStream;
import java.net.URL;

/**
 * Fractal's own dialogs: the interstitial picture (shown, it counts the impression) and the
 * picture a click shows.
 */
public class ShowFullDialog {
	private Activity activity;

	public ShowFullDialog(Activity activity) {
		this.activity = activity;
	}

	/** the interstitial: a tap opens link, if any */
	public void showFullAdDialog(String imgUrl, final String link, final FractalAdapter adapter) {
		final Dialog dialog = dialog(imgUrl, new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						adapter.sendImp();
					}
				}.start();
			}
		});
		dialog.findViewById(android.R.id.icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (!TextUtils.isEmpty(link)) {
					Intent intent = new Intent(activity, AdsMogoWebView.class);
					intent.putExtra("link", link);
					activity.startActivity(intent);
				}
			}
		});
	}

	/** a picture; a tap closes it */
	public void showClickDialog(String imgUrl) {
		final Dialog dialog = dialog(imgUrl, null);
		dialog.findViewById(android.R.id.icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/** a dialog with the picture, shown once it loaded; then onShown runs */
	private Dialog dialog(String imgUrl, final Runnable onShown) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final ImageView image = new ImageView(activity);
		image.setId(android.R.id.icon);
		dialog.setContentView(image);
		loadImage(image, imgUrl, new Runnable() {
			public void run() {
				if (activity.isFinishing())
					return;
				dialog.show();
				if (onShown != null)
					onShown.run();
			}
		});
		return dialog;
	}

	/** fetches the picture off the UI thread; onLoaded runs on it once the picture is set */
	static void loadImage(final ImageView view, final String url, final Runnable onLoaded) {
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Drawable d = Drawable.createFromStream(in, "src");
					in.close();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							view.setImageDrawable(d);
							if (onLoaded != null)
								onLoaded.run();
						}
					});
				} catch (Exception e) {
					L.w(AdsMogoUtil.ADMOGO, "picture " + url + " not loaded: " + e);
				}
			}
		}.start();
	}
}
