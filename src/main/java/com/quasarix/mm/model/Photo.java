/*
 * Serializable record for one picture, holding its remote url, its local path once downloaded, its
 * size, a collected flag and an editing checked flag; albumId links it to its album.
 */
package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * 图片
 */
public class Photo implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances written earlier.
	 */
	private static final long serialVersionUID = -3127412562958350336L;
	private int id;//图片id
	private int albumId;//所属图集id
	private String url;//图片地址
	/**
	 * Stays null until setLocalUrl is called, because no constructor fills it.
	 */
	private String localUrl;//下载后的本地路径
	private boolean isCollected;//是否收藏
	private int width;//图片宽
	private int height;//图片高
	private long date;//时间
	private boolean checked;//编辑时是否选中

	public Photo() {
	}

	public int getId() {
		return id;
	}
	public int getAlbumId() {
		return albumId;
	}
	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getLocalUrl() {
		return localUrl;
	}
	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	public boolean isCollected() {
		return isCollected;
	}
	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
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
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
