/*
 * Shows the saved favourites list and keeps it in step with the "fav" table of database "dd".
 * During setup each row is read newest id first and posted to the handler as message 4. The
 * handler appends it to listItems and starts a thread that downloads its cover. That thread posts
 * message 5 to put the finished item back at its index. The clear button deletes every row on a
 * worker thread, and message 6 then empties the list. Tapping a row opens ShowTv with the row's
 * fields, and delete(position) removes a single entry.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class Fav extends Activity{
	LinearLayout home,channel,search,fav,more;
	Common common;
	ListView listView1;
	Handler handler;
	/**
	 * Backs listAdapter; it is changed only by the handler cases and delete, each followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String,Object>> listItems=new ArrayList<HashMap<String,Object>>();
	FavAdapter listAdapter;
	Button clear_fav;
	
	DBHelper dbHelper;
	SQLiteDatabase db;
	int lastItem;
	ExitReceiver exitReceiver;//退出接收器
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav);
		init(this);
		LinearLayout ad=(LinearLayout)findViewById(R.id.ad);
		Common.LoadAd(this, ad);
		
		// Registered for the action named by R.string.exitFilter; onDestroy unregisters it, so the
		// two calls must stay paired.
		exitReceiver=new ExitReceiver(this);
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, intentFilter);
	}
	private void init(final Context context) {
		common=new Common(context);
		home=(LinearLayout)findViewById(R.id.home);
		channel=(LinearLayout)findViewById(R.id.channel);
		search=(LinearLayout)findViewById(R.id.search);
		fav=(LinearLayout)findViewById(R.id.fav);
		more=(LinearLayout)findViewById(R.id.more);
		listView1=(ListView)findViewById(R.id.listView1);
		clear_fav=(Button)findViewById(R.id.clear_fav);
		// Tabs and target classes are matched by array position, so both arrays must keep the same
		// order.
		common.setMenuListener(
				new LinearLayout[]{home,channel,search,fav,more},
				new Class[]{Main.class,Channel.class,Search.class,Fav.class,More.class});	
		fav.setBackgroundResource(R.drawable.menu_selected);
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				switch (msg.what) {
				
				// Hides and reshows the list around the refresh; nothing in this class posts what
				// 0.
				case 0:
					listView1.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					listView1.setVisibility(View.VISIBLE);
					break;
				case 3:
					Toast.makeText(context, "网络不通或服务器正在维护，请稍候再试！", Toast.LENGTH_LONG).show();
					break;
				case 4:
					final HashMap<String,Object> map=(HashMap<String, Object>) bundle.getSerializable("hashmap");
					listItems.add(map);
					listAdapter.notifyDataSetChanged();
					// The new item's position, captured right after the append; the third
					// favourite row, for example, gets index 2. Message 5 finds the row by its
					// map instead, as a delete may have moved it.
					final int index=listItems.size()-1;
					// load the cover picture in the background, then replace the item
					new Thread(){
						public void run() {
							
							// The "pic" entry starts as the R.drawable.loadpic resource id set
							// during loading and becomes a Bitmap here.
							Bitmap bmp=DownPic.getBmp(map.get("picurl").toString());
							map.put("pic", bmp);
							
							Message message=handler.obtainMessage(5);
							Bundle bundle=new Bundle();
							bundle.putInt("index", index);
							
							bundle.putSerializable("hashmap",map);
							message.setData(bundle);
							handler.sendMessage(message);
							
						};
					}.start();
					
					
					break;
				case 5:
					// If the row was deleted, or the list cleared by message 6, before the cover
					// arrives, indexOf gives -1, set throws and the result is dropped.
					try {
						HashMap<String,Object> row=(HashMap<String, Object>) bundle.getSerializable("hashmap");
						listItems.set(listItems.indexOf(row),row);
						listAdapter.notifyDataSetChanged();
					} catch (Exception e) {}
					break;
				case 6:
					listItems.clear();
					listAdapter.notifyDataSetChanged();
					Toast.makeText(Fav.this, "已清空收藏夹", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// Keys bind to view ids by position: "pic" to R.id.pic, "title" to R.id.title, and so on.
		listAdapter=new FavAdapter(this,listItems,R.layout.favitem, new String[]{"pic","title","year","intro"},new int[]{R.id.pic,R.id.title,R.id.year,R.id.intro});
		listView1.setAdapter(listAdapter);
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String,Object> map=listItems.get(position);
				// "type" and "site" were stored as ints and are rebuilt through toString and
				// parseInt; ShowTv receives them as int extras.
				int type=Integer.parseInt(map.get("type").toString());
				
				Intent intent=new Intent();
				intent.setClass(context, ShowTv.class);
				intent.putExtra("type",type);
				intent.putExtra("title",map.get("title").toString());
				intent.putExtra("director",map.get("director").toString());
				intent.putExtra("actor",map.get("actor").toString());
				intent.putExtra("area",map.get("area").toString());
				intent.putExtra("picurl",map.get("picurl").toString());
				intent.putExtra("videoid",map.get("videoid").toString());
				intent.putExtra("year",map.get("year").toString());
				intent.putExtra("intro",map.get("intro").toString());
				intent.putExtra("vid",map.get("vid").toString());
				intent.putExtra("site",Integer.parseInt(map.get("site").toString()));
				context.startActivity(intent);
			}
			
		});
		
		// The handle stays open in db for the life of the activity, because delete and the clear
		// thread use it; onDestroy closes it.
		dbHelper=new DBHelper(this,"dd");
		db=dbHelper.getWritableDatabase();
		// The reads below use positional indexes into this projection, e.g. 10 is "id" (kept as
		// "dbid") and 7 is "leid" (kept as "videoid"), so reordering the columns breaks them.
		Cursor cursor=db.query("fav", new String[]{"name","type","area","director","actor","intro","picurl","leid","year","site","id","vid"}, null, null, null, null, "id desc");
		while(cursor.moveToNext()){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("dbid", cursor.getInt(10));
			map.put("pic", R.drawable.loadpic);
			map.put("title", cursor.getString(0));
			map.put("year", cursor.getString(8));
			map.put("intro", cursor.getString(5));
			map.put("videoid", cursor.getString(7));
			map.put("area",cursor.getString(2));
			map.put("type", cursor.getInt(1));
			map.put("site", cursor.getInt(9));
			map.put("actor", cursor.getString(4));
			map.put("director",cursor.getString(3));
			map.put("picurl",cursor.getString(6));
			map.put("vid",cursor.getString(11));
			
			
			// onCreate runs on the main thread, so these messages are handled after setup returns
			// and in query order.
			Message message=handler.obtainMessage(4);
			Bundle bundle=new Bundle();
			bundle.putSerializable("hashmap",map);
			message.setData(bundle);
			handler.sendMessage(message);
			
		}
		cursor.close();
		
		clear_fav.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new Thread(){
					public void run() {
						// The list is cleared only when message 6 arrives afterwards, never before
						// the rows are gone.
						db.delete("fav", null, null);
						handler.sendEmptyMessage(6);
					};
				}.start();
				
			}
			
		});
	}
	/**
	 * position must be a valid index into listItems; the row is deleted by its "dbid" (the table's
	 * id), then removed from the list.
	 */
	public void delete(int position){
		String dbid=listItems.get(position).get("dbid").toString();
		db.delete("fav", "id=?", new String[]{dbid});
		listItems.remove(position);
		listAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is handed to common.backKey and always consumed; other keys get the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			common.backKey();
			handled=true;
		}
		else {
			handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(exitReceiver);
		// The database is closed before its helper, after the receiver is unregistered.
		db.close();
		dbHelper.close();
		Common.Destroy(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item ids 0 and 1 are the cases in onOptionsItemSelected; the third argument only orders
		// them.
		menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case 0:
			
			Intent intent=new Intent(this,Setting.class);
			startActivity(intent);
			break;
		case 1:
			Intent intent2=new Intent(this,DownActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	public void onResume() {
		super.onResume();
		// Analytics calls are paired, resume here and pause in onPause.
		MobclickAgent.onResume(this);
		}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		}
}
