/*
 * Runs video downloads in the background and reports each task's state to the app through
 * broadcasts with action com.renrevan.dayday. Each onStart delivers one task map, which is
 * appended to the shared list or replaces its entry there. When the task asks to download, a
 * worker thread resolves the video address, resumes the file with an HTTP range request and writes
 * progress into the list entry. A second thread broadcasts every downloading entry each second and
 * stops the service once none remain. Pausing works by replacing the list entry: each worker
 * checks its own entry by identity and quits when it changes or its isdown flag turns false.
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
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * @Description: 后台下载service，通过Broadcast与主程序通信
 */
public class DownService extends Service{
    /**
     * Task maps shared by onStart, the workers and the broadcast thread. Within this class entries
     * are only appended or replaced in place, never removed, so an index taken in onStart keeps
     * naming the same task for its worker.
     */
    ArrayList<MyHashMap<String, Object>> list=new ArrayList<MyHashMap<String,Object>>();
    DBHelper dbHelper;
    SQLiteDatabase db;
    Handler handler;
    /**
     * Cleared by onDestroy or when nothing is downloading, which ends the broadcast thread's loop.
     */
    boolean sendBroad=true;//是否允许发送广播
    /**
     * Three decimals for the MB text, e.g. 2,500,000 bytes shows as 2.384.
     */
    DecimalFormat format=new DecimalFormat("0.000");
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(db!=null&&db.isOpen()){
            db.close();
        }
        dbHelper.close();
        // Marking every entry as not downloading makes each worker's copy loop fail its isdown
        // check and stop before its next block.
        for(int i=0;i<list.size();i++){
            MyHashMap<String, Object> map=list.get(i);
            map.put("isdown", false);
            list.set(i, map);
        }
        // Ends the broadcast thread's loop after its current pass.
        sendBroad=false;
    }
    @Override
    public void onCreate() {
        dbHelper=new DBHelper(this, "dd");
        //由Handler通知用户信息
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                case 0:
                    Toast.makeText(DownService.this, "网络异常,无法下载!", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Toast.makeText(DownService.this, "未能启动下载进程，请重试,建议您将出错过程反馈给作者!", Toast.LENGTH_LONG).show();
                    break;
                case 8:
                    AlertDialog.Builder ad=new AlertDialog.Builder(DownService.this);
                    ad.setTitle("升级");
                    ad.setMessage("该视频必须升级到新版本后才能播放，请打开设置，点击检查更新！");
                    ad.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent=new Intent(DownService.this,Setting.class);
                            // A service has no task of its own, so starting an activity from it
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    ad.show();
                    break;
                }
            }
        };
        super.onCreate();
    }
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        final Serializable data;
        try{
            // A null intent or one without extras throws here; the user is told through code 1 and
            // nothing is queued.
            data=intent.getExtras().getSerializable("hashmap");
        }catch(Exception e) {
            //有时intent无传来的extra,直接返回
            handler.sendEmptyMessage(1);
            e.printStackTrace();
            return;
        }
        MyHashMap<String, Object> map=Common.hash2my((HashMap<String, Object>)data);
        // True asks to start or resume the task, false to pause it.
        final boolean isdown=Boolean.parseBoolean(map.get("isdown").toString());
        // Lookup uses MyHashMap's equality, so a map sent again for the same task finds its
        // existing entry.
        final int index=list.indexOf(map);
        final int realIndex;
        if(index==-1){//列表没有这个元素
            // Locked so the broadcast thread's clone never sees the list in the middle of an
            // append.
            synchronized(list){
                list.add(map);//添加map到末尾
            }
            realIndex=list.size()-1;//得到index
        }else{
            // The same isdown state as the stored entry means nothing changed, e.g. a second start
            // for a task already running, so no second worker is made.
            if(map.get("isdown").toString().equals(list.get(index).get("isdown").toString())){
                return;//一样,无操作,如果不一样,表明有改动
            }
            // Putting a new object in the slot is what stops a running worker, because its
            // identity check on the list entry then fails.
            list.set(index, map);
            realIndex=index;
        }
        if(isdown){
            new Thread(){
                @Override
                public void run() {
                    //由url，查出真正下载地址
                    //用http请求下载
                    MyHashMap<String ,Object> map=list.get(realIndex);
                    // The worker's map is the list entry at start time; the copy loop compares the
                    // slot against this object to tell whether it is still current.
                    String vid=map.get("vid").toString();
                    String title=map.get("title").toString();
                    long filelen=0;
                    String filepath="";
                    try{
                        // A missing filepath or filelen leaves "" and 0, which mark a task never
                        // started: a path is then chosen and the size is stored.
                        filepath=map.get("filepath").toString();//获取filepath,判断文件是否存在
                        filelen=Long.parseLong(map.get("filelen").toString());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    int site=Integer.parseInt(map.get("site").toString());
                    int type=Integer.parseInt(map.get("type").toString());
                    String fileurl=null;int attempts=0;
                    // Up to five tries to resolve the real file address; null after all of them
                    // counts as failure.
                    while(fileurl==null&&attempts<5){
                        fileurl=Action.getFlvUrl(vid, site, type, handler);
                        attempts++;
                    }
                    // On failure the entry is marked as not downloading and broadcast with an
                    // errmsg for the UI, and the network toast is shown.
                    if(fileurl==null){
                        MyHashMap<String, Object> downMap=list.get(realIndex);
                        downMap.put("isdown", false);
                        list.set(realIndex, downMap);
                        Intent it=new Intent();
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("hashmap", downMap);
                        bundle.putString("errmsg", "取不到视频地址，请重试!");
                        it.putExtras(bundle);
                        it.setAction("com.renrevan.dayday");
                        sendBroadcast(it);
                        handler.sendEmptyMessage(0);
                    }else{//下载链接获取成功
                        //创建目标文件夹
                        if(filepath.equals("")){
                            SharedPreferences pre=PreferenceManager.getDefaultSharedPreferences(DownService.this);
                            // The folder comes from the "downdir" preference, and a trailing slash
                            // is added so the file name can be appended. mkdir creates only the
                            // last folder level.
                            String dir=pre.getString("downdir", "/sdcard/video/");
                            if(!dir.endsWith("/")){
                                dir=dir+"/";
                            }
                            File d=new File(dir);
                            if(!d.exists()){
                                d.mkdir();
                            }
                            Pattern p=Pattern.compile(".([\\w]+?)(\\?|$)");
                            Matcher match=p.matcher(fileurl);
                            String ext="";
                            if(match.find()){
                                ext=match.group(1);
                            }
                            filepath=dir+Common.ProduceFilename(title, ext);
                        }
                        long downLoadFileSize=0;
                        File f=new File(filepath);
                        // An existing file's length is the resume offset, so bytes already saved
                        // are not fetched again.
                        if(f.exists()){
                            downLoadFileSize=f.length();
                        }
                        //开始下载
                        InputStream is;
                        try {
                            HttpGet httpget=new HttpGet(fileurl);
                            DefaultHttpClient httpclient=new DefaultHttpClient();
                            httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:8.0) Gecko/20100101 Firefox/8.0");
                            // Asks only for bytes from the offset on, e.g. "bytes=3000000-" when
                            // 3,000,000 bytes are on disk.
                            httpget.addHeader("RANGE", "bytes="+downLoadFileSize+"-");
                            HttpResponse response;
                            response = httpclient.execute(httpget);
                            // A server that ignores the range sends the whole file, which is then
                            // written from its start; any answer but the file or its rest fails.
                            int status=response.getStatusLine().getStatusCode();
                            if(status==200){
                                downLoadFileSize=0;
                            }else if(status!=206){
                                throw new IOException("HTTP "+status);
                            }
                            // The total is the offset plus the bytes still to come: 3,000,000 on
                            // disk and a Content-Length of 7,000,000 give 10,000,000. A reply
                            // without Content-Length throws here and ends in the failure branch.
                            long remoteFileSize=downLoadFileSize+Long.parseLong(response.getFirstHeader("Content-Length").getValue());
                            //更新文件大小和文件路径
                            if(downLoadFileSize==0){//第一次下载该视频
                                ContentValues cv=new ContentValues();
                                cv.put("filelen", String.valueOf(remoteFileSize));
                                cv.put("filepath", filepath);
                                String dbid=map.get("dbid").toString();
                                db=dbHelper.getWritableDatabase();
                                db.update("down", cv, "id=?", new String[]{dbid});
                            }
                            // filelen is 0 when the task map had none or it failed to parse.
                            if(filelen==0){
                                map.put("filelen", remoteFileSize);
                                map.put("filepath", filepath);
                            }
                            is = response.getEntity().getContent();
                            int nRead=0;
                            // Since the total is the offset plus Content-Length, this is false
                            // only for an empty body; then nothing is written and no final
                            // broadcast is sent.
                            if(downLoadFileSize<remoteFileSize){//断点大于总文件大小，说明已下载完成
                                RandomAccessFile savedFile = new RandomAccessFile(filepath, "rw");
                                // Writing starts at the offset so new bytes follow the saved ones;
                                // after a 200 the offset is 0 and the file is overwritten from its
                                // start.
                                savedFile.seek(downLoadFileSize);
                    
                                byte[] buf=new byte[1024];
                                int progress=0;
                                //暂停或service关闭时list中的isdown变为false,停止下载
                                // A pause or resume replaces the entry, so a worker whose entry was
                                // replaced stops and leaves the file to the one started after it.
                                while(isdown&&list.get(realIndex)==map&&Boolean.parseBoolean(list.get(realIndex).get("isdown").toString())&&(nRead = is.read(buf, 0, 1024))>0){
                                    MyHashMap<String, Object> loopMap=list.get(realIndex);//在循环中，不断从list中拿最新的数据
                                    downLoadFileSize+=nRead;
                                    savedFile.write(buf, 0, nRead);
                                    //更新进度条
                                    progress=(int) (((double)downLoadFileSize)/remoteFileSize*100);
                                    loopMap.put("progress",progress);
                    
                                    //计以M为单位
                                    String ptext=format.format(downLoadFileSize/(1024*1024.0))+"MB/"+format.format(remoteFileSize/(1024*1024.0))+"MB";
                                    loopMap.put("ptext", ptext);
                                    // The first block received turns a Connect button state into
                                    // Pause.
                                    int buttonCode=Integer.parseInt(loopMap.get("Button_Code").toString());
                                    if(buttonCode==DownActivity.Button_State_Connect){
                                        loopMap.put("Button_Code", DownActivity.Button_State_Pause);
                                    }
                                }
                                //下载完成,修改标志,刷新
                                MyHashMap<String, Object> downMap=list.get(realIndex);
                                // Finished only if the entry is still this worker's and flagged as
                                // downloading; a paused task leaves the loop with isdown false and
                                // keeps its partial progress.
                                if(downMap==map&&Boolean.parseBoolean(downMap.get("isdown").toString())){
									downMap.put("isfinish", 1);
                                    downMap.put("progress", 100);
                                    downMap.put("Button_Code", DownActivity.Button_State_Start);
                                    String ptext=format.format(downLoadFileSize/(1024*1024.0f))+"MB/"+format.format(remoteFileSize/(1024*1024.0f))+"MB";
                                    downMap.put("ptext", ptext);
                                    downMap.put("isdown", false);
                                    list.set(realIndex, downMap);
                                    ContentValues cv=new ContentValues();
                                    // Only isfinish is stored here; size and path were saved when
                                    // the download began.
                                    cv.put("isfinish", 1);
                                    String dbid=downMap.get("dbid").toString();
                                    db=dbHelper.getWritableDatabase();
                                    db.update("down", cv, "id=?", new String[]{dbid});
                                }
                                // The final state is broadcast in every case, so a pause also
                                // reaches the UI with its last progress.
                                Intent it=new Intent();
                                Bundle bundle=new Bundle();
                                bundle.putSerializable("hashmap", downMap);
                                it.putExtras(bundle);
                                it.setAction("com.renrevan.dayday");
                                //广播最终状态
                                sendBroadcast(it);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception in the transfer, such as a bad HTTP status, a missing
                            // header or a file or database error, puts the task back into a
                            // startable state, broadcasts it and shows the network toast.
                            MyHashMap<String, Object> downMap=list.get(realIndex);
                            downMap.put("isdown", false);
                            downMap.put("Button_Code", DownActivity.Button_State_Start);
                            list.set(realIndex, downMap);
                            Intent it=new Intent();
                            Bundle bundle=new Bundle();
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
		
		// Only a call that leaves the list with one entry, to be downloaded, starts the reporting
		// thread; calls made while more entries exist start none.
		if(list.size()==1&&isdown){//如果只有一个下载任务，启动后台发送广播的进程
            new Thread(){
                public void run() {
                    //循环发送
                    while(sendBroad){
                        //发送所有下载监听
                        if(list.size()==0){
                            // With an empty list it waits two seconds; the pass that follows
                            // counts nothing and stops the service.
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        int downing=0;
                        ArrayList<MyHashMap<String, Object>> snapshot;
                        // Cloned under the same lock as the append in onStart. The clone is
                        // shallow, so the maps are the live entries and edits to them reach the
                        // list.
                        synchronized(list){
                            snapshot=(ArrayList<MyHashMap<String, Object>>) list.clone();
                        }
                        //开始遍历
                        Iterator<MyHashMap<String, Object>> il=snapshot.iterator();
                        while(il.hasNext()){
                            MyHashMap<String, Object> map=il.next();
                            if(Boolean.parseBoolean(map.get("isdown").toString())){
                                Intent it=new Intent();
                                Bundle bundle=new Bundle();
                                bundle.putSerializable("hashmap", map);
                                it.putExtras(bundle);
                                it.setAction("com.renrevan.dayday");
                                sendBroadcast(it);
                                downing++;
                            }else if(Integer.parseInt(map.get("Button_Code").toString())==DownActivity.Button_State_Disconnect){
                                Intent it=new Intent();
                                Bundle bundle=new Bundle();
                                map.put("Button_Code", DownActivity.Button_State_Start);//删除，用于刷新
                                bundle.putSerializable("hashmap", map);
                                it.putExtras(bundle);
                                it.setAction("com.renrevan.dayday");
                                sendBroadcast(it);
                            }
                        }
                        // When no entry is downloading the loop ends and the service stops itself,
                        // and its onDestroy then clears the flags.
                        if(downing==0){//无下载项目，service关闭
                            sendBroad=false;
                            stopSelf();
                        }
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }.start();
        }
    }
}
