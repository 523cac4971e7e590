/*
 * Serializable holder of one ad id string, readable but not settable.
 */
package com.quasarix.mm.model;

import java.io.Serializable;

/**
 * 自定义广告
 */
public class CustomAd implements Serializable {

	private static final long serialVersionUID = 3619506203364472384L;
	private String ad_id;//广告id

	public String getAd_id() {
		return ad_id;
	}

}
