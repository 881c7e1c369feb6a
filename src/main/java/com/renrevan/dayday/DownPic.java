/*
 * Loads thumbnail bitmaps from URLs, caching them as files under /sdcard/ppcache when Common.sdok
 * is true. getBmp returns a cached file if one exists, otherwise down fetches the URL and either
 * writes the body to the cache file and decodes that, or decodes the stream directly when the SD
 * card is off. A non-200 reply or a failed request gives null.
 */
package com.renrevan.dayday;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownPic {
	/**
	 * @param url
	 * @param filePath
	 * @return 获取url路径的图片内容
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private static Bitmap down(String url, String filePath)
			throws ClientProtocolException, IOException {
		String s=url.replace(" ", "");
		HttpGet httpGet = new HttpGet(s);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse httpResponse = client.execute(httpGet);
		Bitmap bmp = null;
		// Any status other than 200 skips decoding and returns null.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			InputStream is = httpResponse.getEntity().getContent();
			if(Common.sdok){
				FileOutputStream fop = new FileOutputStream(filePath);
				try {
					byte[] bytes = new byte[2048];
					int len;
					while ((len = is.read(bytes, 0, 2048)) > 0) {
						fop.write(bytes, 0, len);
					}
				} catch (IOException e) {
					// A copy failure closes and removes the partial file, then rethrows so getBmp
					// logs it and returns null.
					fop.close();
					new File(filePath).delete();//不完整的图片不留在缓存中
					throw e;
				} finally {
					is.close();
					fop.close();
				}
				bmp = BitmapFactory.decodeFile(filePath);
			}else{
				bmp=BitmapFactory.decodeStream(is);
			}
		}
		client.getConnectionManager().shutdown();
		return bmp;

	}

	/**
	 * @param url
	 * @return 根据url获取Bitmap对象,如SD可用,则存入SD
	 */
	public static Bitmap getBmp(String url) {
		Bitmap bitmap = null;
		// Left empty when the SD card is off, in which case down never writes to a file.
		String filePath="";
		if(Common.sdok)
		{
			filePath = getPath(url);
			File img = new File(filePath);
			if (img.exists()) {
				bitmap = BitmapFactory.decodeFile(filePath);
				return bitmap;
			}
		}
		try {
			bitmap = down(url,filePath);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 创建缓存目录
	 */
	public static void createDir() {
		File f = new File("/sdcard/ppcache/");
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public static void setImageView(int position){
	}
	
	/**
	 * @param url
	 * @return 根据url生成缓存文件名
	 */
	private static String getPath(String url){
		createDir();//创建目录,已创建直接跳过
		String filePath;
		Pattern p=Pattern.compile("/([\\w]+?/[^/]+?\\.[\\w]{3})");
		Matcher match = p.matcher(url);
		if(match.find()){
			filePath=match.group(1).replace("/", "_");
		}else{
			filePath=url.replace("http://", "").replace("/", "_");
		}
		return "/sdcard/ppcache/"+filePath;
	}

}
