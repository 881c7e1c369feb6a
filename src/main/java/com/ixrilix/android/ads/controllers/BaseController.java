/*
 * Holds the state shared by the ad controllers and the links between their threads. start()
 * launches two worker threads whose Runnables only call the subclass's runRecvAdThreadJob and
 * runClkTrackJob, while mMsgHandler hands messages to handleMessage on the main thread. A receive
 * round builds its query with setupAdserverUrl, which first has the subclass fill mAdspaceId, then
 * passes the answer to readAdserverInfoJson. That method clears and refills the StringBuilder
 * fields and stores the new frequency-capping string through the subclass's writeFcParams.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdModel;
import com.ixrilix.android.ads.ClkTrackState;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.RecvAdStatus;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdViewCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedList;

/**
 * Common part of the ad controllers: the receive and click-track loops on worker threads, the
 * message handler on the main thread, the ad server's answer read into the m* fields, and the
 * query and tracking parameters sent back to it.
 */
public abstract class BaseController implements Handler.Callback, AdViewCallback {
	protected final Context mContext;
	protected final LogUtil logger = new LogUtil(getClass().getSimpleName());
	/**
	 * Bound to the main looper with this object as its Handler.Callback, so messages sent from
	 * either worker thread are handled on the UI thread.
	 */
	protected final Handler mMsgHandler = new Handler(Looper.getMainLooper(), this);
	protected final HttpEngine mHttpEngine = new HttpEngine();
	public AdListener mAdListener = AdEngine.getAdListener();
	protected boolean mHasAd, mRefreshAd;
	/**
	 * Starts true, so the controller counts as stopped until start() runs; stop() only sets the
	 * flag and leaves the loops to notice it.
	 */
	protected volatile boolean mStop = true;
	protected volatile RecvAdStatus mRunState = RecvAdStatus.EReceiveAd;
	protected volatile ClkTrackState mClickStatus = ClkTrackState.EIdle;
	protected AdModel mAdModel = AdModel.EAdNONE;
	protected final LinkedList mThdClkTrackList = new LinkedList(), mThdImpTrackList = new LinkedList();
	/**
	 * Final builders that are emptied with setLength(0) and refilled in place, so a reference
	 * taken once keeps showing the current answer.
	 */
	protected final StringBuilder mAdspaceId = new StringBuilder(), mAdType = new StringBuilder(),
			mReportBaseUrl = new StringBuilder(), mImgAddr = new StringBuilder(), mAdClickUrl = new StringBuilder(),
			mRefTime = new StringBuilder(), mThdClkTrack = new StringBuilder(), mThdImpTrack = new StringBuilder(),
			mVideoAddr = new StringBuilder(), mVideoStartedTrack = new StringBuilder(),
			mVideoEndedTrack = new StringBuilder(), mVideoClosedTrack = new StringBuilder();
	private RecvAdJob recvAdJob;
	private ClkTaskFlag clkTaskFlag;

	protected BaseController(Context context) {
		mContext = context;
	}

	protected abstract void setupAdspaceId();

	protected abstract String readFcParams();

	protected abstract void writeFcParams(String fcs);

	public abstract void runRecvAdThreadJob(RecvAdJob job);

	public abstract void runClkTrackJob(ClkTaskFlag flag);

	/** (Re)starts both loops; loops of an earlier start are cancelled. */
	public synchronized void start() {
		// Null only before the first start. Both jobs are created together, so clkTaskFlag is set
		// whenever recvAdJob is. Each job has its own cancelled flag, so marking the old pair
		// leaves the new pair running.
		if (recvAdJob != null) {
			recvAdJob.cancelled = true;
			clkTaskFlag.cancelled = true;
		}
		mStop = false;
		recvAdJob = new RecvAdJob(this);
		clkTaskFlag = new ClkTaskFlag(this);
		// Each job gets a fresh thread; a loop from the earlier start is only flagged here, not
		// joined.
		new Thread(recvAdJob).start();
		new Thread(clkTaskFlag).start();
	}

	public void stop() {
		mStop = true;
	}

	protected void setRecvAdStatus(RecvAdStatus status) {
		mRunState = status;
	}

	protected void setClkTrackStatus(ClkTrackState status) {
		mClickStatus = status;
	}

	protected void sendMessage(int what, Object obj) {
		mMsgHandler.sendMessage(mMsgHandler.obtainMessage(what, obj));
	}

	/** Contents of the app's private file, "" when there is none. */
	protected String readFcParams(String fileName) {
		FileInputStream in = null;
		try {
			in = mContext.openFileInput(fileName);
			// A missing file makes openFileInput throw, which the catch turns into the empty
			// string, so the first request sends an empty fc.
			return new String(readAll(in), "UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			Utils.closeStream(in);
		}
	}

	protected void writeFcParams(String fcs, String fileName) {
		FileOutputStream out = null;
		try {
			// MODE_PRIVATE replaces the earlier content; a failed write is only logged, so the
			// next request sends the old state.
			out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(fcs.getBytes("UTF-8"));
		} catch (Exception e) {
			logger.debug("Failed to write " + fileName + ", err = " + e);
		} finally {
			Utils.closeStream(out);
		}
	}

	/** Query of the ad request: ad space, the stored frequency-capping state and the targeting. */
	protected String setupAdserverUrl() {
		setupAdspaceId();
		// Every value goes through enc, where a null value is sent as the text "null" because of
		// String.valueOf.
		return "aid=" + enc(mAdspaceId) + "&fc=" + enc(readFcParams()) + "&app=" + enc(AdManager.appName)
				+ "&kw=" + enc(AdManager.contentTargeting) + "&bd=" + enc(AdManager.birthday)
				+ "&pc=" + enc(AdManager.postalCode) + "&tel=" + enc(AdManager.telephoneNumber);
	}

	/** The debug server's query; null while no ad space is configured. */
	protected String setupAdserverUrlFromConfig() {
		setupAdspaceId();
		// Checks mAdspaceId after setupAdspaceId has refilled it; setupAdserverUrl calls
		// setupAdspaceId again before it builds the query.
		return mAdspaceId.length() == 0 ? null : setupAdserverUrl() + "&debug=1";
	}

	/** Parameters appended to each first-party track. */
	protected String setupMaParams() {
		return "&aid=" + enc(mAdspaceId) + "&os=android";
	}

	protected void resetAdserverInfo() {
		for (StringBuilder sb : new StringBuilder[] { mAdType, mReportBaseUrl, mImgAddr, mAdClickUrl, mRefTime,
				mThdClkTrack, mThdImpTrack, mVideoAddr, mVideoStartedTrack, mVideoEndedTrack, mVideoClosedTrack })
			sb.setLength(0);
		mAdModel = AdModel.EAdNONE;
	}

	/** Reads the ad server's JSON answer into the m* fields (keys are the field names without "m"). */
	protected void readAdserverInfoJson(InputStream in) throws Exception {
		// Parsed before resetAdserverInfo, so an unreadable answer throws here and leaves the
		// previous answer's fields as they were.
		JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
		resetAdserverInfo();
		// optString gives "" for a missing key, so each field ends up empty, never null.
		mAdType.append(json.optString("adType"));
		mReportBaseUrl.append(json.optString("reportBaseUrl"));
		mImgAddr.append(json.optString("imgAddr"));
		mAdClickUrl.append(json.optString("adClickUrl"));
		mRefTime.append(json.optString("refTime"));
		mThdClkTrack.append(json.optString("thdClkTrack"));
		mThdImpTrack.append(json.optString("thdImpTrack"));
		mVideoAddr.append(json.optString("videoAddr"));
		mVideoStartedTrack.append(json.optString("videoStartedTrack"));
		mVideoEndedTrack.append(json.optString("videoEndedTrack"));
		mVideoClosedTrack.append(json.optString("videoClosedTrack"));
		// Picks the constant whose name is "EAd" plus the adType text: adType "Foo" selects
		// EAdFoo. With no match, mAdModel stays EAdNONE from the reset.
		for (AdModel model : AdModel.values())
			if (model.name().equals("EAd" + mAdType))
				mAdModel = model;
		// Written only when the key is present, so an answer without fc keeps the capping state
		// already on file.
		if (json.has("fc"))
			writeFcParams(json.getString("fc"));
	}

	public void onHtmlPageLoaded() {
	}

	public void onClickBackground() {
	}

	public void onSendActevt(String actevt) {
	}

	public void onTouchEvent(View view) {
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read returns -1 (end of stream); a read of 0 bytes also ends the loop.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static String enc(CharSequence s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
