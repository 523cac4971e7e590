/*
 * Serializable holder for the configuration response, which LoaderModel fills with Gson from the
 * data object when asked for SettingBean.
 */
package com.quasarix.mm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SettingBean implements Serializable {

	private static final long serialVersionUID = -7818339292094909184L;
	private long server_time;//服务器时间
	private String ad_name;//广告名
	/**
	 * The three lists start empty, so a bean made with the no-argument constructor returns empty
	 * lists rather than null until a setter replaces them.
	 */
	private List<CustomAd> ads = new ArrayList<CustomAd>();//自定义广告
	private List<Cate> site = new ArrayList<Cate>();//分类目录
	private List<String> tags = new ArrayList<String>();//标签

	public long getServer_time() {
		return server_time;
	}
	public void setServer_time(long server_time) {
		this.server_time = server_time;
	}
	public String getAd_name() {
		return ad_name;
	}
	public void setAd_name(String ad_name) {
		this.ad_name = ad_name;
	}
	public List<CustomAd> getAds() {
		return ads;
	}
	public void setAds(List<CustomAd> ads) {
		this.ads = ads;
	}
	public List<Cate> getSite() {
		return site;
	}
	public void setSite(List<Cate> site) {
		this.site = site;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}

}
