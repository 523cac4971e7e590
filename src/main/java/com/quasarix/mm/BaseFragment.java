/*
 * Gives subclasses HTTP and database helpers in onCreate, taken from the host activity's
 * application, which must be a BaseApplication or the cast fails.
 */
package com.quasarix.mm;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;

public class BaseFragment extends Fragment {
    protected HttpUtils http;
    protected DbUtils db;
    protected BaseApplication mApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (BaseApplication) getActivity().getApplication();
        if (http == null) {
            http = mApp.getHttp();
            // Sets the cache expiry on that HTTP helper to 3000 milliseconds.
            http.configCurrentHttpCacheExpiry(3000);
        }
        if (db == null) {
            db = DbUtils.create(getActivity());
        }
    }
}
