/*
 * Builds the More tab, a fixed list of six entries. An entry's position decides its action:
 * history, downloads, settings, a manual update check, help or an about dialog. It sets up the
 * same bottom tab bar and exit receiver as the other tabs. Back is handed to Common.backKey
 * instead of closing the activity.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class More extends Activity {
	Common common;
	ExitReceiver exitReceiver;
	LinearLayout home, channel, search, fav, more;
	ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> accountItems = new ArrayList<HashMap<String, Object>>();
	ListView listView1;
	ListAdapter listAdapter;
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		LinearLayout ad = (LinearLayout) findViewById(R.id.ad);
		Common.LoadAd(this, ad);
		Init();
		exitReceiver = new ExitReceiver(this);// 物理按键退出
		IntentFilter filter = new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		this.registerReceiver(exitReceiver, filter);
	}

	public void Init() {
		common = new Common(this);
		home = (LinearLayout) findViewById(R.id.home);
		channel = (LinearLayout) findViewById(R.id.channel);
		search = (LinearLayout) findViewById(R.id.search);
		fav = (LinearLayout) findViewById(R.id.fav);
		more = (LinearLayout) findViewById(R.id.more);
		common.setMenuListener(new LinearLayout[] { home, channel, search, fav,
				more }, new Class[] { Main.class, Channel.class, Search.class,
				Fav.class, More.class });
		more.setBackgroundResource(R.drawable.menu_selected);

		// One map serves as a template. Each entry is a shallow clone taken after pic and title
		// are overwritten, so the six rows never share a map. The order here fixes the positions
		// handled in the click switch.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("pic", R.drawable.more_history);
		map.put("title", "播放记录");
		listItems.add((HashMap<String, Object>) map.clone());
		map.put("pic", R.drawable.more_down);
		map.put("title", "下载管理");
		listItems.add((HashMap<String, Object>) map.clone());
		map.put("pic", R.drawable.more_setting);
		map.put("title", "软件设置");
		listItems.add((HashMap<String, Object>) map.clone());
		map.put("pic", R.drawable.more_clear);
		map.put("title", "软件更新");
		listItems.add((HashMap<String, Object>) map.clone());
		map.put("pic", R.drawable.more_help);
		map.put("title", "帮助");
		listItems.add((HashMap<String, Object>) map.clone());
		map.put("pic", R.drawable.more_about);
		map.put("title", "关于");
		listItems.add((HashMap<String, Object>) map.clone());

		listView1 = (ListView) findViewById(R.id.morelist);
		listAdapter = new ListAdapter(this, listItems, // listItems数据源
				R.layout.moreitem, // listItem的XML实现
				// 动态数组与listItem对应的子项
				new String[] { "pic", "title" },
				// listItem的XML文件里面对应的View ID
				new int[] { R.id.imageView1, R.id.textView1 });
		listView1.setAdapter(listAdapter);
		listView1.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i;
				// Positions follow the fill order of listItems: 0 history, 1 downloads, 2
				// settings, 3 update check, 4 help, 5 about.
				switch (position) {
				case 0:
					i = new Intent(More.this, History.class);
					startActivity(i);

					break;
				case 1:
					// 转到下载管理
					i = new Intent(More.this, DownActivity.class);
					startActivity(i);
					break;
				case 2:
					i = new Intent(More.this, Setting.class);
					startActivity(i);
					break;
				case 3:
					UmengUpdateAgent.update(More.this);
					// 不自动弹窗，由监听器处理检查结果
					UmengUpdateAgent.setUpdateAutoPopup(false);
					// The listener turns the check result into UI: status 0 opens the update
					// dialog, 1 shows an up-to-date toast, and 2 and 3 report no Wi-Fi and a
					// timeout.
					UmengUpdateAgent
							.setUpdateListener(new UmengUpdateListener() {
								public void onUpdateReturned(int updateStatus,
										UpdateResponse updateInfo) {
									switch (updateStatus) {
									case 0: // 有更新
										UmengUpdateAgent.showUpdateDialog(
												More.this, updateInfo);
										break;
									case 1: // 无更新
										Toast.makeText(More.this, "您使用的是最新版本,无需更新",
												Toast.LENGTH_SHORT).show();
										break;
									case 2: // 非wifi环境
										Toast.makeText(More.this,
												"没有WIFI网络", Toast.LENGTH_SHORT)
												.show();
										break;
									case 3: // 超时
										Toast.makeText(More.this,
												"连接服务器超时,请稍后重试!", Toast.LENGTH_SHORT)
												.show();
										break;
									}
								}
							});
					break;
				case 4:
					Common.ShowHelp(More.this);
					break;
				case 5:

					// versionName stays empty if the package lookup fails, so the dialog then
					// shows the version prefix with nothing after it.
					String versionName = "";
					PackageManager manager = More.this.getPackageManager();
					try {
						PackageInfo info = manager.getPackageInfo(
								More.this.getPackageName(), 0);
						versionName = info.versionName;
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
					AlertDialog.Builder ad = new AlertDialog.Builder(More.this);
					ad.setTitle("关于天天影视");
					ad.setMessage("天天影视 v" + versionName
							+ "\n官方网站:\nhttp://app.videosite.example \nE-Mail:Webmaster@videosite.example");
					// The positive button opens the official site in whichever app handles
					// ACTION_VIEW for that URI.
					ad.setPositiveButton("访问官网",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri
											.parse("http://app.videosite.example");
									Intent it = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(it);
								}
							});
					ad.setNegativeButton("取消", null);
					ad.show();
					break;
				default:
					break;
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			common.backKey();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver is unregistered once per
		// activity instance.
		unregisterReceiver(exitReceiver);

	}

}
