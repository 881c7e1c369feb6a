/*
 * Pairs an episode label num with a vid and orders instances by the number found in num.
 */
package com.renrevan.dayday;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoInfo implements Comparable{
	public String num;
	public String vid;
	public VideoInfo(String num,String vid)
	{
		this.num=num;
		this.vid=vid;
	}
	public VideoInfo()
	{
		
	}
	@Override
	public int compareTo(Object another) {
		// Uses the first digit run of each num; e.g. "3-12" against "5" gives 3 - 5 = -2. Any
		// exception, such as a null or digitless num, returns 0.
		try
		{
		
		VideoInfo vi=(VideoInfo)another;
		Pattern p=Pattern.compile("([\\d]+)");
		int n1=-1,n2=-1;
		Matcher match = p.matcher(num);
		if (match.find()) {
			n1=Integer.parseInt(match.group(1));
		}
		if(n1==-1)
		{
			n1=Integer.parseInt(num);
		}
		match = p.matcher(vi.num);
		if (match.find()) {
			n2=Integer.parseInt(match.group(1));
		}else
			n2=Integer.parseInt(vi.num);
		
		return n1-n2;
		}catch (Exception e) {
			
		}
		return 0;
	}
}
