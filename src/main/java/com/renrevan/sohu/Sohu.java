/*
 * Fetches a show's episode list as JSON and turns each entry into a VideoInfo of display name and
 * mobile address. getList tries a first relay, then a second relay, then the source address
 * directly, moving on only while the content is still null.
 */
package com.renrevan.sohu;

import com.renrevan.dayday.Common;
import com.renrevan.dayday.VideoInfo;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sohu {
	public static ArrayList<VideoInfo> getList(String leid,int type){
		ArrayList<VideoInfo> vlist = new ArrayList<VideoInfo>();
    	// Asks for page 1 with up to 120 items.
    	String url="http://m.yule.sohu.com/client/tv/listvideo.action?id="+leid+ "&p=1&n=120&mobile=phone";
    	System.out.println(url);
    	String content=null;
    	if(content==null){
    		String proxyUrl = "http://video.proxy.example/levideo/remote.php?url=" + URLEncoder.encode(url);
    		content = Common.getHtml(proxyUrl, false);
    	}
    	if(content==null){
    		content = Common
					.getHtml(
							"http://server2.proxy.example/levideo/remote.php?url="
									+ URLEncoder.encode(url), false);
    	}
    	if(content==null){
    		content=Common.getHtml(url, false);
    	}
    	try{
			JSONArray jsarr=new JSONArray(content);
    		for(int i=0;i<jsarr.length();i++){
    			JSONObject result=jsarr.getJSONObject(i);
    			String num=result.getString("videoTitle");
    			// Type 4 prefixes the play order, so playOrder 3 and title Pilot give 3.Pilot.
    			if(type==4){
    				num=result.getString("playOrder")+"."+num;
    			}
    			String vid=result.getString("mobileUrl");
    			// Removes every occurrence of iplimit from the address.
    			vid=vid.replace("iplimit", "");
    			vlist.add(new VideoInfo(num,vid));
    			System.out.println(vid);
    		}
    	}catch(Exception e){
    		// A malformed reply or a missing field stops the loop, and the entries added before it
    		// are still returned.
    		e.printStackTrace();
    	}
    	return vlist;
	}
}
