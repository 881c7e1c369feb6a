/*
 * Wraps the MdotM SDK banner as a mediation adapter. handle sets the SDK's publisher and mediation
 * fields, then builds an MdotMView with this adapter as listener and colours from the current
 * config. The SDK's success and failure callbacks report through sendResult. An
 * IllegalArgumentException from the setters ends the attempt with a failure before any view is
 * made.
 */
package com.adsmogo.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;
import com.mdotm.android.ads.MdotMManager;
import com.mdotm.android.ads.MdotMView;

/**
 * MdotM 广告 adapter
 */
public class MdotMAdapter extends AdsMogoAdapter implements MdotMView.MdotMActionListener{

	/**
	 * Set in handle and read by both callbacks so they skip reporting once the activity is
	 * finishing.
	 */
	private Activity activity;
	public MdotMAdapter(AdsMogoLayout adsMogoLayout, Ration ration) {
		super(adsMogoLayout, ration);
	}

	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();	
		if(adMogoLayout != null) {
			try {
				// The ration key is passed as the MdotM publisher ID.
				MdotMManager.setPublisherId(getRation().key);
				MdotMManager.setMediationLayerName(AdsMogoUtil.ADMOGO);
				MdotMManager.setMediationLayerVersion(AdsMogoUtil.VER);
				
			} catch (IllegalArgumentException e) {
				//如果参数错误的话，直接发送失败事件
				sendResult(false, null);
				return;
			}
			
			activity = adMogoLayout.activityReference.get();
			if(activity != null) {
				MdotMView mdotm = new MdotMView(activity, this);
				mdotm.setListener(this);
				Extra extra =adMogoLayout.configCenter.adsMogoConfigDataList.getCurConfigData().getExtra();
				// Background and text colours are built from the RGB components in the current
				// config's Extra.
				int backgroundColor = Color.rgb(extra.bgRed, extra.bgGreen, extra.bgBlue);
				int foregroundColor = Color.rgb(extra.fgRed, extra.fgGreen, extra.fgBlue);
				mdotm.setBackgroundColor (backgroundColor);
				mdotm.setTextColor (foregroundColor);
			}
		}
	}

	
	
	
	/**
	 * Removes this adapter as listener before reporting, so later events from the view no longer
	 * reach it.
	 */
	@Override
	public void adRequestCompletedSuccessfully(MdotMView adView) {
		L.d(AdsMogoUtil.ADMOGO, "MdotM success");
		// To cleanup the listeners
		adView.setListener(null);
		if(!activity.isFinishing()) {
			sendResult(true, adView);
		}	
	}

	@Override
	public void adRequestFailed(MdotMView adView) {
		L.d(AdsMogoUtil.ADMOGO, "MdotM failure");
		// To cleanup the listeners
		adView.setListener(null);
		
		if(!activity.isFinishing()) {
			sendResult(false, null);
		}
	}

	
	

	

	@Override
	public void finish() {
		adsMogoCoreListener = null;
		L.d(AdsMogoUtil.ADMOGO, "MdotM Finished");
	}
	@Override
	public Ration click() {
		return getRation();
	}

	/**
	 * Leaves adsMogoCoreListener set; only finish clears it. Success passes WRAP_CONTENT for both
	 * size arguments.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if(adsMogoLayout != null) {
			Activity activity = adsMogoLayout.activityReference.get();
			if(activity != null && !activity.isFinishing()) {
				if (adsMogoCoreListener != null) {
					if (!isSucceed) {
						adsMogoCoreListener.requestAdFail(adView);
					} else {
						adsMogoCoreListener.requestAdSuccess(adView, 12, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}
			}
		}
	}
}
