/*
 * Album details, made of photos, thumbnail addresses and tags; each list starts empty and the
 * getters return the live list, so callers fill it in place.
 */
package com.quasarix.mm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 图集详情
 */
public class PhotoBean {

	private List<Photo> images = new ArrayList<Photo>();//图片
	private List<String> thumbs = new ArrayList<String>();//缩略图
	private List<String> tags = new ArrayList<String>();//标签

	public List<Photo> getImages() {
		return images;
	}
	public List<String> getThumbs() {
		return thumbs;
	}
	public List<String> getTags() {
		return tags;
	}

}
