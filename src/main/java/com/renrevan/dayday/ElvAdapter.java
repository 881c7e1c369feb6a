/*
 * Shows an episode list grouped by month in an expandable list. Each group has exactly one child
 * row, filled with one full-width button per episode title of that group. A click calls
 * ShowTv.start with the group and episode index, and expanding a group calls ShowTv.loadMonth, so
 * the context must be an Activity that is a ShowTv. Views are inflated anew on every call and
 * convertView is not reused.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * 视频分集显示的adapter
 */
public class ElvAdapter  extends BaseExpandableListAdapter {
    ArrayList<ElvObject> objs;
    Context context;
    float density;
    String videoid;
    int site,type;
    ElvAdapter(Context context,ArrayList<ElvObject> objs,String videoid,int site,int type){
        this.objs=objs;
        this.context=context;
        DisplayMetrics dm=new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        density=dm.density;
        this.videoid=videoid;
        this.site=site;
        this.type=type;
    }
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the whole title list of the group, since its single child row shows all of its
		// episodes.
		return objs.get(groupPosition).nums;
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Always 0 in practice, as each group has one child.
		return childPosition;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View childView= LayoutInflater.from(context).inflate(R.layout.elvchildview, null);
		AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		childView.setLayoutParams(params);
		LinearLayout subview=(LinearLayout)childView.findViewById(R.id.subview);
		ProgressBar addpb=(ProgressBar)childView.findViewById(R.id.addpb);
		// Buttons are added in list order, so button i shows title i and passes i to ShowTv.start.
		for(int i=0;i<objs.get(groupPosition).nums.size();i++){
			final int index=i;
			Button bt=new Button(context);
			LinearLayout.LayoutParams gvparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			gvparams.setMargins(10, 5, 0, 0);
			bt.setLayoutParams(gvparams);
			bt.setGravity(Gravity.CENTER_VERTICAL);
			bt.setSingleLine();
			bt.setBackgroundResource(R.drawable.btback);
			bt.setTextColor(Color.WHITE);
			bt.setEllipsize(TextUtils.TruncateAt.END);
			bt.setText(objs.get(groupPosition).nums.get(index));
			bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((ShowTv)context).start(groupPosition, index);
				}
			});
			subview.addView(bt);
		}
		// The group's showPb decides whether the loading bar is shown, and it is set again on
		// every call.
		if(objs.get(groupPosition).showPb){
			addpb.setVisibility(View.VISIBLE);
		}else{
			addpb.setVisibility(View.GONE);
		}
		return childView;
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;//一个月份一个Item
	}
	@Override
	public Object getGroup(int groupPosition) {
		return objs.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return objs.size();
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LayoutInflater factory=LayoutInflater.from(context);
		View v;
		// Expanded and collapsed groups use different layouts, chosen on each call.
		if(isExpanded){
			v=factory.inflate(R.layout.elvgroup_expand, null);
		}else{
			v=factory.inflate(R.layout.elvgroup, null);
		}
		TextView tv=(TextView)v.findViewById(R.id.groupname);
		tv.setText(objs.get(groupPosition).groupName);
		return v;
	}
	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they do not stay with an item when objs changes.
		return false;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	@Override
	public void onGroupExpanded(int groupPosition) {
		// Expanding a group also asks ShowTv to load that month's episodes.
		super.onGroupExpanded(groupPosition);
		((ShowTv)context).loadMonth(groupPosition);
	}
    
}
