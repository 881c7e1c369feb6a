/*
 * Extends SimpleAdapter so image columns may hold a drawable resource id or a Bitmap; for other
 * views the binder returns false, so SimpleAdapter's default binding applies.
 */
package com.renrevan.dayday;

import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/** A SimpleAdapter whose ImageViews take a drawable id, a Bitmap or null. */
public class ListAdapter extends SimpleAdapter {
	public ListAdapter(Context context, java.util.List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(IMAGES);
	}

	static final ViewBinder IMAGES = new ViewBinder() {
		public boolean setViewValue(View view, Object data, String text) {
			if (!(view instanceof ImageView))
				return false;
			// A null value is not an Integer, so it reaches setImageBitmap(null), which clears the
			// image.
			if (data instanceof Integer)
				((ImageView) view).setImageResource((Integer) data);
			else
				((ImageView) view).setImageBitmap((Bitmap) data);
			return true;
		}
	};
}
