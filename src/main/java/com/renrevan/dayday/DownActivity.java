/*
 * Lists the download tasks stored in the "down" table and lets the user start or pause, play,
 * delete or clear them, keeping rows current from broadcasts with the action
 * "com.renrevan.dayday". Each row is a MyHashMap whose keys feed both the adapter and the intent
 * sent to DownService. Worker threads load rows, fetch thumbnails and delete records, then post
 * numbered messages to the handler, which changes listItems and refreshes the adapter on the UI
 * thread. init must run before any row action, and onDestroy unregisters both receivers and closes
 * the database.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DownActivity extends Activity {
	ListView listView1;
	/**
	 * Formats byte counts as megabytes with three decimals, e.g. 1572864 bytes divided by 1048576
	 * gives 1.500.
	 */
	DecimalFormat format = new DecimalFormat("0.000");
	Button clear_down;
	/**
	 * Rows backing the adapter; the handler, start and MyReceiver change it on the UI thread,
	 * while the clear and delete threads only read it.
	 */
	ArrayList<MyHashMap<String, Object>> listItems = new ArrayList<MyHashMap<String, Object>>();
	DownAdapter adapter;
	Handler handler;
	MyReceiver receiver;
	ExitReceiver exitReceiver;
	DBHelper dbHelper;
	SQLiteDatabase db;
	/**
	 * Values of a row's Button_Code: rows load as Start, start() sets Connect or Disconnect,
	 * play() checks for Pause, and delete only proceeds on Start.
	 */
	static final int Button_State_Start = 0;// 开始下载
	static final int Button_State_Connect = 1;// 正在连接
	static final int Button_State_Pause = 2;// 暂停
	static final int Button_State_Disconnect = 3;// 断开
	Common common;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downactivity);
		this.init(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
		Common.LoadAd(this, layout);
		exitReceiver = new ExitReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		this.registerReceiver(exitReceiver, filter);
	}

	private void init(final Context context) {
		common = new Common(context);
		listView1 = (ListView) findViewById(R.id.listView1);
		clear_down = (Button) findViewById(R.id.clear_down);
		// Created on the UI thread from onCreate, so it runs messages there; codes are 0 redraw, 1
		// add a row, 2 replace a row with its thumbnail, 3 remove by position, 7 remove a batch,
		// and 4 to 6 and 8 show toasts.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 0:// 刷新listview
					listView1.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					listView1.setVisibility(View.VISIBLE);
					break;
				case 1:// 从listView添加一项,图片为空
					final MyHashMap<String, Object> map = (MyHashMap<String, Object>) bundle
							.getSerializable("hashmap");
					listItems.add(map);
					adapter.notifyDataSetChanged();
					// The index is taken right after the add so the message 2 reply can replace
					// this same slot.
					final int index = listItems.size() - 1;
					new Thread() {
						public void run() {
							Bitmap bmp = DownPic.getBmp(map.get("picurl")
									.toString());
							// The bitmap is stored in the map and the whole map is sent back, so
							// message 2 swaps in a row whose pic is the fetched Bitmap, or null
							// when getBmp fails.
							map.put("pic", bmp);
							Message message = handler.obtainMessage(2);
							Bundle bundle = new Bundle();
							bundle.putInt("index", index);
							bundle.putSerializable("hashmap", map);
							message.setData(bundle);
							handler.sendMessage(message);
						};
					}.start();

					break;
				case 2:// 根据index设置listview图片

					try {
						MyHashMap<String, Object> row = (MyHashMap<String, Object>) bundle
								.getSerializable("hashmap");
						// An index no longer in range throws and is skipped by the empty catch.
						listItems.set(bundle.getInt("index"), row);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					}

					break;
				case 3:// 删除指定标题列表中的一条,删完刷
					int position = bundle.getInt("position");
					listItems.remove(position);
					adapter.notifyDataSetChanged();
					break;
				case 4:// 删除提示

					Toast.makeText(DownActivity.this, "任务已删除",
							Toast.LENGTH_SHORT).show();
					break;
				case 5:// 清空任务提示
					Toast.makeText(DownActivity.this, "任务清空",
							Toast.LENGTH_SHORT).show();
					break;
				case 6:// 有已下载，要求暂停

					final String title = bundle.getString("title");
					Toast.makeText(DownActivity.this, title
							+ " 正在下载,请先暂停!", Toast.LENGTH_SHORT)
							.show();
					break;
				case 7:// 删除未下载项
					@SuppressWarnings("unchecked")
					ArrayList<MyHashMap<String, Object>> dellist = (ArrayList<MyHashMap<String, Object>>) bundle
							.getSerializable("dellist");
					// Rows are removed by an equals match on MyHashMap rather than by position.
					for (MyHashMap<String, Object> deleted : dellist) {
						listItems.remove(deleted);
						adapter.notifyDataSetChanged();
					}
					break;
				case 8:
					Toast.makeText(DownActivity.this, "播放出错！",
							Toast.LENGTH_LONG).show();
				}
			}
		};
		// Keys map in order to views: pic to imageView1, title to textView1, progress to
		// progressBar1, ptext to textView2 and Button_Code to button1.
		adapter = new DownAdapter(this, listItems, R.layout.downitem,
				new String[] { "pic", "title", "progress", "ptext",
						"Button_Code" }, new int[] { R.id.imageView1,
						R.id.textView1, R.id.progressBar1, R.id.textView2,
						R.id.button1 });
		listView1.setAdapter(adapter);
		dbHelper = new DBHelper(context, "dd");
		db = dbHelper.getWritableDatabase();
		/**
		 * 开始把列表初始化
		 */
		new Thread() {
			public void run() {
				// Newest rows come first because of the id desc order; each row is posted as
				// message 1 so the list is only appended to on the UI thread.
				Cursor cursor = db.query(
						"down",
						new String[] { "id", "name", "picurl", "vid", "site",
								"filepath", "filelen", "isfinish", "type",
								"albumid" }, null, null, null, null,
						"id desc");
				while (cursor.moveToNext()) {
					MyHashMap<String, Object> map = new MyHashMap<String, Object>();
					map.put("dbid", cursor.getInt(0));// 0 id
					map.put("title", cursor.getString(1));// 1 name
					map.put("picurl", cursor.getString(2));
					// The loadpic drawable is shown until message 2 replaces pic with the fetched
					// bitmap.
					map.put("pic", R.drawable.loadpic);
					map.put("type", cursor.getInt(8));
					map.put("albumid", cursor.getString(9));
					// A finished task shows 100 and its stored length on both sides, e.g. filelen
					// 3145728 gives 3.000MB/3.000MB.
					if (cursor.getInt(7) > 0) {
						// 任务完成,第6项存filelen,而非下载中的最大值
						map.put("progress", 100);
						String mb = format.format(Double.parseDouble(cursor
								.getString(6)) / (1024 * 1024))
								+ "MB";
						String ptext = mb + "/" + mb;
						map.put("ptext", ptext);
					} else {
						long filelen = 0;
						try {
							filelen = Long.parseLong(cursor.getString(6));
						} catch (Exception e) {
						}
						// An empty or unparsable filelen leaves 0, giving progress 0 and ptext 0.
						if (filelen == 0) {
							map.put("progress", 0);
							map.put("ptext", 0);
						} else {
							File f = new File(cursor.getString(5));
							long length = f.length();
							// Progress is the file's current size over the stored length, e.g.
							// 524288 of 2097152 bytes gives 25 and 0.500MB/2.000MB; a missing file
							// has length 0.
							int progress = (int) (((double) length / filelen) * 100);
							map.put("progress", progress);
							String ptext = format.format(length
									/ (1024 * 1024d))
									+ "MB/"
									+ format.format(filelen / (1024 * 1024d))
									+ "MB";
							map.put("ptext", ptext);
						}
					}
					// Every loaded row starts as not downloading, with the Start button state.
					map.put("isdown", false);
					map.put("site", cursor.getInt(4));
					map.put("vid", cursor.getString(3));
					map.put("filepath", cursor.getString(5));
					map.put("filelen", cursor.getString(6));
					map.put("isfinish", cursor.getInt(7));
					map.put("Button_Code", Button_State_Start);
					Message message = handler.obtainMessage(1);
					Bundle bundle = new Bundle();
					bundle.putSerializable("hashmap", map);
					message.setData(bundle);
					handler.sendMessage(message);
				}
				cursor.close();
			};
		}.start();
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renrevan.dayday");
		registerReceiver(receiver, filter);

		// 点击清空下载
		clear_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(
						DownActivity.this);
				ad.setMessage("确定清空下载任务?");
				ad.setTitle("提示");
				ad.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread() {
									@Override
									public void run() {
										// isdelete decides whether deleteFile also removes the
										// media file or only the database row.
										final boolean isdelete = PreferenceManager
														.getDefaultSharedPreferences(
																DownActivity.this)
														.getBoolean(
																"isdelete",
																false);

										ArrayList<MyHashMap<String, Object>> dellist =// 保存要删除的
										new ArrayList<MyHashMap<String, Object>>();
										// Rows are only collected here and listItems is changed
										// later by message 7, so this loop does not shift the
										// positions it passes to deleteFile.
										for (int i = 0; i < listItems.size(); i++) {
											MyHashMap<String, Object> map = listItems
													.get(i);
											boolean isdown = Boolean
													.parseBoolean(map.get(
															"isdown")
															.toString());// 当前状态，是否正在下载
											if (isdown == false) {//未下载
												dellist.add(map);
												deleteFile(isdelete, i);
											} else {//下载，返回标题
												final String title=map.get("title").toString();
												Message message = handler
														.obtainMessage(6);
												Bundle bundle = new Bundle();
												bundle.putString("title", title);
												message.setData(bundle);
												handler.sendMessage(message);
											}
										}
										// Sent even when dellist is empty, in which case nothing
										// is removed.
										Message message = handler.obtainMessage(7);
										Bundle bundle = new Bundle();
										bundle.putSerializable("dellist",
												dellist);
										message.setData(bundle);
										handler.sendMessage(message);
									};

								}.start();
							}
						});
				ad.setNegativeButton("取消", null);
				ad.show();
			}
		});
	}

	public void start(int position) {
		// With the SD card flag off, no download is started.
		if (Common.sdok == false) {
			Toast.makeText(this, "SD卡错误，无法下载 !", Toast.LENGTH_LONG).show();
		} else {
			MyHashMap<String, Object> map = listItems.get(position);
			int isfinish = Integer.parseInt(map.get("isfinish").toString());
			if (isfinish > 0) {
				Toast.makeText(this, "该任务已下载完", Toast.LENGTH_SHORT).show();
			} else {
				boolean isdown = Boolean.parseBoolean(map.get("isdown")
						.toString());
				Intent intent = new Intent(this, DownService.class);
				// The flag toggles: a stopped row moves to Connect and a downloading row to
				// Disconnect, and the whole row with its new isdown goes to DownService as the
				// hashmap extra.
				if (isdown == false) {// 开始下载
					map.put("isdown", true);
					map.put("Button_Code", Button_State_Connect);

				} else {// 暂停下载
					map.put("isdown", false);
					map.put("Button_Code", Button_State_Disconnect);
				}
				listItems.set(position, map);
				adapter.notifyDataSetChanged();
				Bundle bundle = new Bundle();
				bundle.putSerializable("hashmap", map);
				intent.putExtras(bundle);
				startService(intent);
			}
		}
	}

	public void play(int position) {
		try {
			final MyHashMap<String, Object> map = listItems.get(position);
			final String filepath = map.get("filepath").toString();
			int progress = Integer.parseInt(map.get("progress").toString());
			int state = Integer.parseInt(map.get("Button_Code").toString());
			// Playable at once when over 10 percent and paused, or complete; e.g. progress 10
			// while paused falls through to the confirm dialog.
			if ((progress > 10 && state == Button_State_Pause) || progress == 100) {
				//下载超过10%且已暂停,或任务完成,可播放
				Action.playVideo(this, filepath, map.get("title").toString(), map
						.get("vid").toString(), Integer.parseInt(map
						.get("site").toString()), Integer.parseInt(map.get(
						"type").toString()), map.get("albumid").toString());
				return;
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage("您当前下载进度低于10%或任务未完成且没有在下载,强行播放可能会中断,建议您等到下载进度超过10%且开启下载时播放,以便有更好的体验!");
			ad.setTitle("提示");
			ad.setPositiveButton("强行播放", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Action.playVideo(DownActivity.this, filepath, map
								.get("title").toString(), map.get("vid")
								.toString(), Integer.parseInt(map.get("site")
								.toString()), Integer.parseInt(map.get("type")
								.toString()), map.get("albumid").toString());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(DownActivity.this, "播放失败,请稍候再试",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			ad.setNegativeButton("取消", null);
			ad.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void delete(final int position) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage("确定删除任务?");
		ad.setTitle("提示");
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyHashMap<String, Object> map = listItems.get(position);
				final String title = map.get("title").toString();
				int state = Integer
						.parseInt(map.get("Button_Code").toString());
				// Only a row in the Start state may be deleted; any other state reports its title
				// via message 6.
				if (state != Button_State_Start) {
					Message message = handler.obtainMessage(6);
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					message.setData(bundle);
					handler.sendMessage(message);
				} else {
					final boolean isdelete = PreferenceManager
							.getDefaultSharedPreferences(DownActivity.this)
							.getBoolean("isdelete", false);
					new Thread() {
						public void run() {
							// Database and file go first, then message 3 removes the row and
							// message 4 shows the toast, in that order on the handler's queue.
							deleteFile(isdelete, position);
							Message message = handler.obtainMessage(3);
							Bundle bundle = new Bundle();
							bundle.putInt("position", position);
							message.setData(bundle);
							handler.sendMessage(message);
							handler.sendEmptyMessage(4);
						};
					}.start();
				}
			}
		});
		ad.setNegativeButton("取消", null);
		ad.show();
	}

	/**
	 * Deletes the file at filepath only when isdelete is set and it exists, then the database row
	 * by dbid; if the row lookup or file step throws, the database row is left.
	 */
	public void deleteFile(boolean isdelete, int position) {
		MyHashMap<String, Object> map;
		try {
			map = listItems.get(position);
			if (isdelete) {
				String filepath = map.get("filepath").toString();
				File f = new File(filepath);
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String dbid = map.get("dbid").toString();
		db.delete("down", "id=?", new String[] { dbid });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in onCreate and init are released here, and the database is
		// closed before its helper.
		unregisterReceiver(receiver);
		unregisterReceiver(exitReceiver);
		db.close();
		dbHelper.close();

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Applies a broadcast task update to its row; the row is found with lastIndexOf, which relies
	 * on MyHashMap's equals, and an unmatched map gives -1, so get throws and the update is
	 * dropped.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			MyHashMap<String, Object> map = Common
					.hash2my((HashMap<String, Object>) bundle
							.getSerializable("hashmap"));
			int index;
			MyHashMap<String, Object> shown;
			try {
				index = listItems.lastIndexOf(map);
				shown = listItems.get(index);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// A row the user is disconnecting takes no report that the task is still downloading.
			if (Integer.parseInt(shown.get("Button_Code").toString()) != Button_State_Disconnect
					|| !Boolean.parseBoolean(map.get("isdown").toString())) {
				// The shown row's pic is carried into the incoming map so the thumbnail survives
				// the replacement.
				map.put("pic", shown.get("pic"));
				listItems.set(index, map);
				adapter.notifyDataSetChanged();
				try {
					// A non-empty errmsg extra is shown as a long toast after the row updates.
					String errmsg = bundle.getString("errmsg");
					if (errmsg != null && !errmsg.equals("")) {
						Toast.makeText(context, errmsg, Toast.LENGTH_LONG)
								.show();
					}
				} catch (Exception e) {
				}
			}
		}
	}

}
