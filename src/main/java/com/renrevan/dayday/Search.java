/*
 * Searches a remote video catalog by keyword and by the field picked in the spinner, fetching
 * results in pages of 30 and listing them. Clicking the button resets the paging state and calls
 * next(), and scrolling to the last row while idle calls next() again. next() downloads and
 * SAX-parses one page on a worker thread. The worker never touches views: it posts numbered
 * messages to the main-thread Handler, which appends rows, swaps images and shows dialogs or
 * toasts. Row images are fetched by ProcessImage only for rows on screen.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 搜索视频
 */
public class Search extends Activity {
	Common common;
	ListAdapter listAdapter;
	ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	LinearLayout home, channel, search, fav, more; // 最下方5个导航按钮
	ListView listView1;
	/**
	 * Index of the last visible row, refreshed on every scroll and read when scrolling stops to
	 * decide whether to load the next page.
	 */
	int lastItem;
	Button search_button;
	EditText search_key;
	Handler handler;
	ProgressDialog pd;
	// 加载更多相关变量
	int total = 1; // 搜索结果总数
	int currentPage = 0; // 当前页
	String key = ""; // 搜索关键字
	/**
	 * Row count of page 0; when that many rows have been appended, the handler starts the first
	 * image load.
	 */
	int firstPageLength = 0;
	/**
	 * Set before the worker starts and cleared on every exit path, so a next() call while a page
	 * is still loading does nothing.
	 */
	boolean isAdding = false; // 是否正在添加
	Spinner spinner1;
	ArrayAdapter<String> spinnerAdapter;
	/**
	 * Spinner labels; positions 0, 1 and 2 map to keyType name, actor and intro in the search
	 * click handler.
	 */
	ArrayList<String> list = new ArrayList<String>();
	InputMethodManager imm;
	/**
	 * Field the server searches on, sent as the last URL segment; set only when the search button
	 * is clicked.
	 */
	String keyType = "";
	ExitReceiver exitReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		init(this);
		spinner1 = (Spinner) findViewById(R.id.spinner1);
		list.add("剧名/歌名");
		list.add("演员/歌手");
		list.add("剧情描述");
		spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem,
				list);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(spinnerAdapter);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
		Common.LoadAd(this, layout);
		exitReceiver = new ExitReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, filter);
	}

	private void init(final Context context) {
		common = new Common(context);
		home = (LinearLayout) findViewById(R.id.home);
		channel = (LinearLayout) findViewById(R.id.channel);
		search = (LinearLayout) findViewById(R.id.search);
		fav = (LinearLayout) findViewById(R.id.fav);
		more = (LinearLayout) findViewById(R.id.more);
		listView1 = (ListView) findViewById(R.id.listView1);
		search_button = (Button) findViewById(R.id.search_button);
		search_key = (EditText) findViewById(R.id.search_key);
		common.setMenuListener(new LinearLayout[] { home, channel, search, fav,
				more }, new Class<?>[] { Main.class, Channel.class,
				Search.class, Fav.class, More.class });
		// Highlights this screen's own tab in the bottom bar.
		search.setBackgroundResource(R.drawable.menu_selected);
		// 获得设置对象
		final SharedPreferences settings = getSharedPreferences("dd", Context.MODE_PRIVATE);
		// Restores the keyword saved on the last accepted button click; empty on first run.
		String lastkey = settings.getString("lastkey", "");
		search_key.setText(lastkey);

		// Runs on the main thread, so all list and dialog changes go through these codes: 0
		// refresh, 1 show and 2 hide progress, 3 network failure, 4 append a row, 5 replace a row,
		// 6 clear, 7 nothing found.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch (msg.what) {
				// 0刷新list
				case 0:
					listView1.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					listView1.setVisibility(View.VISIBLE);
					break;
				case 1:
					// A new dialog is created for each load, and pd always points at the latest
					// one, which message 2 dismisses.
					pd = new ProgressDialog(context);
					pd.setMessage("载入中,请稍候!");
					pd.show();
					break;
				case 2:
					pd.dismiss();
					break;
				// 网络不通
				case 3:
					Toast.makeText(context, "网络不通或服务器正在维护，请稍候再试！",
							Toast.LENGTH_LONG).show();
					break;
				// 4声明listItem，加载视频图片
				case 4:
					bundle.getString("key");
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) bundle
							.getSerializable("hashmap");
					listItems.add(map);
					listAdapter.notifyDataSetChanged();
					// Once the appended row count equals the size recorded for page 0, visible
					// images are fetched; after that, images load when scrolling stops.
					if (listItems.size() == firstPageLength) {
						ProcessImage(listView1);
					}
					break;
				// 5设置图片
				case 5:
					try {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> row = (HashMap<String, Object>) bundle
								.getSerializable("hashmap");
						// The index comes from ProcessImage; an index outside the list throws, and
						// the empty catch drops that update. The image of an earlier search's row,
						// whose index a new row now holds, is dropped too.
						if (listItems.get(bundle.getInt("index")) != row)
							break;
						listItems.set(bundle.getInt("index"), row);
						listAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
					break;
				// 重新加载
				case 6:
					listItems.clear();
					listAdapter.notifyDataSetChanged();
					break;
				// 未找到视频
				case 7:
					Toast.makeText(context, "对不起，未找到相关视频!", Toast.LENGTH_LONG)
							.show();
					break;
				}
			}
		};

		// 绑定listadapter
		listAdapter = new ListAdapter(this, listItems, // 数据源
				R.layout.listitem, // 显示布局
				new String[] { "pic", "title", "year", "actor", "intro" },
				// 数据(map的key)
				new int[] { R.id.pic, R.id.title, R.id.year, R.id.actor,
						R.id.intro });
		listView1.setAdapter(listAdapter);
		listView1.setOnScrollListener(new OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible row 10 and 8 rows on screen give lastItem 17.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when the adapter's last row is visible and scrolling has
				// stopped; e.g. 30 rows with lastItem 29 gives 29 + 1 == 30.
				if (lastItem + 1 == listAdapter.getCount()
						&& scrollState == SCROLL_STATE_IDLE) {
					next();
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					// Each stop reloads images for the new visible range and resets rows that
					// scrolled away to the placeholder.
					ProcessImage(view);
				}
			}
		});
		listView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, // AdapterView
					View view, // 点击的view
					int position, // 点击的item的位置
					long id // 点击的item的id
			) {
				// Every key read here must have been filled by next(); type and site were stored
				// as ints and are parsed back from their string form.
				HashMap<String, Object> map = listItems.get(position);
				int type = Integer.parseInt(map.get("type").toString());
				Intent intent = new Intent();
				intent.setClass(context, ShowTv.class);
				intent.putExtra("type", type);
				intent.putExtra("title", map.get("title").toString());
				intent.putExtra("director", map.get("director").toString());
				intent.putExtra("actor", map.get("actor").toString());
				intent.putExtra("area", map.get("area").toString());
				intent.putExtra("picurl", map.get("picurl").toString());
				intent.putExtra("videoid", map.get("videoid").toString());
				intent.putExtra("year", map.get("year").toString());
				intent.putExtra("intro", map.get("intro").toString());
				intent.putExtra("vid", map.get("vid").toString());
				intent.putExtra("site",
						Integer.parseInt(map.get("site").toString()));
				context.startActivity(intent);
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		search_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				key = search_key.getText().toString();
				if (key == null || key.equals("")) {
					// 提示输入关键字
					Toast.makeText(context, "未输入关键字!", Toast.LENGTH_SHORT)
							.show();
				} else {
					Editor editor = settings.edit();
					// Saved before next() strips spaces and '|' from key, so the stored text keeps
					// what was typed.
					editor.putString("lastkey", key);
					editor.commit();
					int index = spinner1.getSelectedItemPosition();
					switch (index) {
					case 0:
						keyType = "name";
						break;
					case 1:
						keyType = "actor";
						break;
					case 2:
						keyType = "intro";
						break;
					default:
						keyType = "name";
						break;
					}
					// Resetting total to 1 and the page to 0 lets the guard in next() pass for a
					// fresh search, even if the previous search was exhausted.
					total = 1;
					currentPage = 0;
					// 刷新listView
					listItems.clear();
					// Clearing before next() means the worker's rows append to an empty list.
					handler.sendEmptyMessage(0);
					next();
					// 收起软键盘
					imm.hideSoftInputFromWindow(search_key.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		});
		search_button.requestFocus();
	}

	/**
	 * 点击button或加载更多时开始下一页
	 */
	public void next() {
		// Example: total 75 allows pages 0, 1 and 2 (0, 30, 60 < 75); at page 3, 90 >= 75 and
		// nothing is fetched.
		if (currentPage * 30 < total && !isAdding) // 如果当前显示数小于搜索结果数 并且 没有正在载入
			{
				isAdding = true;
				new Thread() {
					@Override
					public void run() {
						// Shows the progress dialog; every later path sends 2 to hide it again.
						handler.sendEmptyMessage(1);
						// Strips spaces and '|' from the shared key field itself, then URL-encodes
						// it with the one-argument encode, which uses the platform default
						// charset.
						key = key.replace(" ", "");
						key = key.replace("|", "");
						String newkey = URLEncoder.encode(key);
						// The page URL combines the encoded key, the zero-based page index and
						// keyType; a null result from the first host causes one retry on the
						// second host.
						String content = Common.getHtml(
								"http://video.videosite.example/levideo/search_"
										+ newkey + "_" + currentPage + "_"
										+ keyType + ".html",false);
						if (content == null) {
							content = Common.getHtml(
									"http://server2.videosite.example/levideo/search_"
											+ newkey + "_" + currentPage + "_"
											+ keyType + ".html",false);
						}
						// Both hosts failed: hide the dialog, show the network toast and release
						// isAdding so a later scroll or click can retry.
						if (content == null) {
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(3);
							isAdding = false;
						} else {
							SAXParserFactory factory = SAXParserFactory
									.newInstance();
							SAXParser sp;
							try {
								sp = factory.newSAXParser();
								XMLReader xr = sp.getXMLReader();
								// 不解析外部实体
								try {
									// If the reader does not support these features, the exception
									// is ignored and parsing still runs.
									xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
									xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								} catch (Exception ignored) {
								}
								ListHandler listHandler = new ListHandler();
								xr.setContentHandler(listHandler);
								xr.parse(new InputSource(new StringReader(
										content)));
								ArrayList<Video> videos = listHandler.videos;
								handler.sendEmptyMessage(2);
								// An empty page shows the not-found toast and leaves total and
								// currentPage unchanged, so the next trigger requests the same
								// page again.
								if (videos.isEmpty()) {
									handler.sendEmptyMessage(7);
								} else {
									// 更新total
									total = listHandler.total;
									// Only page 0 sets firstPageLength, before its rows are queued,
									// for message 4 to start the first image load.
									if (currentPage == 0) {
										firstPageLength = videos.size();
									}

									// Each video becomes its own message 4, with the placeholder
									// drawable id as pic until ProcessImage swaps in a bitmap.
									for (Video video : videos) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										// 填入数据
										map.put("pic", R.drawable.loadpic);
										map.put("title", video.title);
										map.put("year", video.year);
										map.put("intro", video.intro);
										map.put("videoid", video.videoid);
										map.put("area", video.area);
										map.put("type", video.type);
										map.put("site", video.site);
										map.put("actor", video.actor);
										map.put("director", video.director);
										map.put("picurl", video.picurl);
										map.put("vid", video.vid);
										Message message = handler
												.obtainMessage(4);
										Bundle bundle = new Bundle();
										bundle.putSerializable("hashmap", map);
										bundle.putString("key", key);
										message.setData(bundle);
										handler.sendMessage(message);
									}
									// Advanced only after a nonempty page, so the next request
									// asks for the following page.
									currentPage++;
								}
							} catch (Exception e) {
								// Parse or network errors hide the dialog and show the not-found
								// toast; the finally block clears isAdding on success and on
								// failure.
								handler.sendEmptyMessage(2);
								handler.sendEmptyMessage(7);
								e.printStackTrace();
							} finally {
								isAdding = false;
							}
						}
					}
				}.start();
			}
	}

	private void ProcessImage(AbsListView view) {
		// Rows outside the visible range get the placeholder, and each visible row gets its own
		// download thread; both post message 5 with the row index so the swap happens on the main
		// thread.
		int firstPosition = view.getFirstVisiblePosition();
		int lastPosition = view.getLastVisiblePosition();
		// Before layout the list reports 0 and -1, so rows 0 to 7 are treated as visible.
		if (firstPosition == 0 && lastPosition == -1)
			lastPosition = 7;
		for (int i = 0; i < listItems.size(); i++) {
			final HashMap<String, Object> map = listItems.get(i);
			if (i < firstPosition || i > lastPosition) {
				// Putting the placeholder back removes the row map's reference to any bitmap it
				// held.
				map.put("pic", R.drawable.loadpic);
				Message message = handler.obtainMessage(5);
				Bundle bundle = new Bundle();
				bundle.putInt("index", i);
				bundle.putSerializable("hashmap", map);
				message.setData(bundle);
				handler.sendMessage(message);
			} else {
				final int position = i;
				new Thread() {
					@Override
					public void run() {
						// Downloads from the row's picurl, stores the bitmap in that same map and
						// posts it back with its position.
						Bitmap bmp = DownPic.getBmp(map.get("picurl")
								.toString());
						map.put("pic", bmp);
						Message message = handler.obtainMessage(5);
						Bundle bundle = new Bundle();
						bundle.putInt("index", position);
						bundle.putSerializable("hashmap", map);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}.start();
			}
		}
	}

	@Override
	/**
	 * 按键事件，返回键交给common处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			common.backKey();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	/**
	 * 菜单创建，这里不用xml，而是直接在Java代码中构建菜单。
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// setIcon()方法为菜单设置图标，这里使用的是系统自带的图标
		menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		// Ids 0 and 1 are the cases handled in onOptionsItemSelected; the third argument only sets
		// the order of the items.
		menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	/**
	 * 菜单选择事件
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// 菜单id序号
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			// 设置
			intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;
		case 1:
			// 下载
			intent = new Intent(this, DownActivity.class);
			startActivity(intent);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Common.Destroy(this);
		unregisterReceiver(exitReceiver);
		// Dismissing a dialog that is still showing when the activity goes away avoids a leaked
		// window.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls are paired: onResume here and onPause below.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
