/*
 * Fetches a video ad from the ad server and caches the video file on the device, then shows it in
 * a player activity and sends impression, click and close tracking pings. Two looping jobs
 * inherited from BaseController drive the work: runRecvAdThreadJob follows mRunState
 * (RecvAdStatus), and runClkTrackJob follows mClickStatus (ClkTrackState). Each loop pass runs the
 * step for the current state, and each step sets the next state. Player callbacks either set those
 * states directly or post Message codes that handleMessage turns into listener calls and state
 * changes. localVideoMap and the file ixrilixVideos.fc record which video URLs already have a
 * local copy; they are read in the receive step and rewritten by message 6.
 */
package com.ixrilix.android.ads.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.ixrilix.android.ads.AdConstants;
import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdVideoFinishListener;
import com.ixrilix.android.ads.ClkTrackState;
import com.ixrilix.android.ads.LogUtil;
import com.ixrilix.android.ads.RecvAdStatus;
import com.ixrilix.android.ads.ThreadHelper;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdVideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one instance is ever built; getInstance(Context) creates it, and the private constructor
 * prevents any other construction.
 */
public class VideoAdController extends BaseController {

	/**
	 * Stays null until getInstance(Context) runs, and that first Context is the one kept
	 * afterwards.
	 */
	private static VideoAdController sInstance = null;
	/**
	 * Seconds the ERefreshAd step sleeps before asking for a new ad: 1 after a successful receive,
	 * 30 after message 16 (failure).
	 */
	private int refreshIntervalSeconds = 1;
	/**
	 * Holds the address of the current ad's video; once invalidated, the next EReceiveAd pass
	 * fetches a new ad.
	 */
	private VideoCache videoCache;
    /**
     * Third-party tracking URLs, split out of the ad response after each receive and sent one by
     * one from the end of each list.
     */
    private LinkedList videoStartedTrackList = new LinkedList();
    private LinkedList videoEndedTrackList = new LinkedList();
    private LinkedList videoClosedTrackList = new LinkedList();
    /**
     * Maps a remote video URL to the absolute path of its downloaded file; the values decide which
     * files deleteUnusedVideoFiles keeps.
     */
    private ConcurrentHashMap localVideoMap = new ConcurrentHashMap();
    /**
     * Arguments passed to showVideoAd, keyed by the random name handed to the player, held until
     * dispatchPendingAd takes them out.
     */
    private HashMap pendingArgs = new HashMap();
    AdVideoFinishListener finishListener;
    /**
     * When false, reaching the ERefreshAd state stops the controller instead of polling for
     * another ad.
     */
    private boolean autoRefresh = false;

	private VideoAdController(Context context) {
		super(context);
	}

	/**
	 * Returns null if getInstance(Context) has not been called yet.
	 */
	public static VideoAdController getInstance() {
		
		return sInstance;
	}
	
	/**
	 * Any later Context argument is ignored once the instance exists.
	 */
	public static VideoAdController getInstance(Context context) {
		if (sInstance == null)
			sInstance = new VideoAdController(context);

		return sInstance;
	}
	
    /**
     * Deletes every file in VIDEO_CACHE_DIR whose absolute path is not a value in localVideoMap,
     * so it must run only after the map has been loaded.
     */
    private void deleteUnusedVideoFiles()
    {
        File file = new File(AdConstants.VIDEO_CACHE_DIR);
        if(file.exists())
        {
            File files[] = file.listFiles();
            int count = files.length;
            for(int index = 0; index < count; index++)
            {
                File cachedFile = files[index];
                // Matching is on the exact absolute path string, so a path stored in another form
                // would count as unused and be deleted.
                if(!localVideoMap.containsValue(cachedFile.getAbsolutePath()))
                    cachedFile.delete();
            }

        }
    }
    
	/**
	 * Also clears the started and ended third-party lists, so pings left from a previous ad are
	 * not sent for the next one.
	 */
	@Override
	protected void resetAdserverInfo() {
		super.resetAdserverInfo();
		videoStartedTrackList.clear();
		videoEndedTrackList.clear();
	}

	/**
	 * Uses the base class's file-based read with a file name reserved for this controller.
	 */
	@Override
	protected String readFcParams() {
		return readFcParams("ixrilixVideoFC.fc");
	}

	@Override
	protected void writeFcParams(String fcParams) {
		writeFcParams(fcParams, "ixrilixVideoFC.fc");
	}

	/**
	 * Empties the shared buffer before appending, so repeated calls do not concatenate ids.
	 */
	@Override
    protected void setupAdspaceId() {
    
        this.mAdspaceId.setLength(0);
    	mAdspaceId.append(AdManager.getVideoAdspaceId());
    }

	/**
	 * Lazily built lookup tables that turn an enum constant's ordinal into the case number used by
	 * the switches below.
	 */
	private static int[] recvAdStatusOrdinals;
    private static int[] clkTrackStatusOrdinals;
    
    /**
     * Receive-side state machine: each pass reads mRunState, runs at most one step, then sleeps 50
     * ms. States with no case here, EIdle among them (mapped to 17), only sleep. A typical run is
     * EReceiveAd, then idle until onDisplayAd, then 207 ping, started third-party pings, then 208
     * and ended third-party pings once playback ends, then ERefreshAd.
     */
    @Override
	public void runRecvAdThreadJob(RecvAdJob recvAdjob) {
            // Checked once per pass, so a cancel or stop takes effect only after the current step
            // and its 50 ms sleep.
            while(!mStop && !recvAdjob.cancelled) 
            {
                // Example: EReceiveAd maps to 1 and ERefreshAd maps to 6; any constant without an
                // entry maps to 0 and falls to default.
                switch(getRecvAdStatusOrdinals()[mRunState.ordinal()])
                {
                case 1: 
                	// A valid cached ad suppresses the request, so the state stays EReceiveAd and
                	// this check repeats every 50 ms until the cache is invalidated.
                	if(videoCache != null && !videoCache.isInvalid() && videoCache.getVideoAddr().length() > 0)
                        break;
                	logger.debug("++ onReceiveAd");
                	// Set to idle before the network call, so the request is not started again on
                	// the next pass while this one is running.
                	setRecvAdStatus(RecvAdStatus.EIdle);
                	
                	InputStream inputStream = null;
                	
                	try {
                		// Debug mode builds the URL from configuration and sends it to
                		// DEBUG_SERVER_URL; if that URL is null no request is made and inputStream
                		// stays null.
                		if(AdManager.getDebugMode()) {
                			
                			String url = setupAdserverUrlFromConfig();
                			if (url != null) {
                				logger.debug(Utils.concatString("AdserverUrl:", url));
                				inputStream = mHttpEngine.requestAdserver(AdConstants.DEBUG_SERVER_URL, url);
                			}
                		} else {
                			String adserverUrl = setupAdserverUrl();
                            logger.debug(Utils.concatString("AdserverUrl:", adserverUrl));
                            inputStream = mHttpEngine.requestAdserver("http://adserver.example/a.htm", adserverUrl);
                		}
                		
                		// Parses the response into the inherited ad fields; mVideoAddr and the
                		// track strings used below are read after this call.
                		readAdserverInfoJson(inputStream);
            	        // An empty video address counts as "no ad", which goes through the same
            	        // failure message as an exception.
            	        if(mVideoAddr.length() > 0) 
            	        {
                            videoCache = new VideoCache(this);
                            videoCache.setVideoAddr(mVideoAddr);
                            logger.debug("loadLocalVideoList");
                            
                            FileInputStream fileInputStream = null;
                            InputStreamReader inputStreamReader = null;
                            try {
                            	
                            	// The buffer is sized from the file length in bytes. If the file
                            	// does not exist, openFileInput throws and the map is left as it
                            	// was.
                            	char[] read = new char[(int)mContext.getFileStreamPath("ixrilixVideos.fc").length()];
                            	fileInputStream = mContext.openFileInput("ixrilixVideos.fc");
                            	inputStreamReader = new InputStreamReader(fileInputStream);
                            	inputStreamReader.read(read);
                            	
                            	String content = new String(read);
                                // Cleared only after the file has been read, so a read failure
                                // keeps the previous entries.
                                localVideoMap.clear();
                                String lines[] = content.split("\n");
                                String line;
                                int index;
                                String url;
                                String videoPath;
                                // each line is "<video url>|||<local file path>"
                                for(int count = 0; count < lines.length; count++)
                                {
                                    line = lines[count];
                                    // A line without the separator gives index -1, and substring
                                    // then throws; the outer catch ends the load with the entries
                                    // parsed so far.
                                    index = line.indexOf("|||");
                                    url = line.substring(0, index);
                                    videoPath = line.substring(index + 3);
                                    File videoFile = new File(videoPath);
                                    // Entries whose file is gone, or that
                                    // Utils.isCachedFileTimeout rejects by file name, are dropped.
                                    // Their files are then deleted by deleteUnusedVideoFiles.
                                    if(videoFile.exists() && !Utils.isCachedFileTimeout(videoFile.getName()))
                                        localVideoMap.put(url, videoPath);
                                }
                            } catch(Exception e) {
                            	logger.debug(Utils.concatString(
                                    "Exceptions in loadLocalVideoList 1, err = ", e.toString()));
                            } finally {
                            	
                            	try {
                            		if (inputStreamReader != null) {
                            			inputStreamReader.close();
                            		}
                            		if (fileInputStream != null) {
                            			fileInputStream.close();
                            		}
                            		
                            		// Runs even when loading failed, pruning against whatever the
                            		// map holds at that point.
                            		deleteUnusedVideoFiles();
                            	} catch(IOException ioe) {
                            		logger.debug(Utils.concatString(
                                        "Exceptions in loadLocalVideoList 2, err = ", ioe.toString()));
                            	}
                            }
                            
                            // Downloads the video in the background only if it has no local copy
                            // and Utils.isWifiOrNotRoaming3G allows it; otherwise the player
                            // streams from the remote address.
                            if(!localVideoMap.containsKey(mVideoAddr.toString()) && Utils.isWifiOrNotRoaming3G(mContext))
                                (new VideoPreloadThread(this, videoCache.getVideoAddr().toString())).start();
                            // Message 20 tells the listener an ad was received; the state stays
                            // EIdle until onDisplayAd moves it on.
                            sendMessage(20, "ReceivedVideo");
                            // The list fields are filled from the response strings so the
                            // third-party steps can send them one at a time.
                            Utils.splitTrackUrl(mThdClkTrack.toString(), mThdClkTrackList);
                            Utils.splitTrackUrl(mVideoStartedTrack.toString(), videoStartedTrackList);
                            Utils.splitTrackUrl(mVideoEndedTrack.toString(), videoEndedTrackList);
                            Utils.splitTrackUrl(mVideoClosedTrack.toString(), videoClosedTrackList);
                            // A successful receive restores the short retry interval that a
                            // failure set to 30.
                            refreshIntervalSeconds = 1;
            	        } else 
            	        {
            	        	// Message 16 also sets ERefreshAd and a 30 s interval in
            	        	// handleMessage; this direct setRecvAdStatus applies the state at once
            	        	// on this thread.
            	        	sendMessage(16, "");
                            setRecvAdStatus(RecvAdStatus.ERefreshAd);
            	        }
            	        
                	} catch (Exception e) {
                		// Any failure during fetch or parse, including a null stream, ends up as
                		// message 16, so the loop retries after 30 s.
                		String errMsg = Utils.concatString(
                                "Exceptions in onReceiveAd, err = ", e.toString());
                            sendMessage(16, errMsg);
                            logger.debug(errMsg);
                            Log.e("VideoAdError", errMsg);
                	} finally {
                		mHttpEngine.closeStream(inputStream);
                        logger.debug("-- onReceiveAd");
                	}
                	
                	break;

                default:
                	break;
                	
                // Case 6 is ERefreshAd.
                case 6:
                	// stop() is called first, but the sleep and the switch to EReceiveAd below
                	// still run in this pass.
                	if (!autoRefresh) {
                		stop();
                	}
                	
                	logger.debug("++ onRefreshAd");
                    try
                    {
                        // Example: after a failure the interval is 30, so the thread sleeps 30 *
                        // 1000 = 30000 ms before the next fetch.
                        Thread.sleep(refreshIntervalSeconds * 1000);
                    }
                    catch(InterruptedException e)
                    {
                    }
                    finally
                    {
                        // Set in finally, so an interrupted sleep still moves on to a new fetch.
                        setRecvAdStatus(RecvAdStatus.EReceiveAd);
                    }
                    
                    logger.debug("-- onRefreshAd");
                	break;
                	
                // Case 9 is ESendVideoStartedImpTrack, set by onDisplayAd; it sends this
                // controller's own "207" ping stamped with the current time.
                case 9:
                	logger.debug("++ onSendVideoStartedImpTrack");
                    try
                    {
                        String trackUrl = Utils.concatString(
                            mReportBaseUrl.toString(), "207", ",0,0,0", setupMaParams(), "&tm=", Utils.getNowTime("yyyyMMddHHmmss"));
                        mHttpEngine.sendTrack(trackUrl);
                        LogUtil.addLog("\u5F00\u59CB\u53D1\u9001\u89C6\u9891\u5F00\u59CB\u6D88\u606F-->207");
                        logger.debug(Utils.concatString(
                            "send VideoStartedImpTrack to ", trackUrl));
                    }
                    catch(Exception e)
                    {
                    	String errMsg = Utils.concatString(
                            "Exceptions in onSendVideoStartedImpTrack, err = ", e.toString());
                        logger.debug(errMsg);
                        Log.e("VideoAdError", errMsg);
                    }
                    finally
                    {
                        // Moves on to the third-party started pings whether or not the 207 ping
                        // succeeded.
                        setRecvAdStatus(RecvAdStatus.ESendVideoStartedThdImpTrack);
                        logger.debug("-- onSendVideoStartedImpTrack");
                    }
                    
                	break;
                	
                // Case 10 is ESendVideoStartedThdImpTrack; one URL is sent per pass, so N URLs
                // take N passes, and an empty list leaves the state at EIdle.
                case 10:
                	setRecvAdStatus(RecvAdStatus.EIdle);
                    int startedTrackCount = videoStartedTrackList.size();
                    logger.debug(Utils.concatString(
                        "++ onSendVideoStartedThdImpTrack, Size of list is ", startedTrackCount));
                    if(startedTrackCount > 0)
                    {
                        try
                        {
                            // Takes the last element, so URLs go out in reverse of their order in
                            // the response string.
                            String trackUrl = (String)videoStartedTrackList.get(startedTrackCount - 1);
                            videoStartedTrackList.removeLast();
                            mHttpEngine.sendTrack(trackUrl);
                            logger.debug(Utils.concatString(
                                "send VideoStartedThdImpTrack to ", trackUrl));
                        }
                        catch(Exception e)
                        {
                        	String errMsg = Utils.concatString(
                                "Failed to onSendVideoStartedThdImpTrack, err = ", e.toString());
                            logger.debug(errMsg);
                            Log.e("VideoAdError", errMsg);
                        }
                        finally
                        {
                            // The state is re-armed whether or not the send succeeded, and the URL
                            // was already removed, so a failed ping is not retried. A state set
                            // meanwhile (the video ended) is kept.
                            if(mRunState == RecvAdStatus.EIdle)
                                setRecvAdStatus(RecvAdStatus.ESendVideoStartedThdImpTrack);
                        }
                    }
                    logger.debug("-- onSendVideoStartedThdImpTrack");
                	break;
                	
                // Case 11 is ESendVideoEndedImpTrack, reached through message 9 from
                // onVideoPlayEnded; it sends the "208" ping.
                case 11:
                    logger.debug("++ onSendVideoEndedImpTrack");
                    try {
                		String trackUrl = Utils.concatString(
                            mReportBaseUrl.toString(), "208", ",0,0,0", setupMaParams(), "&tm=", Utils.getNowTime("yyyyMMddHHmmss"));
                        mHttpEngine.sendTrack(trackUrl);
                        LogUtil.addLog("\u5F00\u59CB\u53D1\u9001\u89C6\u9891\u7ED3\u675F\u6D88\u606F-->208");
                        logger.debug(Utils.concatString(
                            "send VideoEndedImpTrack to ", trackUrl));
                	} catch (Exception e) {
                		String errMsg = Utils.concatString(
                            "Exceptions in onSendVideoEndedImpTrack, err = ", e.toString());
                        logger.debug(errMsg);
                        Log.e("VideoAdError", errMsg);
                	} finally {
                		// Continues to the third-party ended pings even if the 208 send threw.
                		setRecvAdStatus(RecvAdStatus.ESendVideoEndedThdImpTrack);
                		logger.debug("-- onSendVideoEndedImpTrack");
                	}
                	
                	break;
                	
                // Case 12 is ESendVideoEndedThdImpTrack. Example with two URLs: pass one sends the
                // second URL, pass two sends the first, and pass three finds the list empty, so it
                // asks for a refresh and invalidates the cache.
                case 12:
                    setRecvAdStatus(RecvAdStatus.EIdle);
                    int endedTrackCount = videoEndedTrackList.size();
                    logger.debug(Utils.concatString(
                        "++ onSendVideoEndedThdImpTrack, Size of list is ", endedTrackCount));
                    if(endedTrackCount > 0){
                        String trackUrl = null;
                    	try {
                    		trackUrl = (String)videoEndedTrackList.get(endedTrackCount - 1);
                            videoEndedTrackList.removeLast();
                            mHttpEngine.sendTrack(trackUrl);
                            logger.debug(Utils.concatString(
                                "send VideoEndedThdImpTrack to ", trackUrl));
                    	} catch (Exception e) {
                    		trackUrl = Utils.concatString(
                                "Failed to onSendVideoEndedThdImpTrack, err = ", e.toString());
                            logger.debug(trackUrl);
                            Log.e("VideoAdError", trackUrl);
                    	} finally {
                    		// Re-armed without checking for a state set meanwhile, so this step
                    		// keeps running until the list is empty.
                    		setRecvAdStatus(RecvAdStatus.ESendVideoEndedThdImpTrack);
                    	}
                    } else
                    {
                        // Message 3 sets ERefreshAd, so a new ad is fetched only after all ended
                        // pings are sent.
                        sendMessage(3, "RefreshAd");
                    }
                    // Invalidating lets the EReceiveAd guard pass and request a new ad instead of
                    // skipping because of a cached one.
                    if(endedTrackCount == 0)
                        videoCache.invalidate();
                    logger.debug("-- onSendVideoEndedThdImpTrack");
                	break;
                }

                try{
                    // The 50 ms pause keeps idle states from spinning the CPU.
                    Thread.sleep(50L);
                }
                catch(InterruptedException e)
                {
                }
            }
    }

	/**
	 * Click-side state machine running next to the receive loop on mClickStatus. It handles the
	 * close ping and its third-party list, and the third-party click list; states without a case
	 * only sleep 50 ms.
	 */
	@Override
	public void runClkTrackJob(ClkTaskFlag clkJob) {
		while (!mStop && !clkJob.cancelled) {
			switch(getClkTrackStatusOrdinals()[mClickStatus.ordinal()]) {
			default:
				break;

			// Case 9 is ESendVideoCloseClkTrack, set by onClosedVideo; it is moved to EIdle first
			// so the ping is sent only once.
			case 9:
				logger.debug("++ onSendVideoCloseClkTrack");
                setClkTrackStatus(ClkTrackState.EIdle);
                String url = null;
                try {
                	// The "209" close URL carries no tm timestamp, unlike the 207 and 208 URLs.
                	url = Utils.concatString(
                        mReportBaseUrl.toString(), "209", ",0,0,0", setupMaParams());
                    mHttpEngine.sendTrack(url);
                    LogUtil.addLog("\u5F00\u59CB\u53D1\u9001\u89C6\u9891\u5173\u95ED\u6D88\u606F-->209");
                    logger.debug(Utils.concatString(
                        "send VideoCloseClkTrack to ", url));
                    
                } catch (Exception e) {
                	String errMsg = Utils.concatString(
                            "Exceptions in onSendVideoCloseClkTrack, err = ", e.toString());
                        logger.debug(errMsg);
                        Log.e("VideoAdError", errMsg);
                } finally {
                	// Goes on to the third-party close pings even if the 209 send failed.
                	setClkTrackStatus(ClkTrackState.ESendVideoCloseThdClkTrack);
                    logger.debug("-- onSendVideoCloseClkTrack");
                }
				break;
				
				// Case 10 is ESendVideoCloseThdClkTrack; it drains videoClosedTrackList from the
				// end, one URL per pass, then refreshes and invalidates the cache just as case 12
				// does for ended pings.
				case 10:
	                setClkTrackStatus(ClkTrackState.EIdle);
	                int closedTrackCount = videoClosedTrackList.size();
	                logger.debug(Utils.concatString(
	                    "++ onSendVideoCloseThdClkTrack, Size of list is ", closedTrackCount));
	                if(closedTrackCount > 0){
	                    String trackUrl = null;
	                    try
	                    {
	                        trackUrl = (String)videoClosedTrackList.get(closedTrackCount - 1);
	                        videoClosedTrackList.removeLast();
	                        mHttpEngine.sendTrack(trackUrl);
	                        logger.debug(Utils.concatString(
	                            "send VideoCloseThdClkTrack to ", trackUrl));
	                    }
	                    catch(Exception e)
	                    {
	                    	trackUrl = Utils.concatString(
	                            "Failed to SendVideoCloseThdClkTrack, err = ", e.toString());
	                        logger.debug(trackUrl);
	                        Log.e("VideoAdError", trackUrl);
	                    }
	                    finally {
	                    	setClkTrackStatus(ClkTrackState.ESendVideoCloseThdClkTrack);
	                        logger.debug("-- onSendVideoCloseThdClkTrack");
	                    }
	                } else
	                {
	                    // A close with all pings sent ends this ad and triggers a new fetch
	                    // through message 3.
	                    sendMessage(3, "RefreshAd");
	                }
	                if(closedTrackCount == 0)
	                    videoCache.invalidate();
					break;
					
				// Case 8 is ESendVideoThdClkTrack, set by onVideoClick; once the list is empty the
				// state stays EIdle and no refresh is requested.
				case 8:
					setClkTrackStatus(ClkTrackState.EIdle);
	                int thdClkTrackCount = mThdClkTrackList.size();
	                logger.debug(Utils.concatString(
	                    "++ onSendVideoThdClkTrack, Size of list is ", thdClkTrackCount));
	                if(thdClkTrackCount > 0)
	                {
	                    String trackUrl = null;
	                    try{
	                    	// Last element first, as with the other third-party lists.
	                    	trackUrl = (String)mThdClkTrackList.get(thdClkTrackCount - 1);
		                    mThdClkTrackList.removeLast();
		                    mHttpEngine.sendTrack(trackUrl);
		                    logger.debug(Utils.concatString(
		                        "send VideoThdClkTrack to ", trackUrl));
	                    }catch (Exception e) {
	                    	trackUrl = Utils.concatString(
	                                "Failed to onSendVideoThdClkTrack, err = ", e.toString());
	                            logger.debug(trackUrl);
	                            Log.e("VideoAdError", trackUrl);
	                    } finally{
	                    	// a state set meanwhile (the video was closed) is kept
	                    	if(mClickStatus == ClkTrackState.EIdle)
	                    		setClkTrackStatus(ClkTrackState.ESendVideoThdClkTrack);
	                        logger.debug("-- onSendVideoThdClkTrack");
	                    }
	                }
					break;
			}
			
			try{
            	Thread.sleep(50L);
            } catch(InterruptedException e){
            	
            }
		}
	}

	/**
	 * Builds the RecvAdStatus table once and caches it in the static field. Each assignment has
	 * its own catch, so a constant missing from the enum at run time skips only its entry and
	 * leaves 0, which reaches the default branch.
	 */
	private static int[] getRecvAdStatusOrdinals()
    {
        int ordinals[] = recvAdStatusOrdinals;
        if(ordinals != null)
            return ordinals;
        // Sized to the number of enum constants, so every ordinal indexes in range.
        ordinals = new int[RecvAdStatus.values().length];
        try
        {
            ordinals[RecvAdStatus.EGetImgMaterial.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.EGetShrinkFSImgMaterial.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            // EIdle gets 17, a number no case handles, so idle passes fall to default.
            ordinals[RecvAdStatus.EIdle.ordinal()] = 17;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.EReceiveAd.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ERefreshAd.ordinal()] = 6;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendFullScreenEndedTrack.ordinal()] = 16;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendFullScreenImpTrack.ordinal()] = 14;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendFullScreenStartedTrack.ordinal()] = 13;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendFullScreenThdImpTrack.ordinal()] = 15;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendImpTrack.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendShrinkFSImpTrack.ordinal()] = 7;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendShrinkFSThdImpTrack.ordinal()] = 8;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendThdImpTrack.ordinal()] = 5;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendVideoEndedImpTrack.ordinal()] = 11;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendVideoEndedThdImpTrack.ordinal()] = 12;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendVideoStartedImpTrack.ordinal()] = 9;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[RecvAdStatus.ESendVideoStartedThdImpTrack.ordinal()] = 10;
        }
        catch(NoSuchFieldError ignored) { }
        recvAdStatusOrdinals = ordinals;
        return ordinals;
    }

    /**
     * Same lazy table for ClkTrackState. The numbers must match the case labels in runClkTrackJob:
     * 8, 9 and 10 are the video click and close states handled there.
     */
    private static int[] getClkTrackStatusOrdinals()
    {
        int ordinals[] = clkTrackStatusOrdinals;
        if(ordinals != null)
            return ordinals;
        ordinals = new int[ClkTrackState.values().length];
        try
        {
            // EIdle maps to 14, which no case handles.
            ordinals[ClkTrackState.EIdle.ordinal()] = 14;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendBtnClkTrack.ordinal()] = 3;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendBtnThdClkTrack.ordinal()] = 4;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendClkTrack.ordinal()] = 1;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendFullScreenClkThdTrack.ordinal()] = 12;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendFullScreenClkTrack.ordinal()] = 11;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendFullScreenCloseTrack.ordinal()] = 13;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendShrinkFSClkTrack.ordinal()] = 5;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendShrinkFSThdClkTrack.ordinal()] = 6;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendThdClkTrack.ordinal()] = 2;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendVideoClkTrack.ordinal()] = 7;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendVideoCloseClkTrack.ordinal()] = 9;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendVideoCloseThdClkTrack.ordinal()] = 10;
        }
        catch(NoSuchFieldError ignored) { }
        try
        {
            ordinals[ClkTrackState.ESendVideoThdClkTrack.ordinal()] = 8;
        }
        catch(NoSuchFieldError ignored) { }
        clkTrackStatusOrdinals = ordinals;
        return ordinals;
    }

    
    /**
     * Posted as message 9, so the state change to the 208 ping happens in handleMessage and not on
     * the player's thread.
     */
    public final void onVideoPlayEnded()
    {
        sendMessage(9, "VideoPlayEnded");
    }

    /**
     * Opens mAdClickUrl through AdEngine, then starts sending third-party click pings on the click
     * loop.
     */
    public final void onVideoClick()
    {
        logger.debug("++ onVideoClick");
        logger.debug(Utils.concatString(
            "++ open ", mAdClickUrl, " with browser"));
        AdEngine.getAdEngine().openBrowser(mAdClickUrl.toString());
        logger.debug("-- open browser");
        // The browser is opened before this state is set, so the click pings begin even if the
        // browser has not finished opening.
        setClkTrackStatus(ClkTrackState.ESendVideoThdClkTrack);
        logger.debug("-- onVideoClick");
    }

    /**
     * Starts the 209 close ping; the following third-party close pings then end the ad and trigger
     * a refresh.
     */
    public final void onClosedVideo()
    {
        logger.debug("++ onClosedVideo");
        setClkTrackStatus(ClkTrackState.ESendVideoCloseClkTrack);
        logger.debug("-- onClosedVideo");
    }

    /**
     * Message 8 reports the failure to the listener, clears mHasAd and invalidates the cache so a
     * new ad is fetched.
     */
    public final void onPlayVideoFailed()
    {
        sendMessage(8, "FailedToPlayVideo");
    }

    /**
     * Message 7 tells the listener playback started, and the receive loop begins the started
     * impression pings on its next pass.
     */
    public final void onDisplayAd()
    {
        logger.debug(Utils.concatString(
            "++ onDisplayAd, mAdModel = ", mAdModel));
        sendMessage(7, "PlayVideo");
        setRecvAdStatus(RecvAdStatus.ESendVideoStartedImpTrack);
        logger.debug("-- onDisplayAd");
    }

	/**
	 * Handles the codes posted through sendMessage: 20 received, 16 receive failed, 7 playing, 8
	 * play failed, 9 play ended, 3 refresh, and 6 record a downloaded video. Listener exceptions
	 * are caught and logged so they cannot skip the state change that follows.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		default:
	        break;

		// 16 is posted by the receive step when no ad came back or an exception occurred.
		case 16:
            if(mAdListener != null)
                try
                {
                    mAdListener.onFailedToReceiveVideoAd();
                }
                catch(Exception e)
                {
                    logger.debug(e.toString());
                }
            // The longer 30 s interval applies only to the next refresh; a later successful
            // receive resets it to 1.
            refreshIntervalSeconds = 30;
            setRecvAdStatus(RecvAdStatus.ERefreshAd);
			break;
			
			// Play ended: the receive loop sends the 208 ping next.
			case 9:
            	setRecvAdStatus(RecvAdStatus.ESendVideoEndedImpTrack);
				break;
				
			// Play failed: the ad is dropped and a new fetch is scheduled without sending any
			// tracking.
			case 8:
				if(mAdListener != null)
	                try
	                {
	                    mAdListener.onFailedToPlayVideoAd();
	                } catch(Exception e)
	                {
	                    logger.debug(e.toString());
	                }
				// mHasAd goes back to false here after showVideoAd set it to true.
				mHasAd = false;
                videoCache.invalidate();
                setRecvAdStatus(RecvAdStatus.ERefreshAd);
				break;
				
			case 7:
                if(mAdListener != null)
                    try
                    {
                        mAdListener.onPlayVideoAd();
                    } catch(Exception e)
                    {
                        logger.debug(e.toString());
                    }
				break;
				
			// msg.obj must be a String array of {remote URL, local path}; a URL already in the map
			// is ignored and the file is not rewritten.
			case 6:
                String videoEntry[] = (String[])msg.obj;
                if(!localVideoMap.containsKey(videoEntry[0]))
                {
                    localVideoMap.put(videoEntry[0], videoEntry[1]);
                    logger.debug("saveLocalVideoList");
                    FileOutputStream fileOutputStream = null;
                    OutputStreamWriter writer = null;
                    try
                    {
                        // MODE_PRIVATE replaces the whole file each time, so every current map
                        // entry is written again, not just the new one.
                        fileOutputStream = mContext.openFileOutput("ixrilixVideos.fc", Context.MODE_PRIVATE);
                        writer = new OutputStreamWriter(fileOutputStream);
                        String key;
                        // Writes each entry as "url|||path" followed by a newline, the same format
                        // the receive step splits on.
                        for(Iterator iterator = localVideoMap.keySet().iterator(); iterator.hasNext(); writer.write("\n"))
                        {
                            key = (String)iterator.next();
                            writer.write(key);
                            writer.write("|||");
                            writer.write((String)localVideoMap.get(key));
                        }
                        writer.flush();
                        // The break inside try still runs the finally block, so both streams are
                        // closed on success and on failure.
                        break;
                    } catch(Exception e)
                    {
                        logger.debug(Utils.concatString(
                            "Exceptions in saveLocalVideoList, err = ", e.toString()));
                        break;
                    }
                    finally
                    {
                    	try
                        {
                            if(writer != null)
                                writer.close();
                            if(fileOutputStream != null)
                                fileOutputStream.close();
                        }
                        catch(IOException ie) { }
                    }
                    
                }
                break;

			case 20:
				if(mAdListener != null)
	                try
	                {
	                    mAdListener.onReceiveVideoAd();
	                }
	                catch(Exception e)
	                {
	                    logger.debug(e.toString());
	                }
				break;
				
            // 3 comes from the drained end or close ping lists and schedules the ERefreshAd step.
            case 3:
                setRecvAdStatus(RecvAdStatus.ERefreshAd);
                break;
		}
		
		// Removes any queued messages with the same code, so several identical posts are handled
		// only once.
		if(msg != null)
            mMsgHandler.removeMessages(msg.what);
		return true;
	}
	
    /**
     * Takes the argument stored under argName out of pendingArgs and, when a finish listener is
     * set, runs the callback and dispatch tasks through ThreadHelper. The argument is removed even
     * when no listener is set, so a second call with the same name gets null.
     */
    public final void dispatchPendingAd(Context context, String argName)
    {
        Object arg = null;
        if(pendingArgs.containsKey(argName))
        {
            arg = pendingArgs.get(argName);
            pendingArgs.remove(argName);
        }
        // Without a finish listener nothing is dispatched, and the argument removed above is
        // discarded.
        if(finishListener != null)
            ThreadHelper.execute(new VideoAdCallbackTask(this), new VideoAdDispatchTask(this, context, arg));
    }

    /**
     * The listener is read only in dispatchPendingAd; setting it to null turns dispatch off.
     */
    public final void setAdVideoFinishListener(AdVideoFinishListener adVideoFinishListener)
    {
        finishListener = adVideoFinishListener;
    }

    /**
     * Picks a playable path and launches AdVideoPlayerActivity with it and a fresh arg name. With
     * no usable ad it dispatches the pending argument right away, so the caller still gets its
     * finish callback.
     */
    public final void showVideoAd(Object arg)
    {
        String videoPath;
        // Only a non-empty, non-invalidated cache gives a path; otherwise the path is empty and
        // nothing is played.
        if(videoCache != null && videoCache.getVideoAddr().length() > 0 && !videoCache.isInvalid())
        {
            String videoAddr = videoCache.getVideoAddr().toString();
            if(localVideoMap.containsKey(videoAddr))
            {
                videoPath = (String)localVideoMap.get(videoAddr);
                // A recorded local copy whose file has since been deleted falls back to streaming
                // the remote address.
                if(!(new File(videoPath)).exists())
                    videoPath = videoCache.getVideoAddr().toString();
            } else
            {
                videoPath = videoCache.getVideoAddr().toString();
            }
        } else
        {
            videoPath = "";
        }
        // A random key per call, so two overlapping calls never share a pending argument.
        String argName = UUID.randomUUID().toString();
        if(arg != null)
            pendingArgs.put(argName, arg);
        // The path can only be empty here, since both branches above assign a non-null string.
        if(videoPath == null || videoPath.length() == 0)
        {
            dispatchPendingAd(mContext, argName);
            return;
        } else
        {
            // Flags in BaseController that record an ad is being shown; onPlayVideoFailed clears
            // mHasAd again.
            mRefreshAd = true;
            mHasAd = true;
            Intent intent = new Intent();
            // Needed because mContext may not be an Activity, and starting an activity from a
            // non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ADUrl", videoPath);
            intent.putExtra("ArgName", argName);
            intent.setClass(mContext, AdVideoPlayerActivity.class);
            mContext.startActivity(intent);
            return;
        }
    }

    /**
     * Sets the flag before calling start(), so the loops read the new value from their first
     * ERefreshAd pass.
     */
    public final void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
        start();
    }
}
