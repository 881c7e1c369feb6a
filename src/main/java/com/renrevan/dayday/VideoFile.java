/*
 * Pairs a file name with its extension, stored as given.
 */
package com.renrevan.dayday;

public class VideoFile {
	String name;
	String ext;
	VideoFile(String name,String ext)
	{
		this.name=name;
		this.ext=ext;
	}
}
