/*
 * Plays a video from the intent's data URI on a full-screen SurfaceView with MediaPlayer, under an
 * overlay controller for play/pause, 10-second skips, seeking and three display sizes. Surface
 * creation leads through loadVideoAd to loadPlayer, which prepares the player on a background
 * thread, and onPrepared posts message 3 to the main-thread handler, which starts playback only
 * when adFinish and playerPrepared are both set. Message 3 also finds or creates a "history" row
 * for this album and video name, offers to resume from its saved position, and starts a one-second
 * poller whose message 5 refreshes the time and seek bar. onDestroy writes the current position
 * back to that row before releasing the player. Controller visibility is shared between UI
 * callbacks and a timer thread through controllerIsShow, controllerTimeout and controllerTimer.
 */
package com.renrevan.dayday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

public class VideoPlayer extends Activity implements  SurfaceHolder.Callback{
	SurfaceView	 surface;	
    SurfaceHolder surfaceHolder;
    Button back,forward,play,ratio;
    RelativeLayout controller,relativeLayout;
    /**
     * Seconds counted since the controller was last shown or a control was pressed; the controller
     * timer hides the controller once it reaches 5.
     */
    int controllerTimeout=0;
    /**
     * Mode the next ratio press passes to setRatio; it cycles 0, 1, 2 and back to 0.
     */
    int ratioState=0;
    boolean controllerIsShow=false;  
    Thread controllerTimer;//最近一次显示控制器时启动的计时线程
    int pauseTime=0;
    /**
     * Number of times the player has been rebuilt after an error other than MEDIA_ERROR_UNKNOWN;
     * rebuilding stops after two.
     */
    int errorCount=0;
    SeekBar seekBar;
    TextView filename,totalDuration,currentDuration;
    MediaPlayer player;
    String videoUrl = "";
    String videoName = "";
    LinearLayout progressLayout;
    TextView batteryState;
    BatteryReceiver receiver = null;
    /**
     * Saved position in milliseconds from the history row; stays 0 when a new row is inserted, so
     * no resume is offered.
     */
    int lastDuration=0;
    /**
     * Id of this video's history row, -1 until message 3 finds or inserts it; onDestroy updates
     * the row with this id.
     */
    int dbid=-1;
    /**
     * Both flags must be true before message 3 starts playback.
     */
    boolean adFinish=false;
    boolean playerPrepared=false;
    String vid;
    int type;
    int site;
    String albumid;
    SQLiteDatabase db;
    DBHelper dbHelper; 
    /**
     * Display size in pixels, read once in onCreate and used by setRatio modes 1 and 2.
     */
    int screenHeight,screenWidth;
    View rootView;
    Handler handler;    
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {		    	
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.player);  
    	rootView=getWindow().getDecorView();
    	// On versions above HONEYCOMB_MR2 the navigation bar is hidden; when the user brings it
    	// back (visibility 0) the controller is shown, and hiddenController hides the bar again.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {//隐藏虚拟按键条
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() { 
			@Override  
			public void onSystemUiVisibilityChange(int visibility) {
				if(visibility==0&&!controllerIsShow){//仅在控制条隐藏时显示控制条
					showController();
					}
			}  
			});  
		}     
    	    	 
    	DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight=dm.heightPixels;
        screenWidth=dm.widthPixels;
    	// The launching intent must carry a data URI, since getData() is dereferenced directly.
    	videoUrl=getIntent().getData().toString();
    	videoName=getIntent().getStringExtra("filename");
    	vid=getIntent().getStringExtra("vid");
    	type=getIntent().getIntExtra("type", -1);
    	site=getIntent().getIntExtra("site", -1);
    	albumid=getIntent().getStringExtra("albumid");     	
    	filename=(TextView)findViewById(R.id.filename);
    	filename.setText(videoName);   
    	dbHelper=new DBHelper(this, "dd");
    	db=dbHelper.getWritableDatabase();
    	play=(Button)findViewById(R.id.button1);	
		back=(Button)findViewById(R.id.button2);
		forward=(Button)findViewById(R.id.button3);  
		ratio=(Button)findViewById(R.id.ratio);
		surface=(SurfaceView)findViewById(R.id.surface);
		batteryState=(TextView)findViewById(R.id.batteryState);
		IntentFilter filter = new  IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
	       receiver = new BatteryReceiver();  
	       registerReceiver(receiver, filter);
	       
	    controller=(RelativeLayout)findViewById(R.id.controller);
		seekBar=(SeekBar)findViewById(R.id.seekBar);
		
		// Controls stay disabled until message 3 starts playback, because their listeners call the
		// player without a null check.
		play.setEnabled(false);
		back.setEnabled(false);
		forward.setEnabled(false);
		ratio.setEnabled(false);		
		seekBar.setEnabled(false);
		totalDuration=(TextView)findViewById(R.id.totalDuration);
		currentDuration=(TextView)findViewById(R.id.currentDuration);
		
		progressLayout=(LinearLayout)findViewById(R.id.progressLayout);
		relativeLayout=(RelativeLayout)findViewById(R.id.relativeLayout);
		// Created on the main thread, so messages posted from the loader, poller and timer threads
		// run on the UI thread: 0 shows the buffering view, 1 hides it, 3 starts playback, 4 hides
		// the controller, 5 refreshes progress.
		handler=new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case 0:
					progressLayout.setVisibility(View.VISIBLE);
					break;
				case 1:		
					
					progressLayout.setVisibility(View.GONE);
					break;
				case 3://广告播放完成，缓冲完成，开始播放				
					if(adFinish&&playerPrepared){
						MobclickAgent.onEvent(VideoPlayer.this, "videoPlayCount");//统计放量
						progressLayout.setVisibility(View.GONE);
						// If player.start() throws NullPointerException the player is rebuilt and
						// the rest of this case waits for the new player's message 3.
						try{
							player.start();	
							play.setEnabled(true);
 							back.setEnabled(true);
 							forward.setEnabled(true);
 							ratio.setEnabled(true);		
 							seekBar.setEnabled(true);
						}catch(NullPointerException e){
							loadPlayer();
							break;
						}
						totalDuration.setText(millisecondToTime(player.getDuration()));
						play.setBackgroundResource(R.drawable.button_pause);
						showController();		
						// Newest matching row first; String.valueOf turns a null album id or name
						// into the text "null" for the query.
						Cursor cursor=db.query("history", new String[]{"id","videoname","duration"}, "albumid=? and videoname=?", new String[]{String.valueOf(albumid), String.valueOf(videoName)}, null, null, "id desc");											
						if(cursor.getCount()>0){
							cursor.moveToFirst();
							dbid=cursor.getInt(0);
							lastDuration=cursor.getInt(2);
						}else{
							ContentValues cv=new ContentValues();
							cv.put("videoname", videoName);
							cv.put("duration", 0);
							cv.put("vid", vid);
							cv.put("type", type);
							cv.put("site",site);
							cv.put("albumid", albumid);
							cv.put("totalduration", player.getDuration());
							dbid=(int)db.insert("history", null, cv);
						}
						cursor.close();
						// Resume is offered only for a saved position above 0 and more than 10 s
						// before the end; with a 600000 ms video, 595000 is not offered because it
						// exceeds 590000.
						if(lastDuration>0&&lastDuration<player.getDuration()-10000){
							AlertDialog.Builder ad=new AlertDialog.Builder(VideoPlayer.this);
							ad.setTitle("断点续播");
							ad.setMessage("该视频上次播放至"+millisecondToTime(lastDuration)+"是否继续播放？");
							ad.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {
									player.seekTo(lastDuration);									
								}
							});
							ad.setNegativeButton("从头播放", new DialogInterface.OnClickListener() {				
								@Override
								public void onClick(DialogInterface dialog, int which) {		
								}
							});
							ad.show();
						}
						// Loops as long as the player field is non-null; onDestroy sets it to
						// null, which ends this thread.
						new Thread(){//定时刷新进度	
				    		public void run(){
				    			try{							
				    			while(player!=null){						
				    				handler.sendEmptyMessage(5);	
				    					try {
											sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}						
									}
				    			}catch(Exception e){}
				    			
				    			}
				    	}.start();
						}
					
					break;			
				case 4:
					hiddenController();
					break; 
				case 5:				
					if(player!=null){
						if(player.isPlaying()){
							currentDuration.setText(millisecondToTime(player.getCurrentPosition()));
							// The float cast avoids integer division; 30000 ms of 120000 ms gives
							// 0.25 × 100 = 25.
							int progress=(int) (((float)player.getCurrentPosition()/player.getDuration())*100);
							seekBar.setProgress(progress);											
						}
					}
					break;
				default:
					break;	
				}
			}					
		};	
		// Tapping the video toggles the controller; the layout below does the same for taps
		// outside the surface.
		surface.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				if(!controllerIsShow){
					showController();
				}
				else{
					hiddenController();
				}				
			}
		});
		relativeLayout.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!controllerIsShow){
					showController();
				}
				else{
					hiddenController();
				}		
			}
		});
		play.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Resetting the count restarts the 5-second auto-hide; the other controls do the
				// same.
				controllerTimeout=0;
				if(player.isPlaying()){
					play.setBackgroundResource(R.drawable.button_play);
					player.pause();
				}
				else{
					play.setBackgroundResource(R.drawable.button_pause);
					player.start();
				}				
			}
			
		});
		back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				controllerTimeout=0;
				player.seekTo(player.getCurrentPosition()-10000);
			}
		});
		forward.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				controllerTimeout=0;
				player.seekTo(player.getCurrentPosition()+10000);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				controllerTimeout=0;
				// Shows the buffering view during the seek; onSeekComplete posts message 1 to hide
				// it.
				handler.sendEmptyMessage(0);
				// Maps the 0–100 bar back to milliseconds; progress 40 of a 200000 ms video seeks
				// to 80000 ms.
				int	targetDuration=(int) (((float)player.getDuration()*seekBar.getProgress())/100);
				player.seekTo(targetDuration); 
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
			}
		});
		ratio.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				controllerTimeout=0;
				// The current mode is applied before advancing, so the first press gives mode 0
				// (native size), then 1, then 2.
				setRatio(ratioState);
				ratioState++;
				if(ratioState>=3){
					ratioState=0;
				}
			}
		});
		surfaceHolder=surface.getHolder();
		surfaceHolder.addCallback(this);
		// Initial buffer size until setRatio sets one from the video or screen.
		surfaceHolder.setFixedSize(320, 220);  
		surfaceHolder.setType ( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    }
    /**
     * Mode 0 uses the video's own size, 1 fits the whole video inside the screen keeping its
     * aspect, and 2 stretches to the screen; any other value keeps the surface's current size.
     */
    private void setRatio(int ratioid){
    	int videoHeight=surface.getHeight();
		int videoWidth=surface.getWidth();
    	switch(ratioid){
    	case 0:
    		videoHeight=player.getVideoHeight();
   			videoWidth=player.getVideoWidth();
    		break;
    	case 1://自动调整 
    		int realVideoHeight=player.getVideoHeight();
    		int realVideoWidth=player.getVideoWidth();
    		float videoWH=(float)realVideoWidth/realVideoHeight;
    		float	screenWH=(float)screenWidth/screenHeight;
    		// Example: a 1280×720 video (1.78) on an 800×480 screen (1.67) takes the else branch,
    		// giving width 800 and height 800/1280 × 720 = 450.
    		if(videoWH<screenWH){//如果视频宽高比小于屏幕宽高比，说明高度更占优势，就调整高度占满，
    			videoHeight=screenHeight;
    			videoWidth=(int)(((float)screenHeight/realVideoHeight)*realVideoWidth);
    		}else{
    			videoWidth=screenWidth;
    			videoHeight=(int)(((float)screenWidth/realVideoWidth)*realVideoHeight);
    		}  			
    		break;
    	case 2://占满    		
    		videoHeight=screenHeight;
    		videoWidth=screenWidth;
    		break;		    		
    	}
    	LayoutParams params=new LayoutParams(videoWidth, videoHeight);
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		surface.setLayoutParams(params);
    }
    
    private void showController() {
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Shown by aligning the controller with the bottom of abslayout; hiddenController moves it
		// below that view instead of changing its visibility.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abslayout);
		controller.setLayoutParams(params); 
		
		controllerIsShow=true;   //控制器是否显示	
		controllerTimeout=0;    //控制器显示时间
		// Hides the controller after about 5 seconds without input; each button press resets
		// controllerTimeout to 0 and so restarts the count. If the controller is hidden earlier,
		// controllerIsShow ends the loop and no hide message is sent; a timer that a later show
		// replaced ends the same way, so one timer counts at a time.
		controllerTimer=new Thread(){
			public void run(){					
			while(controllerIsShow&&controllerTimer==this){
				if(controllerTimeout<5){
					controllerTimeout++;
					}
				else{
					break;
				}
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(controllerTimeout>=5&&controllerTimer==this){
				handler.sendEmptyMessage(4);				
				}
			}
		};
		controllerTimer.start();
	}
    @SuppressLint("NewApi")
    private void hiddenController(){
    // Re-hiding the navigation bar lets the next reveal fire the visibility listener, which brings
    // the controller back.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
    controllerIsShow=false;
    LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
	params.addRule(RelativeLayout.BELOW, R.id.abslayout);
	controller.setLayoutParams(params); 
    }
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
		
		// The buffering view is shown first, since preparing the stream can take time.
		handler.sendEmptyMessage(0);	
		loadVideoAd();
		
	}
	public void loadPlayer(){
		// Also resets controllerTimeout and starts a new timer, replacing any earlier one.
		showController();//播放开始时主动显示一次控制器
		player=new MediaPlayer();
		// Returning false for MEDIA_ERROR_UNKNOWN leaves MediaPlayer to call the completion
		// listener, which finishes the activity; other errors rebuild the player up to two times,
		// then only a toast is shown.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean handled=true;
				switch(what){
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					handled=false;
					break;
				default:	
					if(player!=null&&errorCount<2){
					player.reset();
					player.release();
					player=null;
					loadPlayer();		
					errorCount++;
					}else{
						Toast.makeText(VideoPlayer.this, "自带播放器无法播放该视频，请尝试打开设置，关闭优先使用自带播放器选项，使用第三方播放器播放或下载后再播放!", Toast.LENGTH_LONG).show();						
						}
					break;
				}
			
				 return handled;
			}
		});
		player.setScreenOnWhilePlaying(true);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The surface must already exist, which holds because loading starts from surfaceCreated.
		player.setDisplay(surfaceHolder);	
		player.setOnBufferingUpdateListener(bufferingListener);
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				handler.sendEmptyMessage(1);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
				playerPrepared=true;			
				handler.sendEmptyMessage(3);			
			}
		});
		
		// setDataSource and the blocking prepare() run off the main thread; any failure finishes
		// the activity.
		new Thread(){
			public void run() {				
				try {
				
					player.setDataSource(videoUrl);					
					player.prepare();
				} catch (Exception e) {
					e.printStackTrace();					
					finish();
				}
			};
		}.start();
	}
	MediaPlayer.OnBufferingUpdateListener bufferingListener=	new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Buffered percentage uses the same 0–100 scale as the primary progress.
			seekBar.setSecondaryProgress(percent);		
		}
	};
	/**
	 * Sets adFinish itself so the message 3 gate depends only on preparation.
	 */
	private void loadVideoAd(){//无广告，直接加载播放器
		adFinish=true;
		loadPlayer();
		
	}
	 /**
	  * Loads the player only on the first call; once adFinish is set, later calls do nothing.
	  */
	 private void adFinish(){
	    	 if(!adFinish){
	    	adFinish=true;
			loadPlayer();	
			 }
	     }
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean handled;
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		AlertDialog.Builder ad=new AlertDialog.Builder(this);
	    		ad.setTitle("退出确认");
	    		ad.setMessage("是否退出播放？");	    		
	    		ad.setPositiveButton("退出", new  DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
	    		ad.setNegativeButton("取消", new  DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
	    		ad.show();
	    		handled=true;
	    	}else{
	    		handled=super.onKeyDown(keyCode, event);
	    	}
	    	return handled;
	    }
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);	
		
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("surfaceDestroyed");
		// The player draws to this surface, so losing it ends playback by finishing the activity.
		finish();	
	}
	 protected void onDestroy() {
		 
		 super.onDestroy();
		 System.out.println("onDestroy" );
		 // Exceptions from unregistering are swallowed so the save and release below still run.
		 try{
		 unregisterReceiver(receiver);
		 }catch(Exception e){}
		 // The position is saved for later resume before the player is released; the database is
		 // closed whether or not a player exists.
		 if(player!=null){
		 ContentValues cv=new ContentValues();
		 cv.put("duration", player.getCurrentPosition());		
		 db.update("history", cv, "id=?", new String[]{String.valueOf(dbid)});
		 pauseTime=player.getCurrentPosition();
	    	player.stop();
	    	player.release();
	    	player=null;
		 } 
		 db.close();
		 dbHelper.close();
	 }	
	 private class BatteryReceiver extends BroadcastReceiver {  
		 
	       @Override  
	       public void onReceive(Context context, Intent intent) {  
	               int current = intent.getExtras().getInt("level");// 获得当前电量  
	               int total = intent.getExtras().getInt("scale");// 获得总电量  
	               // Multiplying before dividing keeps integer precision: level 3 of scale 4 gives
	               // 75, not 0.
	               int percent = current * 100 / total; 
	               batteryState.setText(String.valueOf(percent)+"%");
	             
	         
	       }  
	 } 
	 /**
	  * Formats as HH:mm:ss; whole days are split off and dropped, so 3725000 ms gives 01:02:05 and
	  * 25 hours gives 01:00:00.
	  */
	 public static String millisecondToTime(long ms){
		 int ss = 1000;
		 int mi = ss * 60;
		 int hh = mi * 60;
		 int dd = hh * 24;
		  
		 long day = ms / dd;
		 long hour = (ms - day * dd) / hh;
		 long minute = (ms - day * dd - hour * hh) / mi;
		 long second = (ms - day * dd - hour * hh - minute * mi) / ss;
		 long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;
		  
		 String strHour = hour < 10 ? "0" + hour : "" + hour;
		 String strMinute = minute < 10 ? "0" + minute : "" + minute;
		 String strSecond = second < 10 ? "0" + second : "" + second;
		 String strMilliSecond = milliSecond < 10 ? "0" + milliSecond : "" + milliSecond;
		 strMilliSecond = milliSecond < 100 ? "0" + strMilliSecond : "" + strMilliSecond;
		 return strHour+ ":" + strMinute+ ":" + strSecond;
		}
	}
