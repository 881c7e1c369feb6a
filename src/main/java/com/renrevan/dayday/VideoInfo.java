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
		
		VideoInfo other=(VideoInfo)another;
		Pattern p=Pattern.compile("([\\d]+)");
		int number=-1,otherNumber=-1;
		Matcher match = p.matcher(num);
		if (match.find()) {
			number=Integer.parseInt(match.group(1));
		}
		if(number==-1)
		{
			number=Integer.parseInt(num);
		}
		match = p.matcher(other.num);
		if (match.find()) {
			otherNumber=Integer.parseInt(match.group(1));
		}else
			otherNumber=Integer.parseInt(other.num);
		
		return number-otherNumber;
		}catch (Exception e) {
			
		}
		return 0;
	}
}
