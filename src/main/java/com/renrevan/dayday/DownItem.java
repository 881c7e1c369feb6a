/*
 * Holds one download's name, size, progress and state; two items are equal when their names are
 * equal.
 */
package com.renrevan.dayday;

class DownItem {
	String name;// 文件名
	long max;// 最大值
	long progress;// 当前进度
	int action;// 下载状态

	DownItem(String name, long max, long progress, int action) {
		this.name = name;
		this.max = max;
		this.progress = progress;
		this.action = action;
	}

	@Override
	public boolean equals(Object obj) {
		return name.equals(((DownItem) obj).name);
	}
}
