package com.adsmogo.model.obj;

/**
 * One network entry of the config; ordered by ascending priority.
 */
public class Ration implements Comparable<Ration> {
	public String nid = "";
	public int type;
	public String name = "";
	public int weight;
	public int priority;
	public boolean testmodel;
	public String key = "";
	public String tag = "";

	@Override
	public int compareTo(Ration another) {
		return priority < another.priority ? -1 : (priority == another.priority ? 0 : 1);
	}
}
