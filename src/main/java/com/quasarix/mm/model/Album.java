/*
 * Plain serializable record for one album, holding its cover image address and size, photo count,
 * view time and a checked flag used while editing a list; it has no behaviour beyond its getters
 * and setters.
 */
package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * 图集
 */
public class Album implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 5062135408771916544L;
	private int id;//图集id
	private int listId;//列表id
	private String url;//封面地址
	private int width;//封面宽
	private int height;//封面高
	private int count;//图片数
	private long date;//浏览时间
	private boolean checked;//编辑时是否选中
	private boolean isCollected;//是否收藏

	public Album() {
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getListId() {
		return listId;
	}
	public void setListId(int listId) {
		this.listId = listId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getCount() {
		return count;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
