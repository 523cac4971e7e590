/*
 * Fetches JSON with an xUtils HTTP GET and reports each outcome to the owning Handler as a
 * Message: what is a LOAD_* code, arg1 echoes the caller's nLoadFlag and obj carries the payload.
 * Every LoadData overload fills in defaults and ends in the six-argument version, which checks
 * connectivity, sends the request, judges the body by err_code and, when a bean class is given,
 * converts the data with Gson. Quiet mode hides progress, error and empty notices but still
 * delivers results parsed into a bean class.
 */
package com.quasarix.mm.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.quasarix.mm.utils.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoaderModel {
	/**
	 * JSON keys read from each response: err_code decides success, data holds the payload or the
	 * error message, and the two page fields drive the no-more-data check.
	 */
	public final static String DATA_FIELD_STATUS = "err_code";
	public final static String DATA_FIELD_DATA = "data";
	public final static String DATA_FIELD_TOTAL_PAGE = "totalPage";
	public final static String DATA_FIELD_CURRENT_PAGE = "currentPage";
	
	public final static int DATA_STATUS_SUCCESS = 0;
	public final static int DATA_STATUS_FAILURE = -1;
	
	/**
	 * Message what codes sent to mHandler; receivers switch on these and read the request's
	 * nLoadFlag from arg1.
	 */
	public static final int LOAD_DATA_LOADING = 100;//加载中
	public static final int LOAD_DATA_SUCCESS = 101;//加载数据成功
	public static final int LOAD_MORE_SUCCESS = 102;//加载更多数据
	public static final int LOAD_DATA_FAILURE = 103;//加载数据失败
	public static final int LOAD_DATA_EXCEPTION = 104;//加载数据异常捕获
	public static final int LOAD_Wifi_EXCEPTION = 105;//没有网络
	public static final int LOAD_DATA_NOMORE = 106;//没有更多数据
	public static final int LOAD_DATA_EMPTY = 107;//数据为空
	public static final int LOAD_FLAG_NONE = 0;
	private Context mContext;
	private HttpUtils mHttp;
	private String mUrl;
	private Handler mHandler;
	public static final boolean LOAD_DATA_QUIET = false;//判断是否静默加载
	/**
	 * Default for data: null makes onSuccess parse the HTTP response body instead of a
	 * caller-supplied string.
	 */
	public static final String LOAD_DATA_NONE = null;
	
	public LoaderModel(Context context, HttpUtils http, Handler handler, String url) {
		this.mContext = context;
		this.mHttp = http;
		mHandler = handler;
		mUrl = url;
	}

	/**
	 * Leaves mUrl null, and the overloads without a url parameter pass mUrl on as the request URL.
	 */
	public LoaderModel(Context context, HttpUtils http, Handler handler) {
		this.mContext = context;
		this.mHttp = http;
		mHandler = handler;
	}
	
	public HttpHandler LoadData(int nLoadFlag) {
		return LoadData(nLoadFlag, mUrl);
	}
	
	//默认加载FLAG为NONE的加载
	public HttpHandler LoadData() {
		return LoadData(LOAD_FLAG_NONE, mUrl);
	}
	
	public HttpHandler LoadData(String url) {
		return LoadData(LOAD_FLAG_NONE, url);
	}
	
	/**
	 * Only overloads that take a Class enable bean parsing; the others pass null and receive the
	 * data field as a raw string.
	 */
	public HttpHandler LoadData(String url, Class o) {
		return LoadData(LOAD_FLAG_NONE, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE, LOAD_DATA_NONE, o);
	}
	
	public HttpHandler LoadData(String url, String data) {
		return LoadData(LOAD_FLAG_NONE, url, data);
	}
	
	public HttpHandler LoadData(String url, String data, Class o) {
		return LoadData(LOAD_FLAG_NONE, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE, data, o);
	}
	
	public HttpHandler LoadData(int nLoadFlag, String url, String data, Class o) {
		return LoadData(nLoadFlag, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE, data, o);
	}
	
	public HttpHandler LoadData(int nLoadFlag, String url) {
		return LoadData(nLoadFlag, url, LOAD_DATA_NONE);
	}

	public HttpHandler LoadData(int nLoadFlag, String url, String data) {
		return LoadData(nLoadFlag, url, LOAD_DATA_QUIET, LOAD_FLAG_NONE, data, null);
	}

	public HttpHandler LoadData(int nLoadFlag, String url, boolean isQuiet, String data) {
		return LoadData(nLoadFlag, url, isQuiet, LOAD_FLAG_NONE, data, null);
	}

	/**
	 * Returns null without sending anything when no network is found, otherwise the xUtils handle
	 * of the running request; results arrive later on the Handler, not through the return value.
	 */
	public HttpHandler LoadData(final int nLoadFlag, final String url, final boolean isQuiet, final int successFlag, final String data, final Class o) {
		Log.e("fuck", "@url=" + url);
		HttpHandler mLoadHandler = null;
		if (!Helper.isNetworkAvailable(mContext)) {//判断是否有网络
			if (!isQuiet) {
				mHandler.sendMessage(mHandler.obtainMessage(LOAD_Wifi_EXCEPTION, nLoadFlag, 0, null));
			}
			return mLoadHandler;
		}

		mLoadHandler = mHttp.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if (!isQuiet) {
					mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_LOADING, nLoadFlag, 0, null));
				}
			}//加载数据前的工作

			@Override
			public void onLoading(long total, long current, boolean isUploading) {}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// A non-null data string replaces the downloaded body, so the server is still
				// contacted but the supplied JSON is what gets parsed.
				String mData = (data != null) ? data : responseInfo.result;
				// A successFlag of 0 becomes 101 (LOAD_DATA_SUCCESS); any other value, such as 102
				// for LOAD_MORE_SUCCESS, is sent unchanged as the what code.
				int mSuccessFlag = (successFlag == LOAD_FLAG_NONE) ? LOAD_DATA_SUCCESS : successFlag;
				JSONArray jsonArray =null;
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(mData);
					// err_code is read as a string and then parsed, so a missing or non-numeric
					// value throws and ends in LOAD_DATA_EXCEPTION rather than LOAD_DATA_FAILURE.
					int status = Integer.valueOf(jsonObject.getString(LoaderModel.DATA_FIELD_STATUS));
					if (status != LoaderModel.DATA_STATUS_SUCCESS) {
						String errorMsg = jsonObject.getString(LoaderModel.DATA_FIELD_DATA);
						if (!isQuiet) {
							mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_FAILURE, nLoadFlag, 0, errorMsg));
						}
					} else {
						if (isQuiet) {
							Log.e("fuck", "mData=" + mData);
						}
						if(o!=null) {//判断是否有数据解析
							// Cate lists sit under data.site and Album lists directly under data;
							// any other list class leaves jsonArray null, so the loop parses
							// nothing and LOAD_DATA_EMPTY follows.
							if(o==Cate.class){//解析url_cate网页
								JSONObject tJsonObject = jsonObject.getJSONObject(LoaderModel.DATA_FIELD_DATA);
								jsonArray = tJsonObject.getJSONArray("site");
							}
							else if(o==Album.class){//解析推荐图片
								jsonArray = jsonObject.getJSONArray("data");
							}
							else if(o==PhotoBean.class){//解析详情接口
								JSONObject tJsonObject= jsonObject.getJSONObject(LoaderModel.DATA_FIELD_DATA);
								Gson gson = new Gson();
								PhotoBean pb = (PhotoBean)gson.fromJson(tJsonObject.toString(), o);
								mHandler.sendMessage(mHandler.obtainMessage(mSuccessFlag, nLoadFlag, 0, pb));
								return;
							}
							else if (o == SettingBean.class) {//解析配置接口
								JSONObject tJsonObject= jsonObject.getJSONObject(LoaderModel.DATA_FIELD_DATA);
								Gson gson = new Gson();
								SettingBean sb = (SettingBean)gson.fromJson(tJsonObject.toString(), o);
								mHandler.sendMessage(mHandler.obtainMessage(mSuccessFlag, nLoadFlag, 0, sb));
								return;
							}
							ArrayList<Object> beans = new ArrayList<Object>();
							for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
								JSONObject jsonObject1 = jsonArray.getJSONObject(i);
								Gson gson = new Gson();
								Object bean = gson.fromJson(jsonObject1.toString(), o);
								beans.add(bean);						
							}
							// List results are delivered whatever isQuiet is; only the empty
							// notice is suppressed.
							if(beans.size()>=1) {
								mHandler.sendMessage(mHandler.obtainMessage(mSuccessFlag, nLoadFlag, 0, beans));
							}else{
								if (!isQuiet) {
									mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_EMPTY, nLoadFlag, 0, null));
								}
							}
							// Missing page fields default to 0 and disable the check; with
							// totalPage 3 and currentPage 3, LOAD_DATA_NOMORE follows the success
							// message, so one request can yield two messages.
							int taotalPage = jsonObject.optInt(LoaderModel.DATA_FIELD_TOTAL_PAGE, 0);
							int currentPage = jsonObject.optInt(LoaderModel.DATA_FIELD_CURRENT_PAGE, 0);
							if ((taotalPage != 0) && (currentPage != 0)) {
								if (taotalPage <= currentPage) {
									if (!isQuiet) {
										mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_NOMORE, nLoadFlag, 0, null));
									}
								}
							}
						} else{
							// Without a bean class the data field goes out as a string, and in
							// quiet mode nothing is sent at all.
							if (!isQuiet) {
								mHandler.sendMessage(mHandler.obtainMessage(mSuccessFlag, nLoadFlag, 0, jsonObject.getString("data")));
							}
						}
					}
				} catch (Exception e) {
					// JSON, number and Gson errors all land here, so any malformed response is
					// reported as LOAD_DATA_EXCEPTION.
					Log.e("fuck", "LOAD_DATA_EXCEPTION=" + e.getMessage());
					e.printStackTrace();
					if (!isQuiet) {
						mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_EXCEPTION, nLoadFlag, 0, null));
					}
				}
			}//成功加载数据后的工作

			@Override
			public void onFailure(HttpException e, String msg) {
				Log.e("fuck", "update http onFailure=" + msg);
				Log.e("fuck", "HttpException=" + e.getMessage());
				if (!isQuiet) {
					mHandler.sendMessage(mHandler.obtainMessage(LOAD_DATA_EXCEPTION, nLoadFlag, 0, null));
				}
			}//加载失败后的工作
		});
		return mLoadHandler;
	}

	
}
