/*
 * Holds one search result; Search copies each field into a row map.
 */
package com.renrevan.dayday;

class Video {
	String title;
	String director;
	String actor;
	String area;
	String year;
	String intro;
	String videoid;
	String picurl;
	String vid;
	int site;
	int type;
}
