/*
 * Holds compile-time flags, ad type codes, web API endpoints, ad slot identifiers and the key
 * strings used to store settings; every member is a public static final value, and most endpoints
 * are built by appending a path to BASE_URL.
 */
package com.quasarix.mm.model;

/**
 * 各类常量，及配置参数
 */
public class Constants {
	public static final boolean isSHOWAD = false;	//是否显示广点通广告
	public static final boolean isTencentAPK = true;	//是否为广点通APK版本
	/**
	 * These three codes, 0, 1 and 2, are the values that the SETTING_ADTYPE* keys below are
	 * described as holding; the navigation page key also allows -1, meaning show none.
	 */
	public static final int AD_TYPE_GDT = 0;	//广点通广告
	public static final int AD_TYPE_BD = 1;	//百度广告
	public static final int AD_TYPE_WEB = 2;	//自定义网页广告
	public static final int REFRESH_PAGE_AD_TIME = 5;//（5次）刷新一次页面广告
	//用户web接口
	public static final String BASE_URL = "https://api.example/api/";
	/**
	 * Every endpoint except the focus image and ad recommendation pages is BASE_URL plus a path,
	 * so changing BASE_URL moves all of them at once.
	 */
	public static final String URL_CATE = BASE_URL + "v1/server/setting";//网站目录接口对应的url
	public static final String URL_TAG = BASE_URL + "v1/album/tag?";//标签接口对应的url
	public static final String URL_FOCUS = "http://focus.example/";//焦点图图片对应的url
	/**
	 * URL_RECOMMEND and URL_LIST are the identical endpoint ending in a question mark, so any
	 * difference between them comes only from the query string appended after it.
	 */
	public static final String URL_RECOMMEND = BASE_URL + "v1/album/list?";//推荐对应的url
	public static final String URL_LIST = BASE_URL + "v1/album/list?";//分类列表对应的url
	public static final String URL_PAGE = BASE_URL + "v1/album/view?";//图片详情对应的url
	/**
	 * Ends with album_id=, so the album id must be appended as the last part of the URL;
	 * URL_COLLECT is built the same way.
	 */
	public static final String URL_DOWNLOAD = BASE_URL + "v1/album/download-counter?album_id=";//下载计数器接口
	public static final String URL_COLLECT = BASE_URL + "v1/album/collect-counter?album_id=";//收藏计数器接口
	public static final String URL_FEEDBACK = BASE_URL + "v1/feedback/create";//意见反馈接口
	public static final String URL_AD_RECOMMEND = "https://privacy.example/privacy2.html";//广告推荐页面

	public static final String GDT_APPID = "YOUR_GDT_APPID";	//广点通apk的APPID
	public static final String GDT_BAR = "YOUR_GDT_BAR_ID";	//广点通apk的条幅广告
	public static final String GDT_LAUNCH = "YOUR_GDT_LAUNCH_ID";	//广点通apk的启动广告ID
	public static final String GDT_PAGE = "YOUR_GDT_PAGE_ID";	//广点通apk中间广告ID
	public static final String BD_APPID = "YOUR_BD_APPID";	//百度的APPID

	public final static String TAG = "photo_tag";
	public final static String VIEWPAGER = "viewpager";
	public final static String SETTING = "setting";
	public final static String SETTING_LAUNCHTIME = "setting_launchTime";
	public final static String SETTING_CUSTOMAD = "setting_custom_ad";
	public final static String SETTING_PHOTOBAR = "setting_photoBar";
	public final static String SETTING_ADFLAG = "setting_adFlag";	//是否显示自定义广告
	public final static String SETTING_ADTYPEBAR = "setting_adTypeBar";	//显示哪个条幅广告，AD_TYPE_GDT or AD_TYPE_BD
	public final static String SETTING_LAUNCHADTIME = "setting_launchADTime";	//显示启动广告的秒数
	public final static String SETTING_ADTYPELAUNCH = "setting_adTypeLaunch";	//显示哪个启动广告，AD_TYPE_GDT or AD_TYPE_BD
	public final static String SETTING_ADTYPEPAGE = "setting_adTypePage";	//显示哪个中间页面广告，AD_TYPE_GDT or AD_TYPE_BD
	public final static String SETTING_BARAD = "setting_barAd";	//是否显示底部广告条幅
	public final static String SETTING_INDEXAD = "setting_indexAd";	//判断是否显示导航页面的广点通广告
	public final static String SETTING_INDEXBARAD = "setting_indexBarAd";	//底部广点通广告
	public final static String SETTING_INDEXADTYPE = "setting_indexAdType";	//导航页面广告类型，可显示广点通AD_TYPE_GDT 百度AD_TYPE_BD    自定义的AD_TYPE_WEB 都不显示-1
	/**
	 * SETTING_INDEXADTIME is commented as a day count and SETTING_INDEXADSHOWLASTTIME as the last
	 * date shown, so together they set how far apart navigation page ads appear.
	 */
	public final static String SETTING_INDEXADTIME = "setting_indexAdTime";	//距离下一次显示导航页面广告的天数
	public final static String SETTING_INDEXADSHOWLASTTIME = "setting_indexAdShowLastTime";	//上一次显示导航页面广告的日期
	public final static String SETTING_WIFI_DOWNLOAD = "setting_wifi_down";	//WIFI下载，0无需，1需要
	public final static String SETTING_BARREFRESH = "setting_barRefresh";	//底部条幅广告刷新时间，单位秒
}
