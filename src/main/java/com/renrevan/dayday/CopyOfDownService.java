/*
 * Runs video downloads in the background: each start intent carries an entry map that is added to
 * or replaced in a shared list, and a start spawns a worker thread that resolves the video
 * address, resumes any partial file with an HTTP range request, writes progress into the entry and
 * records length, path and completion in the down table. One broadcast thread rebroadcasts each
 * downloading entry about once a second and stops the service once none is downloading. onDestroy
 * marks every entry stopped so both kinds of thread wind down.
 */
package com.renrevan.dayday;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CopyOfDownService extends Service {
	DBHelper dbHelper;
	SQLiteDatabase db;
	/**
	 * Entries shared by onStart, the workers and the broadcast loop; the shown code only appends
	 * or replaces, never removes, so each worker's stored index keeps naming its slot. Appends and
	 * the broadcast loop's clone both lock on the list.
	 */
	ArrayList<MyHashMap<String, Object>> list = new ArrayList<MyHashMap<String, Object>>();
	/**
	 * Keeps the broadcast loop running; cleared by onDestroy or by the loop itself when nothing is
	 * downloading.
	 */
	boolean sendBroad = true;
	DecimalFormat format = new DecimalFormat("0.000");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null)
			if (db.isOpen())
				db.close();
		dbHelper.close();
		// Each entry is marked stopped so running workers leave their read loop and skip the
		// finish step.
		for (int i = 0; i < list.size(); i++) {
			MyHashMap<String, Object> map = list.get(i);
			map.put("isdown", false);
			list.set(i, map);
		}

		// Ends the broadcast loop on its next check; download threads stop after their current
		// read.
		sendBroad = false;
	}

	@Override
	public void onCreate() {
		dbHelper = new DBHelper(this, "dd");

		// Created in onCreate, on the service's main thread, so workers can raise toasts and
		// dialogs through it: 0 reports a network or address failure, 1 an unreadable start
		// intent, and 8 shows an upgrade prompt that opens Setting. No code here sends 8, but the
		// handler is also passed to Action.getFlvUrl.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Toast.makeText(CopyOfDownService.this, "网络异常,无法下载!",
							Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(
							CopyOfDownService.this,
							"未能启动下载进程，请重试,建议您将出错过程反馈给作者!",
							Toast.LENGTH_LONG).show();
					break;
				case 8:
					AlertDialog.Builder ad = new AlertDialog.Builder(CopyOfDownService.this);
					ad.setTitle("升级");
					ad.setMessage("该视频必须升级到新版本后才能播放，请打开设置，点击检查更新！");
					ad.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(CopyOfDownService.this,
									Setting.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					ad.show();
					break;
				}
			};
		};

		super.onCreate();
	}

	Handler handler;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Object data = null;
		// A missing extras bundle or a bad extra lands here and reports code 1 instead of
		// crashing.
		try {
			data = intent.getExtras().getSerializable("hashmap");
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
			return;
		}

		MyHashMap<String, Object> map = Common.hash2my((HashMap<String, Object>) data);

		boolean isdown = Boolean.parseBoolean(map.get("isdown").toString());

		// An index of -1 means no list entry equals this request, so it is appended.
		int index = list.indexOf(map);
		final int realIndex;
		if (index == -1) {
			synchronized (list) {
				list.add(map);
			}
			realIndex = list.size() - 1;
		} else {
			// A request whose isdown matches the stored entry changes nothing, so a second start
			// of a running item starts no second worker.
			if (map.get("isdown").toString()
					.equals(list.get(index).get("isdown").toString()))
				return;
			// Replacing the entry is what stops an older worker, whose loop checks that its slot
			// still holds its own map.
			list.set(index, map);
			realIndex = index;
		}

		if (isdown) {
			new Thread() {

				@Override
				public void run() {
					MyHashMap<String, Object> map = list.get(realIndex);
					String vid = map.get("vid").toString();
					String title = map.get("title").toString();
					long filelen = 0;
					String filepath = "";
					try {
						filepath = map.get("filepath").toString();
						filelen = Long.parseLong(map.get("filelen").toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					int site = Integer.parseInt(map.get("site").toString());
					int type = Integer.parseInt(map.get("type").toString());

					String fileurl = null;
					int attempts = 0;
					// Up to five tries to resolve the download address; null after all five counts
					// as failure.
					while (fileurl == null && attempts < 5) {

						fileurl = Action.getFlvUrl(vid, site, type, handler);
						attempts++;
					}

					// Failure is reported to listeners, with errmsg and isdown false, and also as
					// toast 0.
					if (fileurl == null) {
						MyHashMap<String, Object> downMap = list.get(realIndex);
						downMap.put("isdown", false);
						list.set(realIndex, downMap);
						Intent it = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("hashmap", downMap);
						bundle.putString("errmsg", "取不到视频地址，请重试!");
						it.putExtras(bundle);
						it.setAction("com.renrevan.dayday");
						sendBroadcast(it);
						handler.sendEmptyMessage(0);
					} else {

						long downLoadFileSize = 0;

						// No stored path means a first download: the file goes in the downdir
						// preference folder, with a slash added if missing, named from the title
						// and the URL's extension.
						if (filepath.equals("")) {
							SharedPreferences pre = PreferenceManager
									.getDefaultSharedPreferences(CopyOfDownService.this);
							String dir = pre
									.getString("downdir", "/sdcard/video/");
							if (!dir.endsWith("/")) {
								dir += "/";
							}
							File d = new File(dir);
							if (!d.exists()) {
								d.mkdir();
							}
							// For a URL ending in /a.mp4 group 1 is mp4; with a query, as in
							// /a.flv?k=1, it is flv; no match leaves ext empty.
							Pattern p = Pattern.compile(".([\\w]+?)(\\?|$)");// 匹配文件后缀名
							Matcher match = p.matcher(fileurl);
							String ext = "";
							if (match.find())
								ext = match.group(1);
							filepath = dir
									+ Common.ProduceFilename(title, ext);
						}

						File f = new File(filepath);

						if (f.exists()) {// 如果文件已经存在了，就不用重头下了，要判断是否整个文件都下载完了
							downLoadFileSize = f.length();
						}

						try {
							HttpGet httpget = new HttpGet(fileurl);
							DefaultHttpClient httpclient = new DefaultHttpClient();
							httpget.setHeader("User-Agent",
									"Mozilla/5.0 (Windows NT 6.1; rv:8.0) Gecko/20100101 Firefox/8.0");
							// bytes=N- asks for everything from offset N; N is 0 for a new file,
							// which requests the whole file.
							httpget.addHeader("RANGE", "bytes="
									+ downLoadFileSize + "-");// 开始的断点

							HttpResponse response = httpclient
									.execute(httpget);
							// A server that ignores the range sends the whole file, which is then
							// written from its start; any answer but the file or its rest fails.
							int status = response.getStatusLine().getStatusCode();
							if (status == 200)
								downLoadFileSize = 0;
							else if (status != 206)
								throw new IOException("HTTP " + status);
							long remoteFileSize = 0;

							// Total size is the offset plus the bytes still to come: resuming at
							// 300000 with a Content-Length of 700000 gives 1000000. A missing
							// Content-Length throws and takes the failure path.
							remoteFileSize += downLoadFileSize
									+ Long.parseLong(response.getFirstHeader(
											"Content-Length").getValue());

							// Only a download starting from zero, new or restarted by a 200,
							// writes the total length and path to the down row named by dbid.
							if (downLoadFileSize == 0) {
								ContentValues cv = new ContentValues();
								cv.put("filelen", String.valueOf(remoteFileSize));
								cv.put("filepath", filepath);
								String dbid = map.get("dbid").toString();

								db = dbHelper.getWritableDatabase();
								db.update("down", cv, "id=?", new String[] { dbid });
							}

							// An entry that arrived without a length gets the total and path here,
							// so later broadcasts carry them.
							if (filelen == 0) {
								map.put("filelen", remoteFileSize);
								map.put("filepath", filepath);
							}

							InputStream is = response.getEntity().getContent();

							if (downLoadFileSize < remoteFileSize) {

								RandomAccessFile savedFile = new RandomAccessFile(
										filepath, "rw");
								savedFile.seek(downLoadFileSize);

								byte[] buf = new byte[1024];
								// A stop request or onDestroy clears the entry's isdown, and a
								// start or stop replaces the entry, so a worker whose entry was
								// replaced stops and leaves the file to the one started after it.
								while (isdown && list.get(realIndex) == map
										&& Boolean.parseBoolean(map.get("isdown").toString())) {
									int nRead = is.read(buf, 0, 1024);
									if (nRead <= 0)
										break;
									MyHashMap<String, Object> downMap = list.get(realIndex);

									downLoadFileSize += nRead;
									savedFile.write(buf, 0, nRead);
									// Percent is truncated: 524288 of 2097152 bytes gives 25, with
									// ptext 0.500MB/2.000MB.
									int progress = (int) ((double) downLoadFileSize
											/ remoteFileSize * 100);
									downMap.put("progress", progress);
									String ptext = format
											.format((double) downLoadFileSize / 1024
													/ 1024)
											+ "MB/"
											+ format.format(((double) remoteFileSize / 1024 / 1024))
											+ "MB";

									downMap.put("ptext", ptext);

									// The first bytes received move an entry from Connect to
									// Pause; other button states are left as they are.
									if (Integer.parseInt(downMap.get(
											"Button_Code").toString()) == DownActivity.Button_State_Connect) {
										downMap.put("Button_Code", DownActivity.Button_State_Pause);
									}

								}

								MyHashMap<String, Object> downMap = list.get(realIndex);
								// Only this worker's entry still marked downloading is marked
								// finished; one stopped by onDestroy keeps its partial state and no
								// isfinish is written.
								if (downMap == map && Boolean.parseBoolean(downMap.get("isdown")
										.toString())) {
									downMap.put("isfinish", 1);
									downMap.put("progress", 100);
									downMap.put("Button_Code", DownActivity.Button_State_Start);
									String ptext = format
											.format((float) downLoadFileSize
													/ 1024 / 1024)
											+ "MB/"
											+ format.format(((float) remoteFileSize / 1024 / 1024))
											+ "MB";
									downMap.put("ptext", ptext);
									downMap.put("isdown", false);
									list.set(realIndex, downMap);

									ContentValues cv = new ContentValues();
									cv.put("isfinish", 1);
									String dbid = downMap.get("dbid").toString();

									db = dbHelper.getWritableDatabase();

									db.update("down", cv, "id=?", new String[] { dbid });

								}
								// Sent either way, so listeners see the slot as it stands after
								// the loop: finished, stopped, or holding a newer entry.
								Intent it = new Intent();
								Bundle bundle = new Bundle();
								bundle.putSerializable("hashmap", downMap);
								it.putExtras(bundle);
								it.setAction("com.renrevan.dayday");
								sendBroadcast(it);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any error, including a bad status, a missing length or a failed
							// write, resets the entry to Start and not downloading, then
							// broadcasts it and shows toast 0.
							MyHashMap<String, Object> downMap = list.get(realIndex);
							downMap.put("isdown", false);
							downMap.put("Button_Code", DownActivity.Button_State_Start);

							list.set(realIndex, downMap);

							Intent it = new Intent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("hashmap", downMap);
							it.putExtras(bundle);
							it.setAction("com.renrevan.dayday");
							sendBroadcast(it);
							handler.sendEmptyMessage(0);

						}
					}
				}
			}.start();
		}

		// The broadcast loop starts only when the list holds one entry and this request starts it;
		// later downloads are picked up by the loop already running.
		if (list.size() == 1 && isdown) {// 只有一个在下载

			new Thread() {

				@Override
				public void run() {
					while (sendBroad) {
						int downing = 0;// 统计当前是否还有在下载中的，如果有，就继续发隧道广播，如没有，退出程序
						if (list.size() == 0) {
							try {
								this.sleep(2000);// 没有数据就会一直循环，比较耗CPU和流量，所以中间设置休息间隔
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The clone is iterated so onStart can append without disturbing the loop;
						// it is shallow, so the maps themselves stay shared.
						@SuppressWarnings("unchecked")
						ArrayList<MyHashMap<String, Object>> snapshot;
						synchronized (list) {
							snapshot = (ArrayList<MyHashMap<String, Object>>) list.clone();
						}

						for (MyHashMap<String, Object> map : snapshot) {
							if (Boolean.parseBoolean(map.get("isdown")
									.toString())) {
								Intent it = new Intent();
								Bundle bundle = new Bundle();
								bundle.putSerializable("hashmap", map);
								it.putExtras(bundle);
								it.setAction("com.renrevan.dayday");
								sendBroadcast(it);
								downing++;
							} else {
								// A stopped entry left in the Disconnect state is moved to Start
								// and broadcast once; the next pass no longer matches it.
								if (Integer.parseInt(map.get("Button_Code")
										.toString()) == DownActivity.Button_State_Disconnect) {
									Intent it = new Intent();
									Bundle bundle = new Bundle();
									map.put("Button_Code", DownActivity.Button_State_Start);
									bundle.putSerializable("hashmap", map);
									it.putExtras(bundle);
									it.setAction("com.renrevan.dayday");
									sendBroadcast(it);
								}
							}
						}
						// With no entry downloading the loop ends and the service stops itself,
						// which leads to onDestroy.
						if (downing == 0) {
							sendBroad = false;
							stopSelf();
						}
						try {
							this.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

	}

}
