/*
 * Serializable HashMap whose equals compares two maps only by the integer parsed from the value
 * each holds under dbid.
 */
package com.renrevan.dayday;

import java.io.Serializable;
import java.util.HashMap;

class MyHashMap<K, V> extends HashMap<K, V> implements Serializable {

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {

		MyHashMap<K, V> other = (MyHashMap<K, V>) obj;
		int i = Integer.parseInt(this.get("dbid").toString());
		int j = Integer.parseInt(other.get("dbid").toString());
		return i == j;
	}

}
