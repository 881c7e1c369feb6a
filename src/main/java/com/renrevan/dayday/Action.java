/*
 * Resolves a playable stream address for a video from one of several sites, then either plays it
 * or queues it for background download. A caller builds an Action on a thread with a Looper and
 * then calls start(). start() shows a progress dialog and does the network or database work on a
 * new thread, which reports back only through numbered messages to the handler; the handler owns
 * every dialog and toast. For playback, getFlvUrl picks a per-site resolver, and playVideo then
 * chooses the internal player, the system chooser or a stored external player from preferences.
 * For downloads, a row goes into the "down" table and a serializable map is sent to DownService.
 */
package com.renrevan.dayday;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renrevan.qiyi.QiYi;
import com.renrevan.qq.GetKeyHandler;
import com.renrevan.qq.QQVideoUrlHandler;
import com.renrevan.youku.Youku;

import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Action
{
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that built this
     * Action; every UI change made from the worker thread in start() goes through it.
     */
    Handler handler;
    Context context;
    /**
     * Created only when message 0 is handled. Messages 1, 2 and 5 dereference it, so message 0
     * must be sent first, as start() does.
     */
    ProgressDialog pd;
    String albumid;
    Common common;
    /**
     * Stays set after a successful lookup, so a second start() on the same object skips fetching
     * and plays the address it already has.
     */
    String flvurl;
    boolean isDown;
    String vid;
    String picurl;
    String filename;
    int site;
    /**
     * Passed on to the resolver; for site 2 the value 5 selects Youku.getMVUrl instead of
     * Youku.getVideoUrl.
     */
    int type;

    Action(Context context, boolean isDown, String vid, int site, String pic,
           String filename, int type, String albumid)
    {
        this.context = context;
        this.isDown = isDown;
        this.vid = vid;
        this.site = site;
        this.picurl = pic;
        this.filename = filename;
        this.type = type;
        this.albumid = albumid;
        common = new Common(context);
        // Message codes: 0 shows the progress dialog, 1 dismisses it, 2 reports that no address
        // was found, 3 a duplicate download, 4 a started download, 5 plays flvurl, 6 an SD card
        // error, 7 a high-resolution warning, and 8 asks the user to upgrade through Setting.
        handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 0:
                        pd = new ProgressDialog(context);
                        pd.setMessage("正在获取视频地址,请稍候!");
                        pd.show();
                        break;
                    case 1:
                        pd.dismiss();
                        break;
                    case 2:
                        // The check means a user who already cancelled the dialog (dialogs are
                        // cancellable by default) gets no failure toast.
                        if (pd.isShowing())
                        {
                            pd.dismiss();
                            Toast.makeText(context, "无法获取视频地址!", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 3:
                        Toast.makeText(context, "该任务之前已经添加，不再重复添加!", Toast.LENGTH_LONG).show();
                        break;
                    case 4:
                        Toast.makeText(context, "开始后台下载 !",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 5:
                        // Plays only if the dialog is still up, so cancelling it while the address
                        // is fetched also cancels playback; errors from playVideo are only logged.
                        if (pd.isShowing())
                        {
                            try
                            {
                                pd.dismiss();
                                playVideo(context, flvurl, filename, vid, site, type, albumid);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 6:
                        Toast.makeText(context, "SD卡错误，无法下载 !",
                                Toast.LENGTH_LONG).show();
                        break;
                    case 7:
                        Toast.makeText(context, "该视频分辨率较高，如果缓冲时间过长或在线播放卡，请下载后播放", Toast.LENGTH_LONG).show();
                        break;
                    case 8:
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle("升级");
                        ad.setMessage("该视频必须升级到新版本后才能播放，请打开设置，点击检查更新！");
                        ad.setPositiveButton("设置", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                Intent intent = new Intent(context, Setting.class);
                                context.startActivity(intent);
                            }
                        });
                        ad.show();
                        break;
                    default:
                }
            }
        };
    }

    public void start()
    {
        // Sent from the calling thread before the worker starts, so the dialog is created before
        // any message that dismisses it, because messages are handled in order on the handler's
        // Looper.
        handler.sendEmptyMessage(0);
        new Thread()
        {
            public void run()
            {
                if (!isDown) //在线播放
                {
                    int attempts = 0;
                    // Up to three attempts. For example, if the first call returns null and the
                    // second returns an address, the loop stops with attempts at 2. If an earlier
                    // start() already filled flvurl, the loop is skipped entirely.
                    while (flvurl == null && attempts < 3)
                    {
                        flvurl = Action.getFlvUrl(vid, site, type, handler);
                        attempts++;
                    }
                    if (flvurl == null)
                        handler.sendEmptyMessage(2);
                    else
                        handler.sendEmptyMessage(5);
                }
                else
                {
                    // When the static flag Common.sdok is false, the dialog is closed and only the
                    // SD card message is shown, with no database access.
                    if (!Common.sdok)
                    {
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(6);
                    }
                    else//下载

                    {
                        DBHelper dbHelper = new DBHelper(context, "dd");
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // A download counts as a duplicate when a row has the same albumid and
                        // name; vid and site are not compared.
                        Cursor cursor = db.query("down", new String[]{"id", "name"}, "albumid=? and name=?", new String[]{albumid, filename}, null, null, null);
                        if (cursor.getCount() > 0)//如果本地记录已经存在，提示，不再添加数据库记录
                        {
                            handler.sendEmptyMessage(1);
                            handler.sendEmptyMessage(3);
                            // All three are closed here because the early return skips the closes
                            // that follow the insert.
                            cursor.close();
                            db.close();
                            dbHelper.close();
                            return;
                        }
                        else
                        {
                            cursor.close();
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("picurl", picurl);
                        cv.put("vid", vid);
                        cv.put("site", site);
                        cv.put("name", filename);
                        cv.put("isfinish", 0);
                        cv.put("type", type);
                        cv.put("albumid", albumid);
                        // The row id returned by insert becomes the "dbid" in the map sent to the
                        // service. insert returns -1 on failure, and that value is passed on
                        // unchanged.
                        long newid = db.insert("down", null, cv);

                        // The dialog is dismissed only after the row exists, and message 4 is sent
                        // only after the service has been started.
                        handler.sendEmptyMessage(1);
                        db.close();
                        dbHelper.close();
                        DownItemInfo dif = new DownItemInfo();
                        dif.setAlbumid(albumid);
                        dif.setButton_Code(DownItemInfo.Button_State_Connect);
                        dif.setAction(DownItemInfo.ACTION_DOWNLOAD);
                        dif.setDbid((int) newid);
                        dif.setFilelen(0L);
                        dif.setFilename(filename);
                        dif.setFilePath(null);
                        dif.setProgress(0);
                        dif.setSite(site);
                        dif.setType(type);
                        dif.setVid(vid);
                        // Mirrors the new row's columns plus display fields, with progress at zero
                        // and isfinish 0. It goes into the Bundle through putSerializable under
                        // the key "hashmap", so this map type must be Serializable.
                        MyHashMap<String, Object> map = new MyHashMap<String, Object>();
                        map.put("dbid", (int) newid);
                        map.put("title", filename);
                        map.put("picurl", picurl);
                        map.put("pic", R.drawable.loadpic);
                        map.put("progress", 0);
                        map.put("ptext", 0);
                        map.put("isdown", true);
                        map.put("site", site);
                        map.put("vid", vid);
                        map.put("filepath", null);
                        map.put("filelen", "0");
                        map.put("isfinish", 0);
                        map.put("type", type);
                        map.put("albumid", albumid);
                        map.put("Button_Code", DownActivity.Button_State_Connect);

                        Intent intent = new Intent(context, DownService.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("hashmap", map);
                        intent.putExtras(bundle);
                        context.startService(intent);
                        handler.sendEmptyMessage(4);


                    }
                }
            }
        }.start();
    }

    /**
     * Returns the stream address for vid on the given site, or null when the resolver finds none.
     * Sites 3 and 5 treat vid itself as the address. An unknown site returns null and, if a
     * handler is given, sends message 8, which the handlers answer with the upgrade dialog.
     */
    public static String getFlvUrl(String vid, int site, int type, Handler handler)
    {

        String flvurl = null;
        switch (site)
        {
            case 0://乐视
                flvurl = getLeUrl(vid);
                break;
            case 1://qq

                // The handler is passed so getQQUrl can send message 7 when it falls back to a
                // keyed address.
                flvurl = getQQUrl(vid, handler);
                break;
            case 2://优酷

                if (type == 5)
                {
                    flvurl = Youku.getMVUrl(vid);
                }
                else
                    flvurl = Youku.getVideoUrl(vid);
                break;
            case 3:
                flvurl = vid;
                break;
            case 4://奇艺
                flvurl = QiYi.getVideoUrl(vid);
                break;
            case 5: //url
                flvurl = vid;
                break;
            default:
                if (handler != null)
                    handler.sendEmptyMessage(8);
                break;
        }
        return flvurl;
    }

    /**
     * 获取乐视播放地址
     */
    public static String getLeUrl(String vid)
    {

        // vid is fetched as a URL here. The result is the first run of text that starts with
        // "http" and ends at the next whitespace, so the earliest such run in the response wins;
        // with none, the method returns null.
        String content = Common.getHtml(vid, true);
        Pattern p = Pattern.compile("(http[\\S]+)");
        Matcher match = p.matcher(content);
        if (match.find())
        {
            return match.group(1);
        }
        else
            return null;
    }

    /**
     * Tries two XML endpoints in turn, and an address from the first is returned as is. Otherwise
     * the second endpoint's address gets a key from a third request, appended as a query string,
     * and message 7 is sent. Any exception in the key step is swallowed, and the second address is
     * returned without a key.
     */
    public static String getQQUrl(String vid, Handler handler)
    {

        String url = "http://vv.video.qq.com/geturl?otype=xml&format=100001&vid=" + vid;
        String url2 = "http://vv.video.qq.com/getclist?otype=xml&platform=1&format=1&vid=" + vid;
        String videourl = QQVideoUrl(url);
        if (videourl == null)
        {

            videourl = QQVideoUrl(url2);
            try
            {
                String content = Common.getHtml("http://vv.video.qq.com/getkey?filename=" + vid + "%2Eflv&format=1&vid=" + vid + "&otype=xml&platform=1", true);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                XMLReader reader = factory.newSAXParser().getXMLReader();
                // external entities are never loaded
                reader.setEntityResolver(new EntityResolver()
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                GetKeyHandler keyhandler = new GetKeyHandler();
                reader.setContentHandler(keyhandler);
                reader.parse(new InputSource(new StringReader(content)));
                String key = keyhandler.key;
                // Without a key, the second address is returned unchanged and no warning is sent;
                // without a second address, null is returned.
                if (videourl != null && key != null)
                {
                    videourl += ("?sdtfrom=v2&type=flv&vkey=" + key);
                    if (handler != null)
                        handler.sendEmptyMessage(7);
                }
            }
            catch (Exception e)
            {

            }
        }
        return videourl;
    }

    /**
     * Downloads the XML at url and returns the address QQVideoUrlHandler left in its videourl
     * field. Any download or parse failure is logged and gives null, which getQQUrl treats as a
     * miss.
     */
    private static String QQVideoUrl(String url)
    {

        String videourl;
        try
        {

            String content = Common.getHtml(url, true);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // external entities are never loaded
            reader.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            QQVideoUrlHandler qqhandler = new QQVideoUrlHandler();
            reader.setContentHandler(qqhandler);
            reader.parse(new InputSource(new StringReader(content)));
            videourl = qqhandler.videourl;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            videourl = null;
        }
        return videourl;
    }

    //play the video
    public static void playVideo(final Context context, final String filepath, final String filename, final String vid, final int site, final int vtype, final String albumid)
    {
        // InternalPlayer defaults to true, so the built-in VideoPlayer is used until the user
        // turns it off; it receives the address as data with type video/mp4, plus the metadata
        // extras.
        final SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
        boolean internalPlayer = pre.getBoolean("InternalPlayer", true);
        if (internalPlayer)//Internal player
        {
            Intent intent = new Intent(context, VideoPlayer.class);
            intent.putExtra("filename", filename);
            intent.putExtra("vid", vid);
            intent.putExtra("site", site);
            intent.putExtra("type", vtype);
            intent.putExtra("albumid", albumid);
            intent.setDataAndType(Uri.parse(filepath), "video/mp4");
            context.startActivity(intent);

        }
        else//external player
        {


            // Maps each supported player package to the activity that is started explicitly for
            // it.
            final HashMap<String, String> playerListMap = new HashMap<>();
            playerListMap.put("me.abitno.vplayer.t", "me.abitno.vplayer.VideoActivity");
            playerListMap.put("me.abitno.vplayer", "me.abitno.vplayer.VideoActivity");
            playerListMap.put("com.redirectin.rockplayer.android.unified", "com.redirectin.rockplayer.android.OpenRockPlayerActivity");
            playerListMap.put("com.clov4r.android.nil", "com.clov4r.android.nil.MainActivity");


            // The "player" preference has three cases: unset or empty asks the user; the literal
            // string "null" means always use the system chooser; anything else is looked up in
            // playerListMap.
            String player_package = pre.getString("player", null);
            // HashMap accepts a null key, so doing this lookup before the null check just yields
            // null.
            final String playerClass = playerListMap.get(player_package);
            if (player_package == null || player_package.equals(""))
            {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("没有设置默认播放器");
                ad.setMessage("您没有设置默认播放器，希望弹出系统内安装的播放器选择，还是设置推荐的播放器？不支持系统自带播放器，推荐MoboPlayer,VPlayer,RockPlayer");
                ad.setPositiveButton("设置播放器", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int i)
                    {
                        Intent intent = new Intent(context, Setting.class);
                        context.startActivity(intent);
                    }
                });
                ad.setNegativeButton("弹出选择", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                        // Storing the literal "null" makes later calls go straight to the chooser
                        // branch below, without showing this dialog again.
                        SharedPreferences.Editor edit = pre.edit();
                        edit.putString("player", "null");
                        edit.commit();
                        try
                        {//播放选择
                            // An implicit ACTION_VIEW lets the system pick any app that handles
                            // video/mp4. If none is installed, startActivity throws
                            // ActivityNotFoundException, which is caught below.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(filepath), "video/mp4");
                            context.startActivity(intent);

                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(context, "您的系统未安装支持的播放器，请查看帮助下载相应的播放器", Toast.LENGTH_LONG).show();

                        }

                    }
                });

                ad.show();
            }
            else if (player_package.equals("null"))
            {

                try
                {//播放选择
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(filepath), "video/mp4");
                    context.startActivity(intent);

                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(context, "您的系统未安装支持的播放器，请查看帮助下载相应的播放器", Toast.LENGTH_LONG).show();

                }

            }
            else//指定播放器
            {
                // Any failure to start the explicit component, such as the package having been
                // removed, opens a dialog that leads back to Setting.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    ComponentName componentName = new ComponentName(player_package, playerClass);
                    intent.setComponent(componentName);
                    intent.setDataAndType(Uri.parse(filepath), "video/mp4");
                    context.startActivity(intent);
                }
                catch (Exception e)
                {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle("播放错误");
                    ad.setMessage("无法找到您设置的第三方播放器，可能是在您设置完以后，又被您卸载，请重新设置！");
                    ad.setPositiveButton("设置播放器", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int i)
                        {
                            Intent intent = new Intent(context, Setting.class);
                            context.startActivity(intent);
                        }
                    });
                    ad.show();

                }
            }
        }
    }

    //get video format according to url
    public static String getExt(String url)
    {
        // Returns the extension before a query string, or else the final extension. At each
        // position the first alternative is tried first. For "a/b.flv?k=1" it matches at the dot
        // and group 1 is "flv". For "a/b.mp4" there is no '?', so the second alternative gives
        // group 2 "mp4".
        Pattern p = Pattern.compile(".([^.]+?)\\?|.([^.]+?)$");
        Matcher match = p.matcher(url);
        if (match.find())
        {
            // Only one group is set per match, depending on which alternative matched.
            if (match.group(1) == null)
                return match.group(2);
            else
                return match.group(1);
        }
        return null;
    }
}
