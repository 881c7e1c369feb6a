/*
 * Holds one year and its month strings, which start out empty.
 */
package com.renrevan.sohu;

import java.util.ArrayList;

public class Date {
	public String year;
	public  ArrayList<String> months;
	Date(String year){
		this.year=year;
		months = new ArrayList<String>();
	}
}
