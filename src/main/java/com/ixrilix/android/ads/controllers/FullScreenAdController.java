/*
 * Runs a single full-screen ad controller as two 50 ms polling state machines plus a message
 * handler, all sharing this object's fields. The receive loop fetches an ad description, then
 * either downloads and caches its image, with the cache kept as a key|||path list in
 * ixrilixFSImgs.fc, or probes an HTML5 page, and reports the result as message 19 or 18. When the
 * ad is shown, message 17 starts the started, impression and third-party impression tracks. The
 * ended or close event marks the material consumed and sends message 3, which brings the loop back
 * to the refresh state. showFullScreenAd stores the caller's argument under a random id, and a
 * later dispatchFullScreenAd call with that id hands it to the finish listener.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ixrilix.android.ads.AdConstants;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdFullScreenFinishListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdModel;
import com.ixrilix.android.ads.ClkTrackState;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.RecvAdStatus;
import com.ixrilix.android.ads.ThreadHelper;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdWebView;
import com.ixrilix.android.ads.views.AdViewCallback;
import com.ixrilix.android.ads.views.FullScreenAdActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Only one instance exists, created through getInstance(Context); both loops and handleMessage
 * read and write the fields below.
 */
public class FullScreenAdController extends BaseController {
	
	/**
	 * Created by the first getInstance(Context) call; later calls return it and ignore their
	 * context.
	 */
	private static FullScreenAdController instance;
	/**
	 * Receives the argument stored by showFullScreenAd; when it is null, dispatchFullScreenAd
	 * still removes the stored argument but dispatches nothing.
	 */
	AdFullScreenFinishListener finishListener;
	
	/**
	 * Holds the current creative; it is replaced on each receive whose image address is non-empty
	 * and marked consumed by the ended and close tracks, after which the receive state fetches a
	 * new ad instead of keeping this one.
	 */
	ImgMaterial imgMaterial;
	/**
	 * Maps an image address to the absolute path of its cached file; persisted to ixrilixFSImgs.fc
	 * one entry per line.
	 */
	private HashMap localImgPaths = new HashMap();
	/**
	 * Seconds the refresh state sleeps before requesting again: 30 after a failure message, back
	 * to 1 after a received ad, so a failed fetch waits 30000 ms and a normal one 1000 ms.
	 */
	private int refreshInterval = 1;
	/**
	 * Maps a random UUID string to the argument passed to showFullScreenAd; each entry is removed
	 * the first time dispatchFullScreenAd asks for its id.
	 */
	private HashMap pendingArgs = new HashMap();
	/**
	 * Makes the started track go out once per received ad even if the display message arrives
	 * several times; reset when a new ad is received.
	 */
	private boolean displayed = false;
	/**
	 * When false, the refresh state calls stop() on its next pass.
	 */
	private boolean keepAlive = false;
	
	
	private FullScreenAdController(Context context) {	
		super(context);
		
	}
	
	/**
	 * Returns null until getInstance(Context) has run.
	 */
	public static FullScreenAdController getInstance() {
		return instance;
	}
	
	
	public static FullScreenAdController getInstance(Context context) {
		if (instance == null) {
			instance = new FullScreenAdController(context);
		}
		return instance;
	}
	

	/**
	 * Clears the shared buffer before appending so a repeated call does not concatenate ids.
	 */
	@Override
	protected void setupAdspaceId() {
		mAdspaceId.setLength(0);
		mAdspaceId.append(AdManager.getFullScreenAdspaceId());
	}

	/**
	 * Uses the file name ixrilixFSFC.fc, the same name writeFcParams writes to.
	 */
	@Override
	protected String readFcParams() {
		return readFcParams("ixrilixFSFC.fc");
	}

	@Override
	protected void writeFcParams(String fcs) {
		writeFcParams(fcs, "ixrilixFSFC.fc");
	}

	/**
	 * Calls start() after storing the flag; the flag only takes effect when the refresh state is
	 * next reached.
	 */
	final public void setKeepAlive(boolean bKeepAlive) {
		keepAlive = bKeepAlive;
		start();
	}
	
	/**
	 * Queues the ended track on the receive loop, which then marks the material consumed and asks
	 * for a refresh.
	 */
	public final void onFullScreenAdEnded() {
		logger.debug("++ onFullScreenAdEnded");
		setRecvAdStatus(RecvAdStatus.ESendFullScreenEndedTrack);
		logger.debug("-- onFullScreenAdEnded");
	}

	/**
	 * Queues the close track on the click loop; that state also marks the material consumed and
	 * asks for a refresh.
	 */
	public final void onClickCloseButton() {
		logger.debug("++ onClickCloseButton");
		setClkTrackStatus(ClkTrackState.ESendFullScreenCloseTrack);
		logger.debug("-- onClickCloseButton");
	}

	/**
	 * Each case notifies the listener, and listener exceptions are only logged so the state change
	 * after them still happens. After the switch, queued messages with the same code are dropped,
	 * so a burst of identical messages is handled once.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 17:
			if (mAdListener != null) {
				try {
					mAdListener.onDisplayFullScreenAd();
				}
				catch (Exception e) {
					logger.debug(e.toString());
				}
			}
			// The first display of this ad starts the chain of started track, impression track and
			// third-party impressions.
			if (!displayed) {
				setRecvAdStatus(RecvAdStatus.ESendFullScreenStartedTrack);
			}
			displayed = true;
			break;
		case 18:
			if (mAdListener != null) {
				try {
					mAdListener.onFailedToReceiveFullScreenAd();
				}
				catch (Exception e) {
					logger.debug(e.toString());
				}
			}
			// No break: after a failure the handler also enters the refresh state, which then
			// sleeps the 30 seconds set here.
			mHasAd = false;
			refreshInterval = 30;
		// Message 3 is sent by the ended and close tracks once the material is consumed.
		case 3:
			setRecvAdStatus(RecvAdStatus.ERefreshAd);
			break;
		case 19:
			if (mAdListener != null) {
				try {
					mAdListener.onReceiveFullScreenAd();
				} catch (Exception e) {
					logger.debug(e.toString());
				}
			}
			break;
		default:
			break;
		}
		
		if (msg != null) {
			mMsgHandler.removeMessages(msg.what);
		}
		
 		return true;
	}

	/**
	 * Hands the argument stored under the given id to the finish listener on a worker thread.
	 */
	public final void dispatchFullScreenAd(final Context context, String randomID) {
		// An unknown id, or one already dispatched, leaves arg null, and the listener tasks still
		// run with null.
		Object arg = null;
		
		if (pendingArgs.containsKey(randomID)) {
			arg = pendingArgs.get(randomID);
			pendingArgs.remove(randomID);
		}
		// Without a listener the stored argument has already been removed, so later calls cannot
		// get it.
		if (finishListener != null) {
			ThreadHelper.execute(
					new DispatchBackgroundTask(this),
					new DispatchNotifyTask(this, context, arg));
		}
	}
	
	/**
	 * Needs imgMaterial from a successful receive; the image types look up the file cached by
	 * onGetImgMaterial under the image address, which gives a null path if that download did not
	 * complete.
	 */
	public final void showFullScreenAdImg(View contentView, final AdViewCallback callback) {
		logger.debug("++ showFullScreenAdImg");
		String key = imgMaterial.getImgAddr().toString();
		String imgPath = (String) localImgPaths.get(key);
		try {
			// Each image type hands ThreadHelper a decode task for the cached path paired with a
			// display task that gets the view and callback.
			if (AdModel.EAdJPG == mAdModel) {
				ThreadHelper.execute(
						new JpgDecodeTask(this, imgPath),
						new JpgDisplayTask(this, contentView, callback));
			} else if (AdModel.EAdPNG == mAdModel) {
				ThreadHelper.execute(
						new PngDecodeTask(this, imgPath),
						new PngDisplayTask(this, contentView, callback));
			} else if (AdModel.EAdGIF == mAdModel) {
				ThreadHelper.execute(
						new GifDecodeTask(this, imgPath),
						new GifDisplayTask(this, contentView, callback));
			} else if (AdModel.EAdHTML5 == mAdModel || AdModel.EAdIHTML5 == mAdModel) {
				AdWebView webview = (AdWebView) contentView;
				String url = imgMaterial.getImgAddr().toString();
				// A query is started with 1=1 when the address has none, so the fixed parameters
				// can always be joined with &: p.htm becomes p.htm?1=1&sensor=1&display=android,
				// while p.htm?a=b becomes p.htm?a=b&sensor=1&display=android. An empty address is
				// loaded unchanged.
				if(url.length() > 0 ){
					if(url.indexOf("?")==-1){
						url = url+"?1=1";
					}
					url = url+"&sensor=1&display=android";
				}
				webview.loadUrl(url);
			} else {
				// Any other model reports failure, which also leads to a 30 second refresh.
				sendMessage(18, "Invalidate mAdModel");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.debug("-- showFullScreenAdImg");
	}

	/**
	 * Stores arg under a fresh UUID when it is non-null, then either opens FullScreenAdActivity
	 * with that id as the ArgName extra or, with no usable material, hands the id straight to
	 * dispatchFullScreenAd.
	 */
	public final void showFullScreenAd(Object arg) {
		if (logger != null) {
			logger.debug(Utils.concatString("++ showFullScreenAd arg =",
					arg == null ? "" : arg));
		}
		
		String randomID = UUID.randomUUID().toString();
		if (arg != null) {
			pendingArgs.put(randomID, arg);
		}
		try {
			// A consumed creative or an empty image address is not shown; the caller's argument
			// goes straight back through dispatchFullScreenAd.
			if (imgMaterial != null && !imgMaterial.isConsumed()
					&& imgMaterial.getImgAddr().toString().length() > 0) {
				
				if(mAdModel == AdModel.EAdHTML5 || mAdModel == AdModel.EAdIHTML5){//如果为网页广告，就进行web展现
					
					Intent intent = new Intent();
			 		// NEW_TASK lets startActivity work when mContext is not an Activity context,
			 		// such as an application context.
			 		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 		intent.putExtra("ArgName", randomID);
			 		intent.putExtra("mAdType", mAdType.toString());
			 		intent.setClass(mContext, FullScreenAdActivity.class);
			 		mContext.startActivity(intent);
			 		
				} else {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("ArgName", randomID);
					intent.putExtra("mAdType", mAdType.toString());
					intent.setClass(mContext, FullScreenAdActivity.class);
					mContext.startActivity(intent);
				}
				
			} else {
				dispatchFullScreenAd(mContext, randomID);
			}
		} catch (Exception e) {
			// A launch failure is reported as message 18, so the listener hears of it and a 30
			// second refresh follows.
			String errMsg = Utils.concatString(
					"Exceptions in onReceiveFullScreenAd, err = ",
					e.toString());
			sendMessage(18, errMsg);
			logger.debug(errMsg);
			Log.e("IxriLixError", errMsg);
		}
		
		if (logger != null) {
			logger.debug(Utils.concatString("-- showFullScreenAd arg =",
					arg == null ? "" : arg));
		}
	}

	public final void setFinishListener(AdFullScreenFinishListener listener) {
		finishListener = listener;
	}

	/**
	 * Parses mRefTime as an int; non-numeric text gives 0.
	 */
	public final int getRefTime() {
		int refTime = 0;
		try {
			refTime = Integer.valueOf(mRefTime.toString());
		} catch (Exception e) {
		}
		return refTime;
	}

	/**
	 * Polls the click state every 50 ms until the controller stops or the flag is cancelled.
	 * clkTrackStatusMap turns the state into a case number: 12 is ESendFullScreenClkThdTrack, 11
	 * ESendFullScreenClkTrack and 13 ESendFullScreenCloseTrack, and every other state does
	 * nothing. Each handler sets EIdle before its network call so the state is not handled twice.
	 */
	@Override
	public void runClkTrackJob(ClkTaskFlag flag) {
		while (!mStop && !flag.cancelled) {
			switch (clkTrackStatusMap()[mClickStatus.ordinal()]) {
			case 12:
				setClkTrackStatus(ClkTrackState.EIdle);
				// Taking from the end means the last entry of the list is sent first.
				int size = mThdClkTrackList.size();
				logger.debug(Utils.concatString("++ onSendFullScreenThdClkTrack, Size of list is ", size));
				if (size > 0) {
					try {
						// Sends the last URL in the list and removes it; the finally block
						// re-enters this state, so the list is drained one URL per 50 ms pass
						// until empty, then the state stays idle. A state set meanwhile (the ad
						// was closed) is kept.
						String url = (String) mThdClkTrackList.get(size - 1);
						mThdClkTrackList.removeLast();

						mHttpEngine.sendTrack(url);
						logger.debug(Utils.concatString(
								"send FullScreenThdClkTrack to ", url));
					} catch (Exception e) {
						String errMsg = Utils
								.concatString(
										"Failed to onSendFullScreenThdClkTrack, err = ",
										e.toString());
						logger.debug(errMsg);
						Log.e("IxriLixError", errMsg);
					} finally {
						if (mClickStatus == ClkTrackState.EIdle)
							setClkTrackStatus(ClkTrackState.ESendFullScreenClkThdTrack);
						logger.debug("-- onSendFullScreenThdClkTrack");
					}
				}
				break;
			case 11:
				logger.debug("++ onSendFullScreenClkTrack");
				setClkTrackStatus(ClkTrackState.EIdle);
				try {
					// The report address is mReportBaseUrl followed by the code 1, the fixed
					// suffix ,0,0,0 and the values from setupMaParams.
					String url = Utils.concatString(
							mReportBaseUrl.toString(), "1", ",0,0,0",
							setupMaParams());

					mHttpEngine.sendTrack(url);
					LogUtil.addLog("开始发送全屏点击消息-->1");
					logger.debug(Utils.concatString("send ClkTrack to ", url));
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onSendFullScreenClkTrack, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					// The first-party click track is followed by the third-party click list,
					// even when sending failed, unless a state was set meanwhile (the ad was
					// closed).
					if (mClickStatus == ClkTrackState.EIdle)
						setClkTrackStatus(ClkTrackState.ESendFullScreenClkThdTrack);
					logger.debug("-- onSendFullScreenClkTrack");
				}
				break;
			case 13:
				logger.debug("++ onSendFullScreenCloseTrack");
				setClkTrackStatus(ClkTrackState.EIdle);
				try {
					String url = Utils.concatString(mReportBaseUrl.toString(), "211", ",0,0,0", setupMaParams());
					mHttpEngine.sendTrack(url);
					LogUtil.addLog("开始发送全屏关闭消息-->1");
					logger.debug(Utils.concatString("send BtnClkTrack to ", url));
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onSendFullScreenCloseTrack, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					// Unlike the click states, this always moves on, to ESendBtnThdClkTrack; this
					// loop has no case for that state, so the click loop waits until another state
					// is set.
					setClkTrackStatus(ClkTrackState.ESendBtnThdClkTrack);
					logger.debug("-- onSendFullScreenCloseTrack");
				}
				
				// Marking the material consumed before the refresh makes the next receive fetch a
				// new ad instead of stopping at the existing one.
				if (imgMaterial != null) {
					imgMaterial.markConsumed();
				}
				
				// The message passes through handleMessage into the refresh state on the receive
				// loop.
				sendMessage(3, "RefreshAd");
				
				break;
			default:
				break;
			}

			// Interruptions of the pause are ignored; only mStop and the flag end the loop.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * A loaded page counts as display: message 17 notifies the listener and, the first time,
	 * starts the started track.
	 */
	@Override
	public void onHtmlPageLoaded() {
		sendMessage(17, "Displayd FullScreen Ad");
	}
	
	/**
	 * Called by onTouchEvent, which catches its exceptions; an exception from openBrowser skips
	 * the click track.
	 */
	@Override
	public void onClickBackground() {
		
		logger.debug("++ onClickFullScreenAd");
		// Opens the click URL first, then queues the click track, which the third-party click
		// tracks follow.
		logger.debug("++ open " + mAdClickUrl + " with browser");
		AdEngine.getAdEngine().openBrowser(mAdClickUrl.toString());
		logger.debug("-- open browser");
		setClkTrackStatus(ClkTrackState.ESendFullScreenClkTrack);
		
		logger.debug("-- onClickFullScreenAd");
	}
	
	/**
	 * Runs SendActevtTask through ThreadHelper with null as the follow-up task.
	 */
	@Override
	public void onSendActevt(final String actevt) {
		ThreadHelper.execute(new SendActevtTask(this, actevt), null);
	}

	@Override
	public void onTouchEvent(View view) {

		try {
			onClickBackground();
		} catch (Exception e) {
			String err = "Failed to FullScreenAdActivity.onTouchEvent, err = " + e.toString();
			logger.debug(err);
		}
	}
	
	/**
	 * Polls the receive state every 50 ms until the controller stops or the job is cancelled.
	 * recvAdStatusMap gives the case numbers: 6 ERefreshAd, 1 EReceiveAd, 3 EGetImgMaterial, 13
	 * the started track, 14 the impression track, 15 the third-party impressions and 16 the ended
	 * track; other states fall to default and wait.
	 */
	@Override
	public void runRecvAdThreadJob(RecvAdJob job) {
		while (!mStop && !job.cancelled) {
			switch (recvAdStatusMap()[mRunState.ordinal()]) {
			case 6:	// 每隔refreshInterval（以秒为单位）请求一次广告
				if (!keepAlive) {
					stop();
				}
				logger.debug("++ onRefreshAd");
				try {
					// The state moves to EReceiveAd in finally, so an interrupted sleep still
					// requests the next ad.
					Thread.sleep(refreshInterval * 1000);
				} catch (InterruptedException e) {
				} finally {
					setRecvAdStatus(RecvAdStatus.EReceiveAd);
				}
				logger.debug("-- onRefreshAd");
				break;
			case 1:
				logger.debug("++ onReceiveFullScreenAd");
				// While an unconsumed creative exists the state stays EReceiveAd and this check
				// repeats every 50 ms without a request; it ends when the ended or close track
				// marks the material consumed.
				if (imgMaterial != null && !imgMaterial.isConsumed()
						&& imgMaterial.getImgAddr().length() > 0) {
					break;
				}
				
				// Going idle before the request means a slow or failing request is made once, not
				// once per pass.
				setRecvAdStatus(RecvAdStatus.EIdle);
				InputStream in = null;
				try {
					if(AdManager.getDebugMode()){
						String adserverUrl = setupAdserverUrlFromConfig();
						if(adserverUrl != null){
							logger.debug(Utils.concatString("AdserverUrl:", adserverUrl));
							in = mHttpEngine.requestAdserver(AdConstants.DEBUG_SERVER_URL,adserverUrl);
						}
						
					}else{
						String adserverUrl = setupAdserverUrl();
						logger.debug(Utils.concatString("AdserverUrl:", adserverUrl));
						in = mHttpEngine.requestAdserver("http://adserver.example/a.htm",adserverUrl);
						
					}
					readAdserverInfoJson(in);
					
					// A new ImgMaterial replaces the old one only when the response gave an image
					// address.
					if (mImgAddr.length() > 0) {
						imgMaterial = new ImgMaterial(this);
						imgMaterial.setImgAddr(mImgAddr);
					}
					
					// 远端加载全屏广告的jpg,png,gif图片
					if (AdModel.EAdJPG == mAdModel
							|| AdModel.EAdPNG == mAdModel
							|| AdModel.EAdGIF == mAdModel) {
						 // Reloads the cached image list before the download state, so
						 // onGetImgMaterial can skip addresses whose file is still on disk.
						 logger.debug("loadLocalFullScreenImgList");
						 FileInputStream fis = null;
						 InputStreamReader ins = null;
						 try {
						 // 将图片名、图片的本地绝对路径记录进HashMap中
						 File fcFile = mContext
						 .getFileStreamPath("ixrilixFSImgs.fc");
				
						 // The buffer is sized from the file length in bytes; a missing file makes
						 // openFileInput throw before the map is cleared, so the previous entries
						 // stay.
						 char[] buffer = new char[(int) fcFile.length()];
						 fis = mContext.openFileInput("ixrilixFSImgs.fc");
						 ins = new InputStreamReader(fis);
						 ins.read(buffer);
						 String fileStr = new String(buffer);
						
						 localImgPaths.clear();
						 // Each line is key|||path. A line without the separator makes substring
						 // throw, which ends the parse with the entries read so far; entries whose
						 // file is gone, or whose name Utils.isCachedFileTimeout reports as timed
						 // out, are dropped.
						 String[] imgLines = fileStr.split("\n");
						
						 for (String line : imgLines) {
							 int splitindex = line.indexOf("|||");
							 String imgKey = line.substring(0, splitindex);
							 String imgPath = line.substring(splitindex + 3);
							
							 File imgFile = new File(imgPath);
							 if (imgFile.exists()
									 && !Utils.isCachedFileTimeout(imgFile.getName())) {
							
								 localImgPaths.put(imgKey, imgPath);
							 }
						 }
						 } catch (Exception e) {
							 logger.debug(Utils.concatString(
							 "Exceptions in loadLocalFullScreenImgList , err = ",
							 e.toString()));
						 } finally {
						 try {
						 if (ins != null) {
							 ins.close();
						 }
						 if (fis != null) {
							 fis.close();
						 }
						 // Runs even after a parse failure: every file in the cache directory that
						 // is not a value of the map is deleted, so the map decides which files
						 // survive.
						 cleanUnusedImgFiles();
						 } catch (IOException e) {
						 logger.debug(Utils.concatString(
						 "Exceptions in loadLocalBannerImgList , err = ",
						 e.toString()));
						 }
						 }
						// Only the image types go on to the download state; the HTML5 branch
						// leaves the loop idle and reports only through messages.
						setRecvAdStatus(RecvAdStatus.EGetImgMaterial);
					}else if(AdModel.EAdHTML5 == mAdModel || AdModel.EAdIHTML5 == mAdModel){ //  判断如果为网页广告，就发送一个消息告诉页面进行web展现 
						String imgAddr = mImgAddr.toString();
						if(imgAddr == null || imgAddr.equals("")){
							LogUtil.addLog("webView url is null");
							sendMessage(18, "url is null");
						}else{
							try{
								// The page address is probed with one request; only HTTP 200
								// counts as success, and message 19 then carries the URL object.
								URL url = new URL(imgAddr);
								HttpURLConnection conn = (HttpURLConnection)url.openConnection();
								int code = conn.getResponseCode();
								conn.disconnect();
								if(code != 200){ //如果获得的http状态码不是200，就发送失败消息
									LogUtil.addLog("webView url is error");
									sendMessage(18, "url is wrong");
								}else{
									sendMessage(19, url);
								}
							}catch(Exception e){
								sendMessage(18, "url is wrong");
							}
						}
						
					} else {
						// Thrown so the shared catch reports message 18; the track lists and
						// refresh interval below are then left as they were.
						throw new XmlPullParserException(
								"Invalidate mAdModel，可能因为不在广告定向区域，所以FullScreen广告位上现在没有可供展示的广告");
					}

 					// Splits the track strings into the lists that the third-party click and
 					// impression states drain.
 					Utils.splitTrackUrl(mThdClkTrack.toString(),
 				    					mThdClkTrackList);
 					Utils.splitTrackUrl(mThdImpTrack.toString(), mThdImpTrackList);
 
					// A received ad resets the refresh wait to one second and allows one started
					// track for it.
					refreshInterval = 1;
					displayed = false;
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onReceiveFullScreenAd, err = ",
							e.toString());
					sendMessage(18, errMsg);
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					// The response stream is closed here whether parsing succeeded or not.
					mHttpEngine.closeStream(in);
					logger.debug("-- onReceiveFullScreenAd");
				}
				break;

			case 3:
				onGetImgMaterial();
				break;

			case 14:
				logger.debug("++ onSendFullScreenImpTrack");
				try {
					String url = Utils.concatString(mReportBaseUrl.toString(), "2", ",0,0,0", setupMaParams());
					mHttpEngine.sendTrack(url);
					logger.debug(Utils.concatString("send FullScreenImpTrack to ",
							url));
					LogUtil.addLog("开始发送全屏印象消息-->2");
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onSendFullScreenImpTrack, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					// After the impression track the state always moves to the third-party list,
					// even if this send failed.
					setRecvAdStatus(RecvAdStatus.ESendFullScreenThdImpTrack);
					logger.debug("-- onSendFullScreenImpTrack");
				}
				break;
			case 15:
				// Same drain pattern as the third-party click list: one URL per pass, last entry
				// first, until the list is empty, then idle.
				setRecvAdStatus(RecvAdStatus.EIdle);
				int size = mThdImpTrackList.size();
				logger.debug(Utils.concatString("++ onSendFullScreenThdImpTrack, Size of list is ", size));
				if (size > 0) {
					try {
						String url = (String) mThdImpTrackList.get(size - 1);
						mThdImpTrackList.removeLast();
						mHttpEngine.sendTrack(url);
						logger.debug(Utils.concatString(
								"send FullScreenThdImpTrack to ", url));
					} catch (Exception e) {
						String errMsg = Utils
								.concatString(
										"Failed to onSendFullScreenThdImpTrack, err = ",
										e.toString());
						logger.debug(errMsg);
						Log.e("IxriLixError", errMsg);
					} finally {
						// a state set meanwhile (the ad ended) is kept
						if (mRunState == RecvAdStatus.EIdle)
							setRecvAdStatus(RecvAdStatus.ESendFullScreenThdImpTrack);
					}
				}
				logger.debug("-- onSendFullScreenThdImpTrack");
				break;
			// Reached once per ad from handleMessage; it always continues to the impression track,
			// even if this send failed.
			case 13:
				logger.debug("++ onSendFullScreenStartedTrack");
				try {
					String url = Utils.concatString(mReportBaseUrl.toString(),
							"210", ",0,0,0", setupMaParams());
					mHttpEngine.sendTrack(url);
					LogUtil.addLog("开始发送全屏展示消息-->210");
					logger.debug(Utils.concatString("send FullScreenStartedTrack to ",
							url));
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onSendFullScreenStartedTrack, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					setRecvAdStatus(RecvAdStatus.ESendFullScreenImpTrack);
					logger.debug("-- onSendFullScreenStartedTrack");
				}
				break;
			case 16:
				logger.debug("++ onSendFullScreenEndedTrack");
				// Goes idle before sending so the track is sent once; a failed send still marks
				// the material consumed and refreshes.
				setRecvAdStatus(RecvAdStatus.EIdle);
				
				try {
					String url = Utils.concatString(mReportBaseUrl.toString(),
							"212", ",0,0,0", setupMaParams());
					mHttpEngine.sendTrack(url);
					LogUtil.addLog("开始发送全屏结束消息-->212");
					logger.debug(Utils.concatString("send FullScreenEndedTrack to ",
							url));
				} catch (Exception e) {
					String errMsg = Utils.concatString(
							"Exceptions in onSendFullScreenEndedTrack, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				} finally {
					logger.debug("-- onSendFullScreenEndedTrack");
				}
				if (imgMaterial != null) {
					imgMaterial.markConsumed();
				}
				
				sendMessage(3, "RefreshAd");

				break;
			default:
				break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Downloads the image of the current ad into AdConstants.CACHE_DIR unless the address is
	 * already a key of localImgPaths, records it and saves the list, then sends message 19.
	 */
	private void onGetImgMaterial() {
		logger.debug("++ onGetImgMaterial");
		setRecvAdStatus(RecvAdStatus.EIdle);
		try {
			String key = mImgAddr.toString();
			if (AdModel.EAdNONE != mAdModel
					&& !localImgPaths.containsKey(key)) {
				try {
					logger.debug(Utils.concatString(
							"++ start to download FullScreen Img file", key));
					File cacheDir = new File(AdConstants.CACHE_DIR);
					// The directory is checked again after mkdirs, so when it cannot be created
					// the download is skipped and message 19 is still sent.
					if (!cacheDir.exists()) {
						cacheDir.mkdirs();
					}
					
					if (cacheDir.exists()) {
						InputStream ins = mHttpEngine.openStream(key);
						// The name is the current time as yyyyMMddHHmmss followed by fsImg.tmp; a
						// same-named file from a download within the same second is deleted first.
						File imgFile = new File(cacheDir, Utils.concatString(
								Utils.getNowTime("yyyyMMddHHmmss"), "fsImg.tmp"));
						if (imgFile.exists()) {
							imgFile.delete();
						}
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(imgFile);
							byte[] buffer = new byte[16384];
							int byteRead = 0;
							// Copies in 16384 byte chunks until read returns no bytes.
							while ((byteRead = ins.read(buffer)) > 0) {
								out.write(buffer, 0, byteRead);
							}
						} catch (Exception e) {
							// A partial file is removed before rethrowing so no incomplete image
							// stays in the cache directory.
							if (imgFile.exists()) {
								imgFile.delete();
							}
							throw e;
						} finally {
							mHttpEngine.closeStream(ins);
							Utils.closeStream(out);
						}
						
						// Only a completed copy is recorded and written to ixrilixFSImgs.fc.
						localImgPaths.put(key, imgFile.getAbsolutePath());
						saveLocalFullScreenImgList();
					}
				} catch (Exception e) {
					// A failed download is only logged here, so the outer flow still reaches
					// message 19.
					String errMsg = Utils.concatString(
							"Failed to download FullScreen Img file, err = ",
							e.toString());
					logger.debug(errMsg);
					Log.e("IxriLixError", errMsg);
				}
				logger.debug("++ load remote fullscreen img");
			}
			sendMessage(19, "Received FullScreen Ad");
		} catch (Exception e) {
			String errMsg = Utils.concatString(
					"Failed to get fullscreen ad material, err = ",
					e.toString());
			sendMessage(18, errMsg);
			logger.debug(errMsg);
			Log.e("IxriLixError", errMsg);
		} finally {
			logger.debug(Utils.concatString("-- onGetImgMaterial, AdModel = ",
					mAdModel));
		}
	}

	/**
	 * Deletes every file in the cache directory whose absolute path is not a value in
	 * localImgPaths.
	 */
	private void cleanUnusedImgFiles() {
		File cacheDir = new File(AdConstants.CACHE_DIR);
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			for (File f : files) {
				if (!localImgPaths.containsValue(f.getAbsolutePath())) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Rewrites ixrilixFSImgs.fc from the whole map in the key|||path per line format that the
	 * receive state parses; MODE_PRIVATE replaces the previous content.
	 */
	private void saveLocalFullScreenImgList() {
		logger.debug("saveLocalFullScreenImgList");
		FileOutputStream fos = null;
		OutputStreamWriter out = null;
		try {
			fos = mContext.openFileOutput("ixrilixFSImgs.fc",
					Context.MODE_PRIVATE);
			out = new OutputStreamWriter(fos);
			Iterator keys = localImgPaths.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				out.write(key);
				out.write("|||");
				out.write((String) localImgPaths.get(key));
				out.write("\n");
			}
			out.flush();
		} catch (Exception e) {
			logger.debug(Utils.concatString(
					"Exceptions in saveLocalFullScreenImgList, err = ",
					e.toString()));
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Cached table from RecvAdStatus ordinal to the case numbers used by runRecvAdThreadJob.
	 */
	static private int[] recvAdStatusMap;
 
	/**
	 * Built on first use: each listed constant gets its case number, a constant absent from the
	 * enum at run time is skipped through NoSuchFieldError, and unlisted ordinals stay 0 and reach
	 * the default branch. Building it twice gives equal tables.
	 */
	static private int[] recvAdStatusMap() {
		int[] ordinals = recvAdStatusMap;

		if (ordinals == null) {
			ordinals = new int[RecvAdStatus.values().length];
			try {
				ordinals[RecvAdStatus.EGetImgMaterial.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.EGetShrinkFSImgMaterial.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.EIdle.ordinal()] = 17;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.EReceiveAd.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ERefreshAd.ordinal()] = 6;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendFullScreenEndedTrack.ordinal()] = 16;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendFullScreenImpTrack.ordinal()] = 14;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendFullScreenStartedTrack.ordinal()] = 13;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendFullScreenThdImpTrack.ordinal()] = 15;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendImpTrack.ordinal()] = 4;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendShrinkFSImpTrack.ordinal()] = 7;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendShrinkFSThdImpTrack.ordinal()] = 8;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendThdImpTrack.ordinal()] = 5;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendVideoEndedImpTrack.ordinal()] = 11;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendVideoEndedThdImpTrack.ordinal()] = 12;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendVideoStartedImpTrack
						.ordinal()] = 9;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[RecvAdStatus.ESendVideoStartedThdImpTrack
						.ordinal()] = 10;
			} catch (NoSuchFieldError ignored) {
			}
			recvAdStatusMap = ordinals;
		}
		return ordinals;
	}
	
	/**
	 * Cached table from ClkTrackState ordinal to the case numbers used by runClkTrackJob.
	 */
	static private int[] clkTrackStatusMap;

	/**
	 * Built the same way as recvAdStatusMap; unlisted states map to 0 and reach the default branch
	 * of the click loop.
	 */
	static private int[] clkTrackStatusMap() {
		int[] ordinals = clkTrackStatusMap;

		if (ordinals == null) {
			ordinals = new int[ClkTrackState.values().length];
			try {
				ordinals[ClkTrackState.EIdle.ordinal()] = 14;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendBtnClkTrack
						.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendBtnThdClkTrack
						.ordinal()] = 4;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendClkTrack.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendFullScreenClkThdTrack
						.ordinal()] = 12;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendFullScreenClkTrack
						.ordinal()] = 11;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendFullScreenCloseTrack
						.ordinal()] = 13;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendShrinkFSClkTrack
						.ordinal()] = 5;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendShrinkFSThdClkTrack
						.ordinal()] = 6;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendThdClkTrack
						.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendVideoClkTrack
						.ordinal()] = 7;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendVideoCloseClkTrack
						.ordinal()] = 9;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendVideoCloseThdClkTrack
						.ordinal()] = 10;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				ordinals[ClkTrackState.ESendVideoThdClkTrack
						.ordinal()] = 8;
			} catch (NoSuchFieldError ignored) {
			}

			clkTrackStatusMap = ordinals;
		}
		return ordinals;
	}
	
}
