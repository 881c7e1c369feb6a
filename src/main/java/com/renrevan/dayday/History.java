/*
 * Lists play history from the "history" table of database "dd" and replays or deletes entries. A
 * worker thread reads the rows newest id first and posts each one as message 1, so only the main
 * thread appends to listItems. Playing a row copies its fields into the s* fields. A thread then
 * resolves the address with Action.getFlvUrl, posting 6 to show a progress dialog and then 7 to
 * play or 8 to report failure. Single deletes and the clear button each ask for confirmation in a
 * dialog first.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class History extends Activity{
	ListView listView1;
	/**
	 * Changed only on the main thread: handler case 1 and the dialog callbacks.
	 */
	ArrayList<MyHashMap<String,Object>> listItems=new ArrayList<MyHashMap<String,Object>>();
	ListAdapter adapter;
	Handler handler;
	DBHelper dbHelper;
	SQLiteDatabase db;
	Common common;
	ProgressDialog pd;
	Button clear_down;
	/**
	 * The selected item's data is held here between play and handler case 7, which sets sUrl from
	 * the lookup's message.
	 */
	String sUrl,salbumid,sVid,sName;
	int sSite,sType;
	/**
	 * Numbers the address lookups; only the answer of the latest one is played or reported.
	 */
	int lookup;
	ExitReceiver exitReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		init(this);
		
		LinearLayout ad=(LinearLayout)findViewById(R.id.ad);
		Common.LoadAd(this, ad);
		
		exitReceiver=new ExitReceiver(this);
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, intentFilter);
	}
	
	
	private void init(final Context context) {
		common=new Common(context);
		listView1=(ListView)findViewById(R.id.listView1);
		clear_down=(Button)findViewById(R.id.clear_down);
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				
				switch (msg.what) {
				case 0:
					listView1.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView1.setVisibility(View.VISIBLE);
					break;
				case 1:
					MyHashMap<String,Object> map=(MyHashMap<String, Object>) bundle.getSerializable("hashmap");
					listItems.add(map);
					
					adapter.notifyDataSetChanged();
					
					break;
				case 4:
					Toast.makeText(History.this, "记录已删除", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(History.this, "记录已清空", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					// A tap made while an earlier lookup was still running replaces its dialog.
					if(pd!=null)
						pd.dismiss();
					pd = new ProgressDialog(History.this);
					pd.setMessage("获取视频地址,请稍候!");
					pd.show();
					break;
				// Playback starts only while the dialog is still showing, so a result that arrives
				// after the dialog was dismissed (e.g. by Back) or after a later tap is dropped.
				case 7:
					if(pd.isShowing()&&msg.arg1==lookup){
						pd.dismiss();
						sUrl=(String)msg.obj;
						Action.playVideo(History.this, sUrl, sName, sVid, sSite, sType, salbumid);
					}
						
					break;
				case 8:
					if(pd.isShowing()&&msg.arg1==lookup){
					pd.dismiss();
					Toast.makeText(History.this, "无法获取视频地址,请重试!", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		
		// Keys bind to views by position: "videoname" to textView1, "lastduration" to textView2,
		// "totalduration" to textView4.
		adapter=new ListAdapter(this,listItems,R.layout.historyitem, new String[]{"videoname","lastduration","totalduration"},new int[]{R.id.textView1,R.id.textView2,R.id.textView4});

		listView1.setAdapter(adapter);
		dbHelper=new DBHelper(context,"dd");
		db=dbHelper.getWritableDatabase();
		new Thread(){
			public void run() {
				// The getters below depend on this column order, indexes 0 to 7, e.g. 2 is
				// "duration", shown as "lastduration".
				Cursor cursor=db.query("history", new String[]{"id","videoname","duration","totalduration","vid","site","type","albumid"}, null, null, null, null, "id desc");
				while(cursor.moveToNext()){
					MyHashMap<String,Object> map=new MyHashMap<String,Object>();
					map.put("dbid", cursor.getInt(0));
					map.put("videoname", cursor.getString(1));
					// Stored durations are milliseconds and are turned into display text by
					// VideoPlayer.millisecondToTime.
					map.put("lastduration", VideoPlayer.millisecondToTime(cursor.getInt(2)));
					map.put("totalduration",VideoPlayer.millisecondToTime(cursor.getInt(3)));
					map.put("vid", cursor.getString(4));
					map.put("site", cursor.getInt(5));
					map.put("type", cursor.getInt(6));
					map.put("albumid", cursor.getString(7));
					
					Message message=handler.obtainMessage(1);
					Bundle bundle=new Bundle();
					bundle.putSerializable("hashmap",map);
					message.setData(bundle);
					handler.sendMessage(message);
				}
				cursor.close();
			};
		}.start();
		
		clear_down.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad=new AlertDialog.Builder(History.this);
				ad.setMessage("确定清空播放记录?");
				ad.setTitle("提示");
				ad.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This callback runs on the main thread, so the list is cleared directly
						// rather than through the handler; message 5 only shows the toast.
						db.execSQL("delete from history;");
						listItems.clear();
						adapter.notifyDataSetChanged();
						handler.sendEmptyMessage(5);
						
					}});
				ad.setNegativeButton("取消",null);
				ad.show();
			}
			
		});
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(position);
			}
			
		});
		// Item ids 0 (play) and 1 (delete) are the cases in onContextItemSelected.
		listView1.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0,0,0,"播放");
				menu.add(0,1,0,"删除");
				
			}
			
		});
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position is the list index of the row that was long-pressed.
		AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
		case 0:
			play(menuInfo.position);
			break;
		case 1:
			delete(menuInfo.position);
			break;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * A bad position or a missing field throws inside the try; the exception is printed and
	 * nothing plays.
	 */
	public void play(final int position){
		
		try {
				MyHashMap<String,Object> map=listItems.get(position);
				sVid=map.get("vid").toString();
				sType=Integer.parseInt(map.get("type").toString());
				sSite=Integer.parseInt(map.get("site").toString());
				sName=map.get("videoname").toString();
				salbumid=map.get("albumid").toString();
				final String vid=sVid;
				final int site=sSite,type=sType,thisLookup=++lookup;
				// resolve the video address in the background, then play or report failure
				new Thread(){
					public void run() {
						// Message 6 is queued before the lookup starts, so the dialog always
						// exists by the time 7 or 8 is handled.
						handler.sendEmptyMessage(6);
						String url=Action.getFlvUrl(vid, site, type, null);
						// Both null and an empty string count as failure.
						if(url==null||url.equals("")){
							handler.obtainMessage(8, thisLookup, 0).sendToTarget();
						}else{
							handler.obtainMessage(7, thisLookup, 0, url).sendToTarget();
						}
					};
				}.start();
		}catch(Exception e){e.printStackTrace();
		}
	}

	/**
	 * The position is captured when the menu item is chosen and used only if the user confirms;
	 * the row is removed from the table by its "dbid" and from the list.
	 */
	public void delete(final int position){
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setMessage("确定删除记录?");
		ad.setTitle("提示");
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int dbid=Integer.parseInt(listItems.get(position).get("dbid").toString());
				db.delete("history", "id='"+dbid+"'", null);
				listItems.remove(position);
				adapter.notifyDataSetChanged();
				handler.sendEmptyMessage(4);
				
			}});
		ad.setNegativeButton("取消", null);
		ad.show();
		
	}
	
	/**
	 * Closes the database after the receiver is unregistered; the load thread and the handlers
	 * also use db.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
		db.close();
		dbHelper.close();
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
