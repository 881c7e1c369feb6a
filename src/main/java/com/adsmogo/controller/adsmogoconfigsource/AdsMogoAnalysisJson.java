/*
 * Turns a configuration JSON string into an AdsMogoConfigData. parseConfigurationString reads the
 * top-level object, hands its "extra" object to parseExtraJson and its "rations" array to
 * parseRationsJson, then stores both results with the country code. Parse errors are logged rather
 * than thrown, so a returned config can hold a partly filled Extra or a null part.
 */
package com.adsmogo.controller.adsmogoconfigsource;

import android.text.TextUtils;

import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoUtil;
import com.adsmogo.util.L;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsMogoAnalysisJson {
	
	/**
	 * 解析返回的json字符串,生成json对象
	 */
	public static AdsMogoConfigData parseConfigurationString(
			String parseJson, String controlCountryCode) {
		AdsMogoConfigData configData = new AdsMogoConfigData();
		// Empty input returns null rather than an empty config, so callers must null-check the
		// result.
		if(TextUtils.isEmpty(parseJson) || TextUtils.isEmpty(controlCountryCode)){
			L.i(AdsMogoUtil.ADMOGO, "parseConfigurationString json or countryCode is null");
			return null;
		}
		Extra extra = null;
		ArrayList<Ration> rations = null;
		try {
			L.i(AdsMogoUtil.ADMOGO, "parseJson is :" + parseJson + " /n countryCode is :" + controlCountryCode);
			JSONObject json = new JSONObject(parseJson);

			// A missing "extra" object throws before the next line runs, which leaves both extra
			// and rations null.
			extra = parseExtraJson(json.getJSONObject("extra"));
			rations = parseRationsJson(json.getJSONArray("rations"));
		} catch (JSONException e) {
			L.e(AdsMogoUtil.ADMOGO, "Unable to parse response from JSON. This may or may not be fatal.", e);
		} catch (NullPointerException e) {
			L.e(AdsMogoUtil.ADMOGO, "Unable to parse response from JSON. This may or may not be fatal.", e);
		}
		
		// These setters run even after a caught error, so the config can carry a null extra, a
		// null ration list, or both.
		configData.setExtra(extra);    
		configData.setRationList(rations);
		configData.setCountryCode(controlCountryCode);
        return configData;
	}
	
	
    /**
     * The first four ints are required: a JSONException on any of them ends parsing and returns
     * the Extra with only the fields read so far. Every later optional field has its own try, so
     * one bad field falls back to its default without skipping the rest.
     */
    public static Extra parseExtraJson(JSONObject json) {
    	Extra extra = new Extra();
        
        try {
            extra.cycleTime = json.getInt("cycle_time");
            extra.locationOn = json.getInt("location_on");
            extra.transition = json.getInt("transition");
            extra.improveClick = json.getInt("improve_click");
            try {
				extra.closeAdOn = json.getInt("closead_on");
			} catch (Exception e) {
				extra.closeAdOn = 0;
			}
            try {
            	extra.adFirst = json.getInt("adf");
			} catch (Exception e) {
				extra.adFirst = 0;
			}
            try {
				extra.timestamp = json.getString("timestamp");
			} catch (Exception e) {
				extra.timestamp = "";
			}
            try {
				// An empty string gives -1, and a non-numeric string makes Integer.valueOf throw,
				// which is caught and also gives -1. For example "12" becomes 12 and "abc" becomes
				// -1.
				if(TextUtils.isEmpty(json.getString("version"))) {
					extra.version = -1;
				} else {
					extra.version = Integer.valueOf(json.getString("version"));
				}
			} catch (Exception e) {
				extra.version = -1;
			}
            try {
				// This follows the same rule as version but defaults to 0.
				if(TextUtils.isEmpty(json.getString("sdkver"))) {
					extra.SDKversion = 0;
				} else {
					extra.SDKversion = Integer.valueOf(json.getString("sdkver"));
				}
			} catch (Exception e) {
				extra.SDKversion = 0;
			}
            try {
            	extra.packageName = json.getString("package");
            } catch (Exception e) {
            	extra.packageName = "";
            }

            JSONObject color;

            color = json.getJSONObject("background_color_rgb");
            extra.bgRed     = color.getInt("red");
            extra.bgGreen   = color.getInt("green");
            extra.bgBlue    = color.getInt("blue");
            // The alpha value is scaled to the 0–255 range, so 1 gives 255 and 0 gives 0.
            extra.bgAlpha   = (color.getInt("alpha")*255);

            color = json.getJSONObject("text_color_rgb");
            extra.fgRed     = color.getInt("red");
            extra.fgGreen   = color.getInt("green");
            extra.fgBlue    = color.getInt("blue");
            extra.fgAlpha   = (color.getInt("alpha")*255);

        } catch (JSONException e) {
            L.e(AdsMogoUtil.ADMOGO, "Exception in parsing config.extra JSON. This may or may not be"
            		+ " fatal.", e);
            return extra;
        }

        return extra;
    }
	
    /**
     * Each array element becomes one Ration. A missing or mistyped field in any element stops the
     * loop, and the rations built before it are still returned.
     */
    public static ArrayList<Ration> parseRationsJson(JSONArray json) {
    	ArrayList<Ration> rationsList = new ArrayList<Ration>();

        try {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonRation = json.getJSONObject(i);
                if (null != jsonRation) {
                    Ration ration = new Ration();                    
                    ration.nid = jsonRation.getString("nid");
                    ration.type = jsonRation.getInt("type");
                    ration.name = jsonRation.getString("nname");
                    ration.weight = jsonRation.getInt("weight");
                    ration.priority = jsonRation.getInt("priority");
                    // Any nonzero testmodel value counts as true.
                    ration.testmodel = (jsonRation.getInt("testmodel")==0)?false:true;
                    ration.key = jsonRation.getString("key");

                    rationsList.add(ration);
                }
            }

        } catch (JSONException e) {
            L.e(AdsMogoUtil.ADMOGO, "JSONException in parsing config.rations JSON. This may or may"
            		+ " not be fatal.", e);
            // The partial list is also sorted by Ration's natural ordering, so callers get the
            // same order whether or not parsing completed.
            Collections.sort(rationsList);
            return rationsList;
        }
        Collections.sort(rationsList);
        return rationsList;
    }
}
