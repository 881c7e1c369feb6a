/*
 * Holds one month group of the episode list: its label, the title and vid of each episode, and
 * flags for the loading bar and the month's state.
 */
package com.renrevan.dayday;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Description: 分集列表中一个月份分组的数据
 */

class ElvObject implements Cloneable,Serializable{
	private static final long serialVersionUID = -5441841418837149770L;
	String groupName="";//月份
    boolean showPb=true;//是否显示加载进度条
    boolean isDown=false;//当月是否已综合上得到所有日期
    ArrayList<String> nums=new ArrayList<String>();//每集集标题
    ArrayList<String> vids=new ArrayList<String>();//每集的vid
    ElvObject(String name,ArrayList<String> nums,ArrayList<String> vids,boolean showPb){
        groupName=name;
        this.nums=nums;
        this.vids=vids;
        this.showPb=showPb;
    }
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Both lists are copied, so a clone can add or remove episodes without touching the
		// original.
		ElvObject o=(ElvObject)super.clone();
		o.nums=(ArrayList<String>) nums.clone();
		o.vids=(ArrayList<String>)vids.clone();
		return o;
	}
    
}
