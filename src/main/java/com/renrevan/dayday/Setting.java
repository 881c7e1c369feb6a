/*
 * Shows the app's preference screen and handles clicks on its player, about, help, feedback and
 * clear-cache entries. At creation it checks which of four known player packages are installed and
 * fills the player list with their labels and package names. The list always ends with an
 * ask-every-time entry whose value is the string "null". An exit broadcast receiver is registered
 * here and released in onDestroy. The cache is cleared on a worker thread whose message 0 closes
 * the progress dialog.
 */
package com.renrevan.dayday;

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
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.umeng.fb.UMFeedbackService;

import java.io.File;
import java.util.ArrayList;

/**
 * 程序设置
 */
@SuppressWarnings("deprecation")
public class Setting extends PreferenceActivity {
	Handler handler;
	ProgressDialog pd;
	ExitReceiver exitReceiver;
	String[] entries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		ListPreference pre = (ListPreference) findPreference("player");
		ArrayList<String> playerList = new ArrayList<String>();
		ArrayList<String> playerPackageList = new ArrayList<String>();

		// Each probe adds a label and its package name together, keeping entries and values
		// aligned by index; a package that is not installed throws and is skipped.
		try {
			getPackageManager().getPackageInfo("me.abitno.vplayer.t", 0);
			playerList.add("VPlayer Pro");
			playerPackageList.add("me.abitno.vplayer.t");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			getPackageManager().getPackageInfo("me.abitno.vplayer", 0);
			playerList.add("VPlayer");
			playerPackageList.add("me.abitno.vplayer");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			getPackageManager().getPackageInfo(
					"com.redirectin.rockplayer.android.unified", 0);
			playerList.add("RockPlayer");
			playerPackageList.add("com.redirectin.rockplayer.android.unified");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			getPackageManager().getPackageInfo("com.clov4r.android.nil", 0);
			playerList.add("MoboPlayer");
			playerPackageList.add("com.clov4r.android.nil");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		playerList.add("每次弹出提示");
		playerPackageList.add("null");

		// entries always holds at least the final ask-every-time entry, so a length of 1 means no
		// player was detected.
		entries = playerList.toArray(new String[playerList.size()]);
		String[] entryValues = playerPackageList
				.toArray(new String[playerPackageList.size()]);
		pre.setEntries(entries);
		pre.setEntryValues(entryValues);
		// Only message 0, sent after cache cleanup, is handled; it closes the dialog opened in
		// onPreferenceTreeClick.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					pd.dismiss();
					break;
				}
			}
		};
		// 广播接收器，接收退出信号
		exitReceiver = new ExitReceiver(this);
		IntentFilter filter = new IntentFilter();
		// The action name comes from a string resource, so senders must use the same value.
		filter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, filter);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		if (key.equals("player")) {
			// True only when the fallback entry is the sole choice, which triggers the no-player
			// notice.
			if (entries.length <= 1) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle("没有找到播放器");
				ad.setMessage("在您的手机上未检测到我们推荐的第三方播放器，我们推荐MoboPlayer、VPlayer、RockPlayer,您也可以在播放器设置中选择每次弹出提示。");
				ad.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface mdialog,
									int which) {
							}
						});
				ad.show();
			}
		}
		if (key.equals("about")) {
			PackageManager manager = this.getPackageManager();
			String versionName = "";
			// If the package lookup fails, the version stays empty and the dialog shows just "v".
			try {
				PackageInfo info = manager.getPackageInfo(this.getPackageName(),
						0);
				versionName = info.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("关于天天影视");
			ad.setMessage("天天影视 v" + versionName
					+ "\n官方网站:\nhttp://app.videosite.example");
			ad.setPositiveButton("访问官网", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse("http://app.videosite.example");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
			ad.setNegativeButton("取消", null);
			ad.show();
		}
		if (key.equals("help")) {
			Common.ShowHelp(this);
		}
		if (key.equals("feedback")) {
			UMFeedbackService.openUmengFeedbackSDK(this);
		}

		// The change listener is set again on each click of the player entry, replacing the
		// previous one; every change shows the decoding tip and returns true so the new value is
		// kept.
		if (key.equals("player")) {
			ListPreference list = (ListPreference) preference;
			list.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					AlertDialog.Builder ad = new AlertDialog.Builder(
							Setting.this);
					ad.setTitle("提示");
					ad.setMessage("如果您选择的播放器无法播放，请打开播放器设置，切换软解码/硬解码模式！");
					ad.setPositiveButton("确定", null);
					ad.show();
					return true;
				}
			});
		}
		if (key.equals("clearCache")) {
			pd = new ProgressDialog(this);
			pd.setMessage("正在清理，请稍候!");
			pd.show();
			new Thread() {
				@Override
				public void run() {
					// Only direct entries are deleted; File.delete fails on nonempty
					// subdirectories, so those remain.
					File dir = new File("/sdcard/ppcache/");
					if (dir.exists()) {
						File[] files = dir.listFiles();
						for (int i = 0; files != null && i < files.length; i++) {
							files[i].delete();
						}
					}
					// Sent whether or not the directory existed, so the dialog is always closed.
					handler.sendEmptyMessage(0);
				}
			}.start();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(exitReceiver);
	}
}
