/*
 * Shows the home screen as a paged list of recommended videos. Each page arrives as XML from a
 * primary server or, if that fails, a backup server, and is parsed on a worker thread. The results
 * go to the UI thread as Handler messages. next() loads one 30-item page per call, guarded by
 * isAdding and bounded by total. When scrolling stops on the last row it loads the next page, and
 * every scroll stop refreshes thumbnails through ProcessImage. Tapping a row opens ShowTv with
 * that row's fields, and Back asks for confirmation before broadcasting the exit action.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Main extends Activity {
	/**
	 * Row data behind listAdapter. Each map holds the display keys (pic, title, year, actor,
	 * intro) plus the fields forwarded to ShowTv. Rows are added and replaced only inside the
	 * handler.
	 */
	ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	ListView listView1;
	/**
	 * Item count reported by the last parsed page. It starts at 1 so that the first next() call
	 * passes the currentPage * 30 < total check.
	 */
	int total = 1;
	/**
	 * Row count of page 0; when that many rows have been appended, the handler starts the first
	 * image load.
	 */
	int firstPageLength = 0;
	/**
	 * Index of the last visible row, refreshed by onScroll and compared with the adapter count
	 * when scrolling stops.
	 */
	int lastItem;
	/**
	 * Zero-based page number used in the request path; it advances only after a non-empty page has
	 * been queued.
	 */
	int currentPage = 0;
	/**
	 * Set while a page-load thread runs, so repeated scroll events do not start overlapping loads;
	 * every exit path of that thread clears it.
	 */
	boolean isAdding = false;
	ProgressDialog pd;
	ListAdapter listAdapter;
	LinearLayout home, channel, search, fav, more;
	ExitReceiver exitReceiver;
	Handler handler;
	Button downactivity;
	Common common;
	Button settingbutton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Common.clearCache();
		// 广告view
		LinearLayout ad = (LinearLayout) findViewById(R.id.ad);
		Common.LoadAd(this, ad);

		// 自动更新
		UmengUpdateAgent.update(this);
		// The second call passes an interval of one day in milliseconds (60*60*24*1000); results
		// pop up automatically on any network type.
		UmengUpdateAgent.update(this, 60 * 60 * 24 * 1000);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateOnlyWifi(false);

		MobclickAgent.onError(this);
		// 用户反馈
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		// 删除缓存
		SharedPreferences settings = getSharedPreferences("PPCinema",
				Activity.MODE_PRIVATE);
		// The cache purge runs once per install. The flag is committed before deletion starts, so
		// later launches skip it even if the thread never finishes.
		boolean isDelete = settings.getBoolean("isDelete", false);
		if (isDelete == false) {
			SharedPreferences.Editor sharedata = settings.edit();
			sharedata.putBoolean("isDelete", true);
			sharedata.commit();
			// Deletion runs off the main thread so file I/O does not block onCreate; only the
			// directory's direct entries are removed, not the directory itself.
			new Thread() {
				public void run() {
					File dir = new File("/sdcard/ppcache/");// 获取指定目录下所有文件
					if (dir.exists()) {
						File[] files = dir.listFiles();
						for (int i = 0; i < files.length; i++) {
							files[i].delete();// 循环删除所有文件
						}
					}
				}
			}.start();
		}

		init(this);
		// Registered for the exit action that onKeyDown broadcasts, and unregistered in onDestroy.
		exitReceiver = new ExitReceiver(this);// 物理按键退出
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		this.registerReceiver(exitReceiver, filter);
	}

	private void init(final Context context) {
		common = new Common(context);
		home = (LinearLayout) findViewById(R.id.home);
		channel = (LinearLayout) findViewById(R.id.channel);
		search = (LinearLayout) findViewById(R.id.search);
		fav = (LinearLayout) findViewById(R.id.fav);
		more = (LinearLayout) findViewById(R.id.more);
		listView1 = (ListView) findViewById(R.id.listView1);
		downactivity = (Button) findViewById(R.id.downactivity);
		settingbutton = (Button) findViewById(R.id.settingbutton);
		// Pairs tabs with activities by array position, so both arrays must keep the same length
		// and order; Home is highlighted because this is the Main tab.
		common.setMenuListener(new LinearLayout[] { home, channel, search, fav,
				more }, new Class[] { Main.class, Channel.class, Search.class,
				Fav.class, More.class });
		home.setBackgroundResource(R.drawable.menu_selected);
		// 主线程Handler
		// 用于将从服务器获得的消息显示到界面
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b;
				b = msg.getData();
				switch (msg.what) {
				case 0:
					listView1.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();// 更新列表项
					listView1.setVisibility(View.VISIBLE);
					break;
				case 1:
					// 正在载入
					pd = new ProgressDialog(context);
					pd.setMessage("载入中,请稍候!");
					pd.show();
					break;
				case 2:
					// Every load sends 1 before 2 and messages are handled in order, so pd has
					// been created before it is dismissed here.
					if (pd.isShowing()) {
						pd.dismiss();
					}
					break;
				case 3:
					// 网络不通或服务器维护
					Toast.makeText(context, "网络不通或服务器正在维护，请稍候再试！",
							Toast.LENGTH_LONG).show();
					break;

				case 4:
					// 匹配每一项
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) b
							.getSerializable("hashmap");

					listItems.add(map);
					listAdapter.notifyDataSetChanged();// 更新列表项
					// Starts thumbnail loading once the row count reaches the size of the first
					// page; later pages rely on the scroll listener instead.
					if (listItems.size() == firstPageLength) {
						ProcessImage(listView1);
					}

					break;
				case 6:
					Toast.makeText(context, "对不起,没有任何视频！", Toast.LENGTH_LONG)
							.show();
					break;
				case 7:
					try {
						// 更新一项
						@SuppressWarnings("unchecked")
						HashMap<String, Object> row = (HashMap<String, Object>) b
								.getSerializable("hashmap");
						// The index comes from ProcessImage; the catch discards an update whose
						// index is out of range or whose payload is missing.
						listItems.set(b.getInt("index"), row);
						listAdapter.notifyDataSetChanged();// 更新列表项
					} catch (Exception e) {
					}
					break;
				default:
					break;
				}
			}
		};
		// 列表项和listitem的view对应
		listAdapter = new ListAdapter(this, listItems, // listItems数据源
				R.layout.listitem, // listItem的XML实现
				// 动态数组与listItem对应的子项
				new String[] { "pic", "title", "year", "actor", "intro" },
				// listItem的XML文件里面对应的View ID
				new int[] { R.id.pic, R.id.title, R.id.year, R.id.actor,
						R.id.intro });
		listView1.setAdapter(listAdapter);
		// Starts loading page 0 right away.
		next();
		// 判断滑动到最后一项
		listView1.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState){
				// Loads the next page when the bottom visible row is the last adapter item and
				// scrolling has stopped; next() ignores the call if a load is running or all pages
				// are in.
				if (lastItem + 1 == listAdapter.getCount()
						&& scrollState == SCROLL_STATE_IDLE) {
					next();// 判断到最后一项的时候，载入下一页
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					// Each time scrolling stops, visible rows get real thumbnails and all other
					// rows are reset to the placeholder.
					ProcessImage(view);

				}

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount){
				// Example: with first visible row 20 and 8 rows visible, lastItem becomes 27.
				lastItem = firstVisibleItem + visibleItemCount - 1;

			}

		});

		listView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is read by position. type and site are parsed as integers, and every
				// forwarded key needs a non-null value or toString throws.
				HashMap<String, Object> map = listItems.get(position);
				int type = Integer.parseInt(map.get("type").toString());

				// 转到显示详情界面
				Intent i = new Intent();// 创建Intent对象
				i.setClass(context, ShowTv.class);
				i.putExtra("type", type);
				i.putExtra("title", map.get("title").toString());
				i.putExtra("director", map.get("director").toString());
				i.putExtra("actor", map.get("actor").toString());
				i.putExtra("area", map.get("area").toString());
				i.putExtra("picurl", map.get("picurl").toString());
				i.putExtra("videoid", map.get("videoid").toString());
				i.putExtra("year", map.get("year").toString());
				i.putExtra("intro", map.get("intro").toString());
				i.putExtra("site", Integer.parseInt(map.get("site").toString()));
				i.putExtra("vid", map.get("vid").toString());
				context.startActivity(i);
			}
		});
		// 下载管理按钮
		downactivity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, DownActivity.class);
				startActivity(i);

			}

		});
		// 设置按钮
		settingbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Main.this, Setting.class);
				startActivity(i);

			}

		});
	}

	public void next() {
		// Example: with total 45, pages 0 and 1 load (0 < 45, 30 < 45), and page 2 is refused (60
		// >= 45).
		if (currentPage * 30 < total && isAdding == false) {
			isAdding = true;
			new Thread() {
				public void run() {
					// The dialog is shown through the handler because this worker thread cannot
					// touch views.
					handler.sendEmptyMessage(1);// 正在载入
					// 先尝试从主服务器读取
					String url = "http://video.videosite.example/levideo/rec_"
							+ currentPage + ".html";
					String xml = Common.getHtml(url, false);
					// A null result means the primary server did not answer, so the same page is
					// requested from the backup server.
					if (xml == null) {
						// 不通,尝试从备用服务器读取
						xml = Common.getHtml(
								"http://server2.videosite.example/levideo/rec_"
										+ currentPage + ".html", false);
					}

					if (xml == null) {
						// 网络不通或服务器维护
						handler.sendEmptyMessage(2);
						// The dialog is dismissed before the error toast. Clearing isAdding lets a
						// later scroll retry the same page.
						handler.sendEmptyMessage(3);
						isAdding = false;
					} else {
						// 解析
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser sp;
						try {
							sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							// 不解析外部实体
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							ListHandler listHandler = new ListHandler();

							xr.setContentHandler(listHandler);
							xr.parse(new InputSource(new StringReader(xml)));
							// 得到推荐视频列表
							ArrayList<Video> videos = listHandler.videos;
							handler.sendEmptyMessage(2);
							if (videos.isEmpty()) {
								// 没有任何推荐影片
								handler.sendEmptyMessage(6);
							} else {
								// total is taken only from a non-empty page, and it sets the page
								// limit checked at the top of next().
								total = listHandler.total;
								// Only page 0 sets firstPageLength, before its rows are queued.
								if (currentPage == 0)
									firstPageLength = videos.size();

								Iterator<Video> itor = videos.iterator();
								while (itor.hasNext()) {
									Video video = itor.next();
									HashMap<String, Object> map = new HashMap<String, Object>();
									// Every row starts with the placeholder resource id;
									// ProcessImage later stores a Bitmap under the same key.
									map.put("pic", R.drawable.loadpic);// 先加载loadpic，一会再转图片
									map.put("title", video.title);
									map.put("year", video.year);
									map.put("intro", video.intro);
									map.put("actor", video.actor);
									// When the intro is missing or empty, the director is shown in
									// the intro slot instead.
									if (video.intro == null
											|| video.intro.equals("")) {
										map.put("intro", video.director);
									}
									map.put("videoid", video.videoid);
									map.put("area", video.area);
									map.put("type", video.type);
									map.put("site", video.site);
									map.put("director", video.director);
									map.put("picurl", video.picurl);
									map.put("vid", video.vid);
									// Each row goes out as its own message 4, so rows appear one
									// at a time in server order.
									Message m = handler.obtainMessage();
									m.what = 4;
									Bundle b = new Bundle(); // 利用Bundle对象进行参数的传递
									b.putSerializable("hashmap", map);
									m.setData(b);
									handler.sendMessage(m);
								}
								// The page number advances only after all its rows are queued. A
								// parse exception leaves it unchanged, so the same page is fetched
								// again next time.
								currentPage++;
							}
						} catch (Exception e) {
							e.printStackTrace();
							// An answer that fails to parse closes the dialog and is reported like
							// a network failure.
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(3);
						}finally
						{
							isAdding=false;
						}
					}
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed rather than finishing the activity. Confirming stops the download
		// service and broadcasts the exit action to every registered receiver; cancelling does
		// nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("退出确认");
			ad.setMessage("是否退出天天影视？");
			ad.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					// 停止下载服务
					Intent i2 = new Intent(Main.this, DownService.class);
					Main.this.stopService(i2);
					// 发送退出广播
					Intent it = new Intent();
					it.setAction(Main.this.getString(R.string.exitFilter));
					Main.this.sendBroadcast(it);

				}
			});
			ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {

				}
			});
			ad.show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Downloads thumbnails for the visible rows, using one thread per row, and resets every other
	 * row to the placeholder, so only on-screen rows hold Bitmaps. Each result is posted as
	 * message 7 with its row index.
	 */
	private void ProcessImage(final AbsListView view) {
		final int firstPosition = view.getFirstVisiblePosition();
		int lastPosition = view.getLastVisiblePosition();
		// Before layout the list reports first 0 and last -1; in that case the first eight rows (0
		// to 7) are treated as visible.
		if (firstPosition == 0 && lastPosition == -1) {// getLastVisiblePosition()返回-1时按前8项处理
			lastPosition = 7;
		}

		for (int i = 0; i < listItems.size(); i++) {
			final HashMap<String, Object> map = listItems.get(i);
			final int position = i;
			// A row in range gets a new download thread every time this runs, even if it already
			// holds a Bitmap.
			if (i >= firstPosition && i <= lastPosition) {
				new Thread() {
					public void run() {
						Bitmap bmp = DownPic.getBmp(map.get("picurl")
								.toString());
						map.put("pic", bmp);
						Message message = handler.obtainMessage(7);
						Bundle b = new Bundle();
						b.putString("pageState", "state1");
						b.putInt("index", position);
						b.putSerializable("hashmap", map);
						message.setData(b);
						handler.sendMessage(message);
					}
				}.start();
			} else {
				// Off-screen rows drop their Bitmap by going back to the placeholder id.
				map.put("pic", R.drawable.loadpic);
				Message message = handler.obtainMessage(7);
				Bundle b = new Bundle();
				b.putString("pageState", "state1");
				b.putInt("index", i);
				b.putSerializable("hashmap", map);
				message.setData(b);
				handler.sendMessage(message);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ones matched in onOptionsItemSelected; the third argument sets
		// the display order.
		menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			Intent i = new Intent(this, Setting.class);
			startActivity(i);
			break;
		}
		case 1: {
			Intent i = new Intent(this, DownActivity.class);
			startActivity(i);
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the exit receiver registered in onCreate; any exception in these steps is
		// caught and ignored.
		try {
			super.onDestroy();
			Common.Destroy(this);
			unregisterReceiver(exitReceiver);
			if (pd.isShowing()) {
				pd.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired: onResume here and onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
