/*
 * Shows one video's detail page: poster, metadata and an expandable list of its episodes or, for
 * variety shows, month groups that fill in when opened. bindData reads the launching Intent into
 * fields, builds the adapter over the shared objs list and starts a worker thread that downloads
 * the poster and the episode data. Worker threads never touch views; they post numbered messages
 * to handler, which runs on the main thread and changes objs, the adapter and the progress views.
 * Favourites, sharing, the save toggle and an exit broadcast receiver are wired up in onCreate,
 * and the receiver is released in onDestroy.
 */
package com.renrevan.dayday;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renrevan.qq.VarietyMonth;
import com.renrevan.sohu.Date;
import com.renrevan.sohu.MonthHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ShowTv extends Activity {
	Common common;
	ExitReceiver exitReceiver;
	String title_value ;
	String director_value ;
	String actor_value ;
	String area_value ;
	String picurl_value ;
	String videoid_value ;
	String year_value ;
	String intro_value ;
	/**
	 * Both stay -1 until bindData reads the "site" and "type" extras, and -1 is also their default
	 * when an extra is absent.
	 */
	int site=-1;
	int type=-1;
	String plist_id;
	DecimalFormat format =new DecimalFormat("00");
	TextView title,year,director,actor,area,intro;
	Button showhistory,shareto,addfav;
	ImageView pic;
	ToggleButton  tb;
	Bitmap bmp;
	ProgressBar pb1;
	TextView ptext;
	ProgressDialog pd;
	ElvAdapter adapter;
	Handler handler;
	boolean tbstat;
	ExpandableListView elv;
	/**
	 * Backing list of the expandable list's groups, shared with ElvAdapter; only handler, bindData
	 * and loadMonth change it, and each change is followed by notifyDataSetChanged.
	 */
	ArrayList <ElvObject> objs=new ArrayList<ElvObject>();
	LinearLayout progresslayout;
	/**
	 * Set in onDestroy so the month-group loop in bindData's worker stops posting groups to a
	 * finished activity.
	 */
	boolean destroyed=false;
	String vid;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showtv);
        elv=(ExpandableListView)findViewById(R.id.elv);
        LayoutInflater factory = LayoutInflater.from(this);
        View head=factory.inflate(R.layout.elvhead,null);
        View foot=factory.inflate(R.layout.elvfoot,null);
        pic=(ImageView)head.findViewById(R.id.pic);
        title=(TextView)head.findViewById(R.id.title);
    	year=(TextView)head.findViewById(R.id.year);
    	director=(TextView)head.findViewById(R.id.director);
    	actor=(TextView)head.findViewById(R.id.actor);
    	area=(TextView)head.findViewById(R.id.area);
    	intro=(TextView)foot.findViewById(R.id.intro);
        tb=(ToggleButton)findViewById(R.id.tb);
        addfav=(Button)head.findViewById(R.id.addfav);
        showhistory=(Button)findViewById(R.id.showhistory); 
        shareto=(Button)head.findViewById(R.id.shareto);
        progresslayout=(LinearLayout)foot.findViewById(R.id.progresslayout);
        pb1=(ProgressBar)foot.findViewById(R.id.progressBar1);
        ptext=(TextView)foot.findViewById(R.id.progresstext);
        // The header holds the poster, metadata and buttons and scrolls with the list; the footer
        // holds the synopsis and the loading progress, and is not selectable and has no divider.
        elv.addHeaderView(head);
        elv.addFooterView(foot,null,false);
        elv.setFooterDividersEnabled(false);
        // Created on the main thread, so every case below runs on the UI thread; worker threads in
        // bindData, loadMonth and the favourite button only reach the views through these message
        // codes.
        handler=new Handler(){
        	public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data=msg.getData();
				
				// Codes: 0 poster loaded, 1 full episode list, 2 and 3 show and dismiss the
				// dialog, 4 list failed, 5 to 7 favourite results, 8 add an empty month group, 9
				// month groups done, 10 replace a filled group, 11 hide a group's spinner, 12
				// month JSON error.
				switch(msg.what){
				case 0:
					if(bmp!=null)
						pic.setImageBitmap(bmp);
					break;
				case 1:
					@SuppressWarnings("unchecked")
					ArrayList<VideoInfo> vlist=(ArrayList<VideoInfo>)data.getSerializable("vlist");
					// Splits episodes into groups of 12; for 25 episodes this gives ceil(25/12.0)
					// = 3 groups holding 12, 12 and 1.
					int groupCount=(int)Math.ceil(vlist.size()/12.0);
					int z=0;
					for(int i=0;i<groupCount;i++){
						String min=""; 
						String max="";
						ArrayList <String> numa=new ArrayList<String>();
						ArrayList <String> vida=new ArrayList<String>();
						// z runs on across groups while j restarts at 0, so each pass takes the
						// next 12 episodes, stopping early in the last group.
						for(int j=0;j<12&&z<vlist.size();z++,j++){
							if(j==0){
								if(!vlist.get(z).num.equals(title_value)){
									// The label drops the show title and the 《》 marks from the
									// episode name, unless the name is only the title, in which
									// case it is kept whole.
									min=vlist.get(z).num.replace(title_value, "");
									min=min.replace("《", "");
									min=min.replace("》", "");
								}else{
									min=vlist.get(z).num;
								}
							}
							else if(j==11){
								if(!vlist.get(z).num.equals(title_value)){
									max=vlist.get(z).num.replace(title_value, "");
									max=max.replace("《", "");
									max=max.replace("》", "");
								}else{
									max=vlist.get(z).num;
								}
							}
							// Catches the last episode of a short final group, where j never
							// reaches 11; for 15 episodes (15-1)%12 = 2, so the second group's max
							// is episode 14. In full groups this may also match earlier, but j==11
							// later overwrites max.
							if(j==(vlist.size()-1)%12){
								if(!vlist.get(z).num.equals(title_value)){
									max=vlist.get(z).num.replace(title_value, "");
									max=max.replace("《", "");
									max=max.replace("》", "");
								}else{
									max=vlist.get(z).num;
								}
							}
							numa.add(vlist.get(z).num);
							vida.add(vlist.get(z).vid);
						}
						//过滤出数字
						Pattern p = Pattern.compile("(^[\\d]+)\\."); 
						Matcher match=p.matcher(min); 
						if(match.find()){
							min=match.group(1);
						}
						match=p.matcher(max); 
						if(match.find()){
							max=match.group(1);
						}
						String groupname=min+" —— "+max;
						// A group with one episode gets just its own label instead of "min ——
						// max", e.g. the third group when there are 25 episodes, since 25%12 == 1.
						if(vlist.size()==1||(i==groupCount-1&&vlist.size()%12==1)){
							groupname=min;
						}
						ElvObject obj=new ElvObject(groupname,numa,vida,false);
						objs.add(obj);
						adapter.notifyDataSetChanged();
					}
					// With only one group there is nothing to choose from, so it is expanded right
					// away.
					if(objs.size()==1)
						elv.expandGroup(0);
					progresslayout.setVisibility(View.GONE);
					break;
				case 2:
					pd=new ProgressDialog(ShowTv.this);
					pd.setMessage("载入中,请稍候!");
					pd.show();
					break;
				case 3:
					pd.dismiss();
					break;
				case 4:
					pb1.setVisibility(View.GONE);
					// site up to 4 and type up to 5 are the combinations this screen knows, so
					// failure there means the fetch failed; any other value gets the message
					// asking the user to upgrade the client.
					if(site<=4&&type<=5){
						Toast.makeText(ShowTv.this, "无法获取视频列表,请返回重试!", Toast.LENGTH_LONG).show();
						ptext.setText("无法获取视频列表,请返回重试");
					}else{
						Toast.makeText(ShowTv.this, "该视频需要升级客户端才能播放或下载!", Toast.LENGTH_LONG).show();
						ptext.setText("该视频需要升级客户端才能播放或下载!请及时升级.");
					}
					break;
				case 5:
					Toast.makeText(ShowTv.this, "该视频之前已经添加进收藏夹,无需再添加!", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(ShowTv.this, "已添加进收藏夹!", Toast.LENGTH_SHORT).show();
					break;
				case 7:
					Toast.makeText(ShowTv.this, "添加收藏失败!", Toast.LENGTH_SHORT).show();
					break;
				// Sent once for each month the worker parsed; the group starts empty and loadMonth
				// fills it on first expand.
				case 8:
					ElvObject monthGroup=(ElvObject)data.getSerializable("Elvobj");
					objs.add(monthGroup);
					adapter.notifyDataSetChanged();
					break;
				case 9:
					progresslayout.setVisibility(View.GONE);
					if(objs.size()==1)
						elv.expandGroup(0);
					break;
				// The worker sends a copy of the ElvObject it keeps adding to, so replacing the
				// entry at groupPosition shows the episodes gathered so far.
				case 10:
					ElvObject obj=(ElvObject)data.getSerializable("obj");
					int groupPosition=data.getInt("groupPosition");
	                objs.set(groupPosition, obj);
	                adapter.notifyDataSetChanged();
					break;
				// Sent after loadMonth has fetched every item of a group, turning off that group's
				// progress indicator.
				case 11:
					int idx=data.getInt("groupPosition");
					ElvObject group=objs.get(idx);
					group.showPb=false;
	                objs.set(idx, group);
	                adapter.notifyDataSetChanged();
					break;
				case 12:
					Toast.makeText(ShowTv.this, "获取视频列表出错!", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		common=new Common(this);
		// Runs after handler exists, because bindData's worker posts to it at once.
		bindData(getIntent());
        //读取保存的是否保存按钮的状态
        tbstat=getSharedPreferences("dd", Activity.MODE_PRIVATE).getBoolean("tbstat",false);
        tb.setChecked(tbstat);
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor sharedata =getSharedPreferences("dd", Activity.MODE_PRIVATE).edit();  
	    		sharedata.putBoolean("tbstat", isChecked);
	    		sharedata.commit();
	    		tbstat=isChecked;
			}
        	
        });
        //添加收藏按钮点击事件
        addfav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//检查是否已经收藏过，如果已经收藏过直接返回
				new Thread(){
					public void run() {
						DBHelper dbHelper=new DBHelper(ShowTv.this,"dd");
				    	SQLiteDatabase db=dbHelper.getWritableDatabase();
				    	// A favourite counts as a duplicate when a row with the same leid (the
				    	// videoid extra) already exists; then nothing is inserted.
				    	Cursor cursor=db.query("fav", new String[]{"id"}, "leid=?", new String[]{String.valueOf(videoid_value)}, null, null, null);
				    	if(cursor.getCount()>0){
				    		handler.sendEmptyMessage(5);
				    		cursor.close();
				    		db.close();
				    		dbHelper.close();
				    		return ;
				    	}
				    	cursor.close();
						ContentValues cv=new ContentValues();
						cv.put("name", title_value);
						cv.put("type", type);
						cv.put("area", area_value);
						cv.put("director", director_value);
						cv.put("actor", actor_value);
						cv.put("intro",intro_value);
						cv.put("picurl", picurl_value);
						cv.put("leid", videoid_value);
						cv.put("year", year_value);
						cv.put("site", site);
						cv.put("vid", vid);
						// SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more
						// counts as success.
						long rowid=db.insert("fav", null, cv);
						if(rowid>-1){
							handler.sendEmptyMessage(6);
						}else{
							handler.sendEmptyMessage(7);
						}
						db.close();
						dbHelper.close();
					};
				}.start();
			}
		});
        LinearLayout layout=(LinearLayout)head.findViewById(R.id.ad);
        // Fills the header's ad container.
        Common.LoadAd(this, layout);
        showhistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ShowTv.this,History.class);
        		startActivity(intent);
			}
		});
        // Only finished sends show a toast, for a new post or a repeated one; failures are ignored
        // without a message.
        UMSnsService.DataSendCallbackListener listener=new UMSnsService.DataSendCallbackListener(){

			@Override
			public void onDataSendFailedWithException(UMSNSException exception,
					UMSnsService.SHARE_TO userPlatform) {
			}

			@Override
			public void onDataSendFinished(UMSnsService.RETURN_STATUS returnStatus,
					UMSnsService.SHARE_TO userPlatform) {
				switch(returnStatus){
				case UPDATED:
					Toast.makeText(ShowTv.this, "分享成功", Toast.LENGTH_LONG).show();
					break;
				case REPEATED:
					Toast.makeText(ShowTv.this, "重复分享", Toast.LENGTH_LONG).show();
					break;
				}
			}
        	
        };
        shareto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String category="";
				switch(type){
				case 1:
					category="电视剧";
					break;
				case 2:
					category="电影";
					break;
				case 3:
					category="动漫";
					break;
				case 4:
					category="综艺节目";
					break;
				case 5:
					category="MV";
					break;
				}
				// The type code picks the category word; an unknown type leaves it empty, and the
				// link carries this video's vid.
				final String message="我正在用天天影视手机版看"+category+" "+title_value+",点击在线观看:http://video.site.example/levideo/redirect.php?id="+vid;
				// If the poster has not loaded, bmp is null and compress throws, so the catch
				// shares the text only.
				try{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();         
					bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] picture=baos.toByteArray();
					UMSnsService.share(ShowTv.this, picture, message,listener);
				}catch(Exception e){
					UMSnsService.share(ShowTv.this, message,listener);
				}
			}
        });
        //注册广播接收器
		exitReceiver=new ExitReceiver(this);
		IntentFilter filter=new IntentFilter();
		filter.addAction(getString(R.string.exitFilter));
		registerReceiver(exitReceiver, filter);
    }
    /**
     * Called with a tapped child's position; it gets the episode's vid and name from the group
     * lists and hands them, with the save-toggle state, to an Action that does the playing or
     * downloading.
     */
    public void start(int groupPosition,int childPosition){
    	String vid=objs.get(groupPosition).vids.get(childPosition);
    	// Turns each backslash-escaped quote in the episode name into two single quotes before it
    	// is passed on as the file name.
    	String filename=adapter.objs.get(groupPosition).nums.get(childPosition).replace("\\'", "''");
    	Action action=new Action(this,tb.isChecked(),vid,site,picurl_value,filename,type,videoid_value);
    	action.start();
    }
    /**
     * Used by onCreate and again by onNewIntent, so the fields, adapter and header text always
     * follow the latest Intent. A new ElvAdapter is set each time but wraps the same objs list,
     * emptied of the previous video's groups.
     */
    public void bindData(Intent intent){
    	//显示title,director,actor等信息
        title_value=intent.getStringExtra("title");
        director_value=intent.getStringExtra("director");
        actor_value=intent.getStringExtra("actor");
        area_value=intent.getStringExtra("area");
        picurl_value=intent.getStringExtra("picurl");
        videoid_value=intent.getStringExtra("videoid");
        year_value=intent.getStringExtra("year");
        intro_value=intent.getStringExtra("intro");
        site=intent.getIntExtra("site",-1);
        type=intent.getIntExtra("type",-1);
        vid=intent.getStringExtra("vid");
       
        objs.clear();
        adapter=new ElvAdapter(this,objs,videoid_value,site,type);
        elv.setAdapter(adapter);
        
        // Type 4 items show no actor line, and the favourite row stores an empty actor.
        if(type==4)
        	actor_value="";
		title.setText(title_value);
		director.setText(director_value);
		actor.setText(actor_value);
		area.setText(area_value);
		year.setText(year_value);
		intro.setText(intro_value);
		//下载海报图片
		new Thread(){
			public void run() {
				bmp=DownPic.getBmp(picurl_value);
				handler.sendEmptyMessage(0);
				//综艺知识用不同的方法获取
				if(type==4&&site==1){
					switch(site){
					case 1://腾讯
						String monthurl="http://video.site.example/levideo/varietymonth_new.php?columnid="+videoid_value;
						String content=Common.getHtml(monthurl,true);
						// If the first server returns nothing, the same request goes to the second
						// server.
						if(content==null){
							monthurl="http://server2.site.example/levideo/varietymonth_new.php?columnid="+videoid_value;
							content=Common.getHtml(monthurl,true);
						}
						SAXParserFactory factory=SAXParserFactory.newInstance();
						try{
							XMLReader reader=factory.newSAXParser().getXMLReader();
							// external entities are never resolved
							reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
							VarietyMonth vm=new VarietyMonth();
							reader.setContentHandler(vm);
							reader.parse(new InputSource(new StringReader(content)));
							ArrayList<String> months=vm.months;
							// Each month becomes one empty group via code 8; code 9 then hides the
							// footer progress and opens a lone group.
							for(int i=0;i<months.size()&&!destroyed;i++){
								String groupname=months.get(i);
				    			ArrayList <String> numarr=new ArrayList<String>();
				    			ArrayList <String> vidarr=new ArrayList<String>();
				    			ElvObject monthGroup=new ElvObject(groupname,numarr,vidarr,true);
								Message message=handler.obtainMessage(8);
								Bundle bundle=new Bundle();
				    			bundle.putSerializable("Elvobj", monthGroup);
				    			message.setData(bundle);
								handler.sendMessage(message);
								
							}
							handler.sendEmptyMessage(9);
						}catch(Exception e){
							handler.sendEmptyMessage(4);
							e.printStackTrace();
						}
						break;
					case 3://搜狐
						String sohumonthurl="http://video.site.example/levideo/sohumonth.php?columnid="+videoid_value;
						String sohucontent=Common.getHtml(sohumonthurl,true);
						if(sohucontent==null){
							String backupurl="http://server2.site.example/levideo/sohumonth.php?columnid="+videoid_value;
							sohucontent=Common.getHtml(backupurl,true);
						}
						SAXParserFactory sohufactory=SAXParserFactory.newInstance();
						try{
							XMLReader reader=sohufactory.newSAXParser().getXMLReader();
							// external entities are never resolved
							reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
							MonthHandler mh=new MonthHandler();
							reader.setContentHandler(mh);
							reader.parse(new InputSource(new StringReader(sohucontent)));
							ArrayList<Date> dates=mh.dates;
							plist_id=mh.plist_id;
							// One group per year and month pair, named "year_month".
							for(int i=0;i<dates.size();i++){
								Date date=dates.get(i);
								for(int j=0;j<date.months.size();j++){
									String groupname=dates.get(i).year+"_"+dates.get(i).months.get(j);
					    			ArrayList <String> numarr=new ArrayList<String>();
					    			ArrayList <String> vidarr=new ArrayList<String>();
					    			ElvObject monthGroup=new ElvObject(groupname,numarr,vidarr,true);
									Message message=handler.obtainMessage(8);
									Bundle bundle=new Bundle();
					    			bundle.putSerializable("Elvobj", monthGroup);
					    			message.setData(bundle);
									handler.sendMessage(message);
								}
							}
							handler.sendEmptyMessage(9);
						}catch(Exception e){
							handler.sendEmptyMessage(4);
							e.printStackTrace();
						}
						break;
					}
				}else{
					// An empty or null list gets exactly one retry before code 4 is sent.
					ArrayList<VideoInfo> vlist=Common.getVideoList(videoid_value,site,type,ShowTv.this,title_value);
					if((vlist==null||vlist.isEmpty())){//当获取到的vlist为null或者为空时,重试
						vlist=Common.getVideoList(videoid_value,site,type,ShowTv.this,title_value);
					}
					if(vlist!=null&&!vlist.isEmpty()){
						Message message=handler.obtainMessage(1);
						Bundle bundle=new Bundle();
		    			bundle.putSerializable("vlist", vlist);
		    			message.setData(bundle);
						handler.sendMessage(message);
					}else{
						handler.sendEmptyMessage(4);
					}
				}
			};
		}.start();
    }
    //添加菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 1, 4, "下载管理").setIcon(android.R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
			case 0:
				Intent intent=new Intent(ShowTv.this,Setting.class);
				startActivity(intent);
				break;
			case 1:
				Intent intent2=new Intent(ShowTv.this,DownActivity.class);
				startActivity(intent2);
				break;
				
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * A new Intent reuses this activity and rebinds the page from it.
     */
    protected void onNewIntent(Intent intent) {
		bindData(intent);
		super.onNewIntent(intent);
	}
	protected void onStart() {
		super.onStart();
	}
	/**
	 * Raising destroyed stops the month loop at its next check; the dialog is dismissed if still
	 * showing.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Common.Destroy(this);
		unregisterReceiver(exitReceiver);
		destroyed=true;
		if(pd!=null&&pd.isShowing())
			pd.dismiss();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reports the session to the analytics agent; onPause ends it.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Fills a month group the first time it is expanded, one fetch per item in that month's JSON.
	 * A group that already has episodes returns at once, and the isDown flag keeps a second expand
	 * from starting another thread while the first is still loading.
	 */
	public void loadMonth(int groupPosition){
		if(objs.get(groupPosition).nums.size()!=0){//展开过的就不用再展开了
			return;
		}

		// Only type 4 groups are filled here.
		if(type==4&&!(objs.get(groupPosition).isDown)){
			ElvObject obj=objs.get(groupPosition);
			obj.isDown=true;
			objs.set(groupPosition, obj);
			new Thread(){
				public void run() {
					// The group name, the month label from bindData, becomes part of the JSON
					// path.
					String jsonurl="http://v.qq.com/json/android/columnrelate/"+videoid_value+"/"+obj.groupName+".json";
					String content;
					try {
						content = Common.getHtml(jsonurl,true);
						// The worker fills its own copy of the group and posts copies of that, so
						// the lists the adapter reads change only on the UI thread.
						ElvObject group=(ElvObject)obj.clone();
						JSONObject data=new JSONObject(content);
						JSONArray items=data.getJSONArray("items");
						for(int z=0;z<items.length();z++){
							JSONObject item=items.getJSONObject(z);
							// Each entry's label joins its date and subtitle.
							String sectitle=item.getString("date")+" "+item.getString("sectitle");
							ArrayList<VideoInfo> vlist=Common.getVideoList(item.getString("coverid"),site,type,ShowTv.this,title_value);
							// A single video keeps the label as is; several get letter suffixes,
							// so three videos become label+A, label+B and label+C.
							if(vlist!=null&&vlist.size()==1){
								group.nums.add(sectitle);
								group.vids.add(vlist.get(0).vid);
							}else if(vlist!=null&&vlist.size()>1){
								char c='A';
								for(int b=0;b<vlist.size();b++){
									group.nums.add(sectitle+c);
									group.vids.add(vlist.get(b).vid);
									c++;
								}
							}
							// Posts after every item, so the group grows on screen while loading
							// goes on.
							Message message=handler.obtainMessage(10);
							Bundle bundle=new Bundle();
							bundle.putSerializable("obj", (ElvObject)group.clone());
							bundle.putInt("groupPosition", groupPosition);
							message.setData(bundle);
							handler.sendMessage(message);
						}
						// After the last item, code 11 turns off the group's spinner.
						Message message=handler.obtainMessage(11);
						Bundle bundle=new Bundle();
						bundle.putInt("groupPosition", groupPosition);
                        message.setData(bundle);
						handler.sendMessage(message);
					} catch (Exception e) {
						// Also a failed fetch: getHtml then gives null, which JSONObject rejects.
						handler.sendEmptyMessage(12);
						e.printStackTrace();
					}
				
				};
			}.start();

		}
		
	}
}
