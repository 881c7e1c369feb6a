/*
 * Shows a paged, filterable video list for one category, chosen by the "type" intent extra, and
 * fetches each page of 30 on a worker thread that parses XML with ListHandler. Worker threads
 * never touch views. They post numbered messages to the Handler built in init, which makes every
 * change to listItems and the adapter on the UI thread. next() is the only loader: it runs on
 * start, on a new intent, when the list stops at its last row, and after the filter bar is
 * confirmed, which first resets paging and clears the list. ProcessImage downloads thumbnails for
 * visible rows only, and the filter bar's radio buttons are built at runtime from per-category
 * label arrays.
 */
package com.renrevan.dayday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@SuppressLint("ResourceAsColor")
public class List extends Activity {

	TextView titlebar;
	Button select, search_ok;
	ListView listView1;
	LinearLayout layout; // 广告布局用
	LinearLayout singerSex; // 歌手性别栏布局

	RelativeLayout searchlayout; // 搜索栏布局

	Common common;
	/**
	 * Backing list shared with listAdapter. Each map holds one video's fields under the keys used
	 * in next(), plus "pic", which is either the placeholder drawable id or a downloaded Bitmap.
	 * Rows are added, replaced and cleared only through handler messages.
	 */
	ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	ListAdapter listAdapter;
	ProgressDialog pd;
	Handler handler;
	/**
	 * Index of the last visible row, kept by onScroll and compared with the adapter count to
	 * detect the end of the list.
	 */
	int lastItem;
	/**
	 * Set from the server's reported count after each non-empty page; starting at 1 lets the first
	 * next() pass its check (0 * 30 < 1).
	 */
	int total = 1; // 视频总数
	/**
	 * Zero-based page sent in the request, advanced only after a non-empty page parses; with total
	 * 75, pages 0, 1 and 2 load, then 3 * 30 = 90 >= 75 stops further requests.
	 */
	int currentPage = 0; // 当前页
	/**
	 * Row count of page 0; when that many rows have been appended, the handler starts the first
	 * image load.
	 */
	int firstPageLength = 0;
	/**
	 * These four filter values go straight into the request; an empty string means no filter on
	 * that field.
	 */
	String sarea = ""; // 地区
	String stype = ""; // 类型
	String syear = ""; // 年代
	String ssingerType = ""; // 歌手性别
	/**
	 * While true, the list is disabled and messages 6 and 7 update listItems without notifying the
	 * adapter; hiddenSelection notifies once the bar has gone.
	 */
	boolean isSelectionShow = false; // 搜索栏是否显示，默认为false
	String pageState = "";
	/**
	 * Keeps next() to one request at a time; reset when the request fails or parsing finishes.
	 */
	boolean isAdding = false;
	/**
	 * Multiplied by 13 to give 13 dp of horizontal padding in pixels, e.g. density 2.0 gives 26
	 * px.
	 */
	float density; // 屏幕密度，用于动态创建的按钮边距
	ExitReceiver exitReceiver;// 退出广播

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		init(this, getIntent());
		bindData(this.getIntent()); // 绑定数据
		layout = (LinearLayout) findViewById(R.id.ad);
		Common.LoadAd(this, layout);
		exitReceiver = new ExitReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, filter);
	}

	/**
	 * Category from the intent, -1 when absent. It picks the title, the row layout and the filter
	 * labels, and it is the first field of the request. With an unknown value the title keeps its
	 * layout text and no filter buttons are created.
	 */
	int type;

	private void init(Context context, Intent intent) {
		common = new Common(context);
		titlebar = (TextView) findViewById(R.id.titlebar);
		select = (Button) findViewById(R.id.select);
		search_ok = (Button) findViewById(R.id.search_ok);
		searchlayout = (RelativeLayout) findViewById(R.id.searchlayout);
		listView1 = (ListView) findViewById(R.id.listView1); // 播放列表
		singerSex = (LinearLayout) findViewById(R.id.singerSex);

		type = intent.getIntExtra("type", -1);
		switch (type) {
		case 1:
			titlebar.setText("电视剧");
			break;
		case 2:
			titlebar.setText("电影");
			break;
		case 3:
			titlebar.setText("动漫卡通");
			break;
		case 4:
			titlebar.setText("综艺");
			break;
		case 5:
			titlebar.setText("音乐MV");
			break;
		}

		// Density comes from the default display and is used only for the padding of the generated
		// radio buttons.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		// 建立一个Handler对象用来接收后台线程的消息，并改变UI

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData(); // 获取Message传递的数据
				// Codes: 2 shows and 3 dismisses the progress dialog, 4 reports a network failure,
				// 5 reports an empty result, 6 appends one row, 7 replaces the row at "index", 8
				// clears the list. Messages are handled in the order sent, which keeps a clear
				// ahead of the rows that follow it.
				switch (msg.what) {
				case 1:
					listView1.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					listView1.setVisibility(View.VISIBLE);
					break;
				case 2:
					// Each request creates a new dialog, and code 3 dismisses whichever dialog pd
					// last referred to.
					pd = new ProgressDialog(context);
					pd.setMessage("载入中,请稍候!");
					pd.show();
					break;
				case 3:
					pd.dismiss();
					break;
				case 4:
					Toast.makeText(context, "网络不通或服务器正在维护，请稍候再试！",
							Toast.LENGTH_LONG).show();
					break;
				case 5:
					Toast.makeText(context, "该条件下没有视频!", Toast.LENGTH_LONG)
							.show();
					break;
				case 6:
					bundle.getString("pageState");
					HashMap<String, Object> map = (HashMap<String, Object>) bundle
							.getSerializable("hashmap");
					listItems.add(map);
					if (!isSelectionShow)
						listAdapter.notifyDataSetChanged();
					// The last row of the first page starts thumbnail loading here, however short
					// that page is; no scroll event has happened yet to trigger it. Later pages
					// rely on the scroll listener.
					if (listItems.size() == firstPageLength) {
						ProcessImage(listView1);
					}
					break;

				case 7:
					try {
						HashMap<String, Object> itemMap = (HashMap<String, Object>) bundle
								.getSerializable("hashmap");
						// If a new filter cleared the list before a thumbnail arrived, the index
						// is out of range (the exception is caught) or holds a new row; either
						// way that update is dropped.
						if (listItems.get(bundle.getInt("index")) != itemMap)
							break;
						listItems.set(bundle.getInt("index"), itemMap);
						if (!isSelectionShow) {
							listAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

					}
					break;
				case 8:
					listItems.clear();
					break;
				}
			}
		};
		// Music videos (type 5) use their own row layout, but both adapters bind the same five
		// keys to the same view ids.
		if (type == 5)
			listAdapter = new ListAdapter(
					this,
					listItems, // 数据源
					R.layout.listitemformv,// 显示布局
					new String[] { "pic", "title", "year", "actor", "intro" },
					new int[] { R.id.pic, R.id.title, R.id.year, R.id.actor,
							R.id.intro });
		else
			listAdapter = new ListAdapter(
					this,
					listItems, // 数据源
					R.layout.listitem,// 显示布局
					new String[] { "pic", "title", "year", "actor", "intro" },
					new int[] { R.id.pic, R.id.title, R.id.year, R.id.actor,
							R.id.intro });

		listView1.setAdapter(listAdapter);
		listView1.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first visible 10 with 8 rows shown gives lastItem 17.
				lastItem = firstVisibleItem + visibleItemCount - 1;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Loads the next page only when the final row is visible and scrolling has
				// stopped, e.g. 30 rows with lastItem 29; next() itself ignores the call while a
				// request runs or when every page is loaded.
				if (lastItem + 1 == listAdapter.getCount()
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					next();
				}
				// Every stop refreshes thumbnails for the rows now on screen.
				if (scrollState == SCROLL_STATE_IDLE)
					ProcessImage(view);

			}

		});
		listView1.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Every key read below must be present in the row map, and "type" and "site" must
				// hold integer text because they go through Integer.parseInt.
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
				intent.putExtra("vid", map.get("vid").toString());
				intent.putExtra("year", map.get("year").toString());
				intent.putExtra("intro", map.get("intro").toString());
				intent.putExtra("site", Integer.parseInt(map.get("site")
						.toString()));
				context.startActivity(intent);
			}

		});

		select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showSelection();
			}

		});

		search_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The bar is hidden first, and then the checked labels are read and mapped to
				// request values: 全部 (all) becomes empty, 2000年前 becomes "lt2000", and R&B becomes
				// "RandB" so the request carries no ampersand.
				hiddenSelection();
				RadioGroup rg_year = (RadioGroup) findViewById(R.id.ryear);
				RadioGroup rg_area = (RadioGroup) findViewById(R.id.rarea);
				RadioGroup rg_type = (RadioGroup) findViewById(R.id.rtype);
				RadioButton ryear = (RadioButton) findViewById(rg_year
						.getCheckedRadioButtonId());
				RadioButton rarea = (RadioButton) findViewById(rg_area
						.getCheckedRadioButtonId());
				RadioButton rtype = (RadioButton) findViewById(rg_type
						.getCheckedRadioButtonId());

				if (type == 5) {
					RadioGroup singerType = (RadioGroup) findViewById(R.id.singerType);
					RadioButton rsingerType = (RadioButton) findViewById(singerType
							.getCheckedRadioButtonId());
					ssingerType = (String) rsingerType.getText();

					// Male and female singer labels map to M and F; any other label, which here is
					// the band option, maps to G.
					if (ssingerType.equals("全部")) {
						ssingerType = "";
					} else if (ssingerType.equals("男歌手")) {
						ssingerType = "M";
					} else if (ssingerType.equals("女歌手")) {
						ssingerType = "F";
					} else {
						ssingerType = "G";
					}

				}

				syear = (String) ryear.getText();
				sarea = (String) rarea.getText();
				stype = (String) rtype.getText();
				if (syear.equals("全部"))
					syear = "";
				if (syear.equals("2000年前"))
					syear = "lt2000";

				if (sarea.equals("全部"))
					sarea = "";

				if (stype.equals("全部"))
					stype = "";

				if (stype.equals("R&B"))
					stype = "RandB";

				// Resetting to total 1 and page 0 lets next() pass its check. Message 8 is queued
				// before next() starts, so the old rows are cleared before any new row is
				// appended.
				total = 1;
				currentPage = 0;
				handler.sendEmptyMessage(8);
				next();

			}
		});

	}

	/**
	 * 用于隐藏搜索栏
	 */
	public void hiddenSelection() {

		// Hides the bar by sliding it up its own height over 500 ms and disables search_ok at
		// once, so the bar cannot be confirmed during the slide.
		listView1.setEnabled(true);

		isSelectionShow = false;
		TranslateAnimation hiddenAnim = new TranslateAnimation(0, 0, 0,
				-searchlayout.getHeight());

		hiddenAnim.setDuration(500);

		searchlayout.startAnimation(hiddenAnim);
		search_ok.setEnabled(false);
		hiddenAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// A view animation moves only the drawing, so the bar is laid out above the top
				// edge (top at minus its height, bottom at 0) to stay there. Then the ad returns
				// and the adapter picks up rows gathered while the bar was open.
				searchlayout.clearAnimation();
				searchlayout
						.layout(searchlayout.getLeft(),
								-searchlayout.getHeight(),
								searchlayout.getRight(), 0);
				layout.setVisibility(View.VISIBLE);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});

	}

	/**
	 * 用于显示搜索栏
	 */
	public void showSelection() {
		// A second press on select closes the bar instead of opening it again.
		if (isSelectionShow) {
			hiddenSelection();
		} else {
			// Opening hides the ad and disables the list, then slides the bar down its height;
			// search_ok is enabled only when the slide ends, and the bar is laid out with its top
			// at 0.
			layout.setVisibility(View.GONE);
			isSelectionShow = true;

			searchlayout.requestFocusFromTouch();
			listView1.setEnabled(false);

			TranslateAnimation showAnim = new TranslateAnimation(0, 0, 0,
					searchlayout.getHeight());

			showAnim.setDuration(500);

			searchlayout.startAnimation(showAnim);
			showAnim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					search_ok.setEnabled(true);
					searchlayout.clearAnimation();
					searchlayout.layout(searchlayout.getLeft(), 0,
							searchlayout.getRight(), searchlayout.getHeight());
					searchlayout.requestFocusFromTouch();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}

			});

		}

	}

	/**
	 * 用于设置搜索里的内容
	 */
	private void setselection() {
		// The groups are built once; a new intent keeps the buttons and the choices made on them.
		if (((RadioGroup) findViewById(R.id.rarea)).getChildCount() > 0)
			return;
		// 根据list的类型设定搜索里的内容
		// 地区
		final String[] area1 = new String[] { "全部", "大陆", "香港", "台湾", "日本", "韩国",
				"美国", "英国", "泰国" };
		final String[] area3 = new String[] { "全部", "大陆", "日本", "美国" };
		final String[] area4 = new String[] { "全部", "大陆", "港台" };
		final String[] area5 = new String[] { "全部", "大陆", "港台", "日本", "韩国",
				"美国", "英国", "泰国" };

		// 类型
		final String[] type1 = new String[] { "全部", "剧情", "伦理", "喜剧", "军旅",
				"奇幻", "动作", "战争", "武侠", "犯罪", "悬疑", "偶像", "都市", "历史", "灾难",
				"古装", "科幻", "情景", "生活", "情感", "家庭", "谍战", "刑侦" };

		final String[] type2 = new String[] { "全部", "剧情", "喜剧", "动作", "爱情",
				"恐怖", "动画", "战争", "惊悚", "悬疑", "奇幻", "犯罪", "冒险", "科幻", "警匪",
				"武侠", "灾难", "伦理", "歌舞", "家庭", "纪录", "历史", "传记" };

		final String[] type3 = new String[] { "全部", "热血", "机战", "运动", "美少女",
				"励志", "怪物", "女性向", "搞笑", "真人", "神魔", "男性向", "悬疑推理", "LOLI",
				"恋爱", "育儿", "校园", "成人", "国产" };

		final String[] type4 = new String[] { "全部", "情感", "生活", "选秀", "播报",
				"访谈", "时尚" };

		final String[] type5 = new String[] { "全部", "流行", "摇滚", "HIP-HOP", "电子",
				"R&B", "民族", "民谣", "爵士" };

		final String[] singerTypes = new String[] { "全部", "男歌手", "女歌手",
				"乐队组合" };

		// Types 1 and 2 share area1 but use different genre lists. Only type 5 gets the singer
		// group, and any other type adds no buttons.
		switch (type) {
		case 1:
			setArea(area1);
			setType(type1);
			break;
		case 2:
			setArea(area1);
			setType(type2);
			break;
		case 3:
			setArea(area3);
			setType(type3);
			break;
		case 4:
			setArea(area4);
			setType(type4);
			break;
		case 5:
			setArea(area5);
			setType(type5);
			singerSex.setVisibility(View.VISIBLE);
			SetSingerSex(singerTypes);
			break;

		}

	}

	/**
	 * 动态创建歌手性别栏
	 * 
	 * @param singerTypes
	 */
	private void SetSingerSex(String[] singerTypes) {
		// Adds one button per label to the group. Ids run up from the starting value, so checking
		// that value selects the first label, 全部, which search_ok maps to no filter. search_ok
		// compares these label texts exactly.
		RadioGroup singerType = (RadioGroup) findViewById(R.id.singerType);
		int id_start = 92512;
		for (String s : singerTypes) {

			RadioButton rb = new RadioButton(this);
			rb.setId(id_start);
			id_start++;
			rb.setButtonDrawable(R.drawable.transparent);
			rb.setTextColor(R.color.rbnoselect);
			rb.setTextSize(18);
			rb.setText(s);
			rb.setGravity(Gravity.CENTER);
			rb.setBackgroundResource(R.drawable.rb);
			rb.setPadding((int) (13 * density), 0, (int) (13 * density), 0);
			rb.setLayoutParams(new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			singerType.addView(rb);

		}
		singerType.check(92512);

	}

	/**
	 * 动态创建地区
	 * 
	 * @param areas
	 */

	private void setArea(String[] areas) {

		// Same construction as the singer group, with its own starting id so the checked-id
		// lookups in search_ok stay apart between groups.
		RadioGroup area = (RadioGroup) findViewById(R.id.rarea);
		int id_start = 924512;
		for (String s : areas) {

			RadioButton rb = new RadioButton(this);
			rb.setId(id_start);
			id_start++;
			rb.setButtonDrawable(R.drawable.transparent);
			rb.setTextColor(R.color.rbnoselect);
			rb.setTextSize(18);
			rb.setText(s);
			rb.setGravity(Gravity.CENTER);
			rb.setBackgroundResource(R.drawable.rb);
			rb.setPadding((int) (13 * density), 0, (int) (13 * density), 0);
			rb.setLayoutParams(new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			area.addView(rb);

		}
		area.check(924512);

	}

	/**
	 * 动态创建类别分类
	 * 
	 * @param types
	 */
	private void setType(String[] types) {

		// The local RadioGroup named type hides the int field type inside this method.
		RadioGroup type = (RadioGroup) findViewById(R.id.rtype);
		int id_start = 925512;
		for (String s : types) {

			RadioButton rb = new RadioButton(this);
			rb.setId(id_start);
			id_start++;
			rb.setButtonDrawable(R.drawable.transparent);
			rb.setTextColor(R.color.rbnoselect);
			rb.setTextSize(18);
			rb.setText(s);
			rb.setGravity(Gravity.CENTER);
			rb.setBackgroundResource(R.drawable.rb);
			rb.setPadding((int) (13 * density), 0, (int) (13 * density), 0);
			rb.setLayoutParams(new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			type.addView(rb);

		}
		type.check(925512);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// bindData does not read its intent argument, so type, title and filters stay as init set
		// them; the call only loads the next page, and the filter buttons are already there.
		bindData(intent); // 和前面的绑定函数通用

	}

	public void bindData(Intent intent) {

		// Requests the next page, if one remains, and then fills the filter groups for the current
		// type unless they are filled already.
		next();
		setselection();
	}

	// 用户翻页或程序判断需要请求下一页的数据
	public void next() {
		// The check stops requests once every reported video is loaded; e.g. currentPage 3 with
		// total 75 gives 90, which is not below 75.
		if (currentPage * 30 < total && isAdding == false) {
			isAdding = true;
			new Thread() {
				public void run() {

					handler.sendEmptyMessage(2);
					pageState = type + stype + sarea + syear;
					// The request joins type, page, genre, area, year and singer with underscores,
					// so empty filters leave adjacent underscores. The second server is tried only
					// when the first returns null.
					String content = Common
							.getHtml("http://video.example/levideo/list_"
									+ type
									+ "_"
									+ currentPage
									+ "_"
									+ stype
									+ "_"
									+ sarea + "_" + syear + "_" + ssingerType
									+ ".html", false);
					if (content == null) // 第一个服务器读取失败
						content = Common
								.getHtml("http://server2.example/levideo/list_"
										+ type
										+ "_"
										+ currentPage
										+ "_"
										+ stype
										+ "_"
										+ sarea
										+ "_"
										+ syear
										+ "_"
										+ ssingerType + ".html", false);
					// When both servers fail, the dialog closes, the error toast shows and
					// isAdding is released so a later scroll can retry.
					if (content == null) { // 第二个服务器读取失败
						handler.sendEmptyMessage(3);
						handler.sendEmptyMessage(4);
						isAdding = false;
					} else {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						try {
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							ListHandler listHandler = new ListHandler();
							xr.setContentHandler(listHandler);
							xr.parse(new InputSource(new StringReader(content)));
							ArrayList<Video> videos = listHandler.videos;
							// After a successful parse, a null list is reported like a network
							// failure and an empty list as no matching videos.
							handler.sendEmptyMessage(3);
							if (videos == null) {
								handler.sendEmptyMessage(4);
							} else {
								if (videos.isEmpty()) {
									handler.sendEmptyMessage(5);
								} else {
									total = listHandler.total;
									// Only page 0 sets firstPageLength, before its rows are queued.
									if (currentPage == 0)
										firstPageLength = videos.size();
									for (Video video : videos) {

										// Each row starts with the placeholder picture, and when
										// the intro is missing or empty the director is shown in
										// the intro slot.
										HashMap<String, Object> map = new HashMap<String, Object>();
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
										if (video.intro == null
												|| video.intro.equals(""))
											map.put("intro", video.director);
										// One message per row, so rows are appended on the UI
										// thread in server order.
										Message message = handler
												.obtainMessage(6);
										Bundle bundle = new Bundle();
										bundle.putSerializable("hashmap", map);
										bundle.putString("pageState", pageState);
										message.setData(bundle);// 把bundle保存到msg里
										handler.sendMessage(message);

									}

									// The page counter advances only after every row of this page
									// has been queued.
									currentPage++;
								}
							}
						} catch (Exception e) {
							// An answer that fails to parse closes the dialog and is reported like
							// a network failure.
							handler.sendEmptyMessage(3);
							handler.sendEmptyMessage(4);
						} finally {
							// Runs whether parsing succeeds or throws, so a parse error cannot
							// leave next() blocked.
							isAdding = false;
						}
					}
				}
			}.start();
		}
	}

	private void ProcessImage(AbsListView view) {

		// Before the list has laid out, it reports first 0 and last -1; that case is treated as
		// rows 0 to 7.
		int firstPosition = view.getFirstVisiblePosition();
		int lastPosition = view.getLastVisiblePosition();
		if (firstPosition == 0 && lastPosition == -1)
			lastPosition = 7;

		for (int i = 0; i < listItems.size(); i++) {
			final HashMap<String, Object> map = listItems.get(i);
			// Visible rows each get a thread that downloads the bitmap and posts message 7. Rows
			// outside the window get the placeholder back at once, so off-screen bitmaps are
			// replaced. With 60 rows and 12 to 19 visible, 8 downloads start and 52 placeholder
			// messages are sent.
			if (i >= firstPosition && i <= lastPosition) {
				final int position = i;
				new Thread() {
					public void run() {

						Bitmap bmp = DownPic.getBmp(map.get("picurl")
								.toString());

						map.put("pic", bmp);

						Message message = handler.obtainMessage(7);
						Bundle bundle = new Bundle();
						bundle.putString("pageState", "state1");
						bundle.putInt("index", position);
						bundle.putSerializable("hashmap", map);
						message.setData(bundle);// 把bundle保存到msg里
						handler.sendMessage(message);
					}

				}.start();

			} else {
				map.put("pic", R.drawable.loadpic);
				Message message = handler.obtainMessage(7);
				Bundle bundle = new Bundle();
				bundle.putString("pageState", "state1");
				bundle.putInt("index", i);
				bundle.putSerializable("hashmap", map);
				message.setData(bundle);// 把bundle保存到msg里

				handler.sendMessage(message);

			}

		}

	}

	/**
	 * 定义菜单选项
	 * 
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 opens settings and id 1 opens download management; onOptionsItemSelected
		// switches on these same ids.
		menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(this, Setting.class);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(this, DownActivity.class);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the filter bar when it is open, otherwise it finishes the activity; false is
		// returned for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isSelectionShow)
				hiddenSelection();
			else
				finish();
			break;

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Releases what onCreate set up: Common's ad resources, the exit receiver and any progress
		// dialog still showing.
		super.onDestroy();
		Common.Destroy(this);
		unregisterReceiver(exitReceiver);
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the analytics call in onPause so each visible period is counted as a session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
