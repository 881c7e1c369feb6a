/*
 * Shows favourite rows through the image-aware ListAdapter and connects each row's button1 to the
 * hosting screen's delete for that row's position.
 */
package com.renrevan.dayday;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Favourite rows; each row's delete button removes it through Fav.delete. */
public class FavAdapter extends ListAdapter {
	private Context context;

	public FavAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Kept only for the cast in the click listener, which assumes a Fav context; any other
		// context fails on the first click, not at construction.
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Set anew on each getView so a recycled row deletes its current position.
		v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				((Fav) context).delete(position);
			}
		});
		return v;
	}
}
