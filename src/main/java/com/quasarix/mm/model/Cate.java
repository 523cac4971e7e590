/*
 * Serializable category entry with a string id, display name, sort position and a flag for the
 * selected category; only position and the flag can be set.
 */
package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * 分类目录
 */
public class Cate implements Serializable {

	private static final long serialVersionUID = 8372906517432581120L;
	private String id;//分类id
	private String name;//分类名
	private int position;//排序位置
	private boolean current;//是否当前选中

	public Cate() {
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public boolean isCurrent() {
		return current;
	}
	public void setCurrent(boolean current) {
		this.current = current;
	}

}
