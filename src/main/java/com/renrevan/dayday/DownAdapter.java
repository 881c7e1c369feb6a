/*
 * Binds download rows to the DownActivity that hosts them. Progress bars take the row value as an
 * integer, buttons show a state label picked by that integer, and other views go to the shared
 * image binder. Each row's three buttons pass their row position back to the activity.
 */
package com.renrevan.dayday;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Download rows: button1 starts or pauses the task and shows its Button_Code state, button2
 * plays it, button3 deletes it.
 */
public class DownAdapter extends ListAdapter {
	/**
	 * Indexed by the integer text bound to a Button, so a state value outside 0..3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final String[] STATES = { "下载", "连接中", "暂停", "断开中" };
	private DownActivity activity;

	public DownAdapter(Context context, ArrayList<MyHashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		// The cast means this adapter can only be built with a DownActivity context; any other
		// context throws ClassCastException here.
		activity = (DownActivity) context;
		// Replaces the IMAGES binder set by the superclass constructor, which is why image views
		// are delegated to it by hand below.
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String text) {
				if (view instanceof ProgressBar)
					((ProgressBar) view).setProgress(Integer.parseInt(text));
				else if (view instanceof Button)
					((Button) view).setText(STATES[Integer.parseInt(text)]);
				else
					return IMAGES.setViewValue(view, data, text);
				return true;
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// Listeners are set on every call, recycled views included, so a reused row acts on its
		// new position and not the one it first showed.
		v.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				activity.start(position);
			}
		});
		v.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				activity.play(position);
			}
		});
		v.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View b) {
				activity.delete(position);
			}
		});
		return v;
	}
}
