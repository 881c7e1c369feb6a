/*
 * Serializable bean for one download task, holding its database id, file name, path and length,
 * site, video and album ids, progress, progress text and button state, exposed through plain
 * getters and setters.
 */
package com.renrevan.dayday;

import java.io.Serializable;

public class DownItemInfo implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int dbid;//数据库id
	private String filename;//文件名
	private float progress=0;//下载进度
	private int site;//站点
	private String vid;//视频id
	private int action;//下载状态
	private String filePath;//文件存储路径
	private long filelen;//文件大小
	private int type;//播放所有时需要
	private String albumid;//播放所需
	private String ptext;//ProgressBar的text
	private int Button_Code;//Button状态
	/**
	 * Download actions use 4 to 6, apart from the button states 0 to 3 below.
	 */
	static final int ACTION_DOWNLOAD = 4;//下载中
    static final int ACTION_PAUSE = 5;//暂停
    static final int ACTION_DELETE = 6;//删除
    /**
     * Same values as the Button_State constants in DownActivity.
     */
    static final int Button_State_Start=0;//开始下载
    static final int Button_State_Connect=1;//正在连接
    static final int Button_State_Pause=2;//暂停
    static final int Button_State_Disconnect=3;//断开
    public int getButton_Code() {
		return Button_Code;
	}

	public void setButton_Code(int button_Code) {
		Button_Code = button_Code;
	}

	public String getPtext() {
		return ptext;
	}

	public void setPtext(String ptext) {
		this.ptext = ptext;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getDbid() {
		return dbid;
	}

	public void setDbid(int dbid) {
		this.dbid = dbid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public int getSite() {
		return site;
	}

	public void setSite(int site) {
		this.site = site;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}



	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFilelen() {
		return filelen;
	}

	public void setFilelen(long filelen) {
		this.filelen = filelen;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAlbumid() {
		return albumid;
	}

	public void setAlbumid(String albumid) {
		this.albumid = albumid;
	}
	@Override
	public boolean equals(Object o){
		// Calls Object's equals, so two instances are equal only when they are the same object.
		return super.equals(o);
	}
}
