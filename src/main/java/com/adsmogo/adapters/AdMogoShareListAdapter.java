/*
 * Lists the installed apps that can receive the ad link as a plain-text share and shows each one
 * as a clickable row. The constructor queries the package manager once for activities that answer
 * an ACTION_SEND intent carrying the link, and it stores each match with its own copy of that
 * intent. getView turns a stored item into a row with the app's icon, its label and a fixed arrow
 * image. Tapping the row starts the intent, which has been pinned to that one activity. If the
 * context, the link or the package manager is null, no list is built and the adapter shows
 * nothing.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adsmogo.model.obj.AdsMogogShareItem;
import com.adsmogo.util.AdsMogoScreenCalc;

import java.util.ArrayList;
import java.util.List;

public class AdMogoShareListAdapter extends BaseAdapter {
	private String adLink;
	private Context context;
	private ArrayList<AdsMogogShareItem> itemList;
	private PackageManager packageManager;
	private final static int SHARE_MODEL_EMAIL = 0x200;
	
	private final static int SHARE_MODEL_BROWSER = 0x201;
	
	@SuppressWarnings("static-access")
	public AdMogoShareListAdapter(Context context, String adLink) {
		this.context = context;
		this.adLink = adLink;	
		// This must be set before getAllShareApp runs, because the query uses it, and so does the
		// later loading of each row's icon and label.
		packageManager = this.context == null ? null : this.context.getPackageManager();
		itemList = getAllShareApp();
	
	}

	private ArrayList<AdsMogogShareItem> getAllShareApp()
	{
		// A null list rather than an empty one comes back here, and getCount turns that null into
		// zero rows.
		if(context == null || adLink == null|| packageManager == null){
			return null;
		}
		List<ResolveInfo> packList ;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); 
		intent.putExtra(Intent.EXTRA_SUBJECT, ""); 
		intent.putExtra(Intent.EXTRA_TEXT, adLink);                      
		ArrayList<AdsMogogShareItem> itemList = new ArrayList<AdsMogogShareItem>();
		packList= packageManager.queryIntentActivities(intent, 0);
		System.out.println(">>>>>>>>>>>>>>>>>packList>"+packList.size());
		for(ResolveInfo re : packList)
		{
			// Each item gets its own clone because getViewByResolveInfo later sets a target class
			// on the intent. With one shared intent, every row would open whichever app was set
			// last.
			Intent i = (Intent) intent.clone();
			// Every item built here is tagged SHARE_MODEL_EMAIL, whichever app it resolves to.
			AdsMogogShareItem item = new AdsMogogShareItem(re, i, SHARE_MODEL_EMAIL);
			itemList.add(item);
		}
		return itemList;
			
	}
	
	@Override
	public int getCount() {
		return itemList == null ?0:itemList.size();
		
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is built on every call and convertView is not reused. itemList is non-null
		// whenever getCount is above zero, so this get is reached only with a list.
		final AdsMogogShareItem item = itemList.get(position);
		return getViewByResolveInfo(item.getResolveInfo(), item.getIntent(), item.getType());
	}
	
	private LinearLayout getViewByResolveInfo(ResolveInfo re, Intent intent, int model)
	{
		// Pinning the intent to this package and activity makes startActivity open that app
		// directly, with no chooser. The stored intent is changed in place, and repeat calls set
		// the same values.
		intent.setClassName(re.activityInfo.packageName, re.activityInfo.name);		
		// The context is cast to Activity here, so an adapter built with any other kind of Context
		// throws ClassCastException when its first row is drawn.
		double density = AdsMogoScreenCalc.getDensity((Activity) context);
		// The icon's side is 40 units and the label height is 25 units, both scaled by the screen
		// density so rows keep the same physical size.
		double w = AdsMogoScreenCalc.convertToScreenPixels(40, density);
		double h = AdsMogoScreenCalc.convertToScreenPixels(25, density);
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(
				new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ImageView imageview = new ImageView(context);
		imageview.setImageDrawable(re.loadIcon(packageManager));
		LinearLayout.LayoutParams image_param = new LinearLayout.LayoutParams((int)w, (int)w);
		image_param.gravity=Gravity.CENTER_VERTICAL;
		image_param.setMargins(0, 0, 15, 0);
		layout.addView(imageview,image_param);
		
		TextView textview = new TextView(context);
		textview.setText(re.loadLabel(packageManager));
		textview.setTextSize(15);
		textview.setSingleLine(true);
		textview.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT)
				);
		textview.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, (int)h);
		text_params.gravity=Gravity.CENTER_VERTICAL;
		layout.addView(textview, text_params);		
		
		ImageView iconview = new ImageView(context);
		iconview.setImageDrawable(new BitmapDrawable(getClass().getResourceAsStream("/com/adsmogo/assets/webview_item_icon.png")));
		// The arrow sits in a RelativeLayout that fills the rest of the row. ALIGN_PARENT_RIGHT
		// pushes it to the row's right edge however long the label is.
		RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlP.addRule(RelativeLayout.CENTER_VERTICAL);
		rlP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeLayout.addView(iconview,rlP);
		
		LinearLayout.LayoutParams IconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		IconParams.gravity=Gravity.CENTER_VERTICAL;
		layout.addView(relativeLayout,IconParams);
			
		layout.setPadding(30,7,30,7);
		// The click listener reads the intent back from this tag, so the target the listener
		// launches is the one stored on the row.
		layout.setTag(intent);
		// Each row loads this image once. On a click the row's background switches to it as a
		// selection highlight before the app is launched.
		final BitmapDrawable itemClickBg = new BitmapDrawable(getClass().getResourceAsStream("/com/adsmogo/assets/webview_item_selected.png"));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemClickBg != null){
					v.setBackgroundDrawable(itemClickBg);
				}
				Intent i = (Intent)v.getTag();
				context.startActivity(i);
			}
		});
		return layout;
	}

}
