/*
 * Runs the home page: a horizontal RecyclerView tab strip of Cate categories above a ViewPager
 * holding one CateFragment per category. Control passes through mHandler. onCreate posts
 * ON_CREATE_VIEW, and iniPage loads categories from the database ordered by position. If there are
 * none, it requests the remote settings, and a LOAD_DATA_SUCCESS message stores the ad type, ads,
 * tags and categories before posting ON_NAV_CREATE. ON_NAV_CREATE rebuilds the fragments from
 * mNavList and attaches the pager. A page swipe posts ON_CURRENT_CHANGE, which moves the highlight
 * and scrolls the strip, and a tab tap selects the matching pager page. The state held in common
 * is mNavList, mFragmentList and mCurrent, and a second back press within 5 seconds exits.
 */
package com.quasarix.mm.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.adapter.FragmentAdapter;
import com.quasarix.mm.adapter.IndexNavAdapter;
import com.quasarix.mm.model.Cate;
import com.quasarix.mm.model.Constants;
import com.quasarix.mm.model.LoaderModel;
import com.quasarix.mm.model.SettingBean;
import com.quasarix.mm.utils.Helper;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * UI Controller of page index
 *
 */
public class IndexActivity extends BaseActivity {

    //operation code
    public static final int REQUEST_ISCATECHANGE = 15;
    /**
     * Carries the newly selected page index as a boxed Integer in msg.obj.
     */
    public static final int ON_CURRENT_CHANGE = 11;
    public static final int ON_CREATE_VIEW = 12;
    /**
     * Rebuilds the fragments from mNavList and reattaches the pager adapter.
     */
    public static final int ON_NAV_CREATE = 13;

    /**
     * Backing list for both the tab adapter and the fragment list; position i in it is pager page
     * i.
     */
    private List<Cate> mNavList = new ArrayList<Cate>();
    /**
     * Index of the highlighted tab; reset to 0 by iniPage.
     */
    private int mCurrent = 0;
    /**
     * Time of the last back press in milliseconds, 0 until the first one.
     */
    private long mLogoutTime = 0;

    //Model
    private IndexLoaderModel mLoaderModel;
    private ViewModel mViewModel;
    private FragmentAdapter mFragmentAdapter;
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();


    @ViewInject(R.id.index_nav_wrap)
    private RecyclerView mRecyclerView;

    //Adapter
    private IndexNavAdapter mIndexNavAdapter;

    //viewpager
    @ViewInject(R.id.index_viewpager)
    private ViewPager mViewPager;
    private SharedPreferences mSharedPreferences;
    private LinearLayoutManager mLayoutManager;
    /**
     * the context of activity
     */
    private Activity mContext;
    private int indexBar;

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LoaderModel.LOAD_DATA_SUCCESS:
                    // LoaderModel delivers the parsed SettingBean in msg.obj.
                    SettingBean bean= (SettingBean) msg.obj;
                    Log.e("fuck IndexActivity", "bean.getAd_name().trim()="+bean.getAd_name().trim());
                    // The trimmed ad name selects AD_TYPE_BD when it equals the literal compared
                    // here and AD_TYPE_GDT otherwise, and the choice is persisted to preferences.
                    int adTypeBar = bean.getAd_name().trim().equals("baidu")?Constants.AD_TYPE_BD:Constants.AD_TYPE_GDT;
                    mSharedPreferences.edit().putInt(Constants.SETTING_ADTYPEBAR, adTypeBar).commit();
                    List<Cate> templist = bean.getSite();
                    mApp.setCustomAdMap(mSharedPreferences,bean.getAds());
                    // Tags are replaced, not merged.
                    mApp.tags.clear();
                    mApp.tags.addAll(bean.getTags());
                    // An empty category list from the server leaves the current mNavList and the
                    // database unchanged.
                    if(templist.size()>0){
                        mLoaderModel.savaData(templist);
                    }
                    // Marks the tab at mCurrent as current again in the possibly replaced list.
                    if(mNavList.size()>0){
                        mNavList.get(mCurrent).setCurrent(true);
                    }
                    mIndexNavAdapter.notifyDataSetChanged();
                    // Posts ON_NAV_CREATE so the pages are rebuilt for the new category list.
                    mHandler.sendEmptyMessage (ON_NAV_CREATE);
                    break;

                case LoaderModel.LOAD_DATA_EXCEPTION:
                    Log.e("fuck", "=========LoaderModel.LOAD_DATA_FAILURE========" + mCurrent);
                    break;
                case ON_CURRENT_CHANGE:
                    // Updates the tab highlight and strip scroll for the page index sent by
                    // onPageSelected.
                    mViewModel.changeTab((Integer)msg.obj);
                    mFragmentAdapter.notifyDataSetChanged();
                    break;
                case ON_CREATE_VIEW:
                    mViewModel.iniPage();
                    break;
                case ON_NAV_CREATE:
                    // Fragments are rebuilt before the adapter is set, so the pager sees the
                    // current list.
                    mLoaderModel.addFragment();
                    try{
                        mViewPager.setAdapter(mFragmentAdapter);
                        mFragmentAdapter.notifyDataSetChanged();
                        Log.e("fuck", "**********ON_NAV_CREATE***********");
                    }catch (Exception e){

                    }

                    mIndexNavAdapter.notifyDataSetChanged();
                    // Restores the pager selection to mCurrent after the adapter is reattached.
                    mViewPager.setCurrentItem(mCurrent);
                default:
                    break;
            }
        }

        ;
    };


    /**
     * Button More Event
     * @param v
     */
    @OnClick(R.id.index_more)
    public void onMoreClick(View v) {
        Intent i = new Intent(mContext, MoreActivity.class);
        // MoreActivity's result comes back through onActivityResult.
        mContext.startActivityForResult(i, REQUEST_ISCATECHANGE);
    }

    @OnClick(R.id.title_close)
    public void onFinish(View v){
        this.finish();
    }

    /**
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        ViewUtils.inject(this);
        // The same preferences receive the ad type written by the LOAD_DATA_SUCCESS handler.
        mSharedPreferences = getSharedPreferences(Constants.SETTING,Context.MODE_PRIVATE);
        indexBar = mSharedPreferences.getInt(Constants.SETTING_INDEXBARAD,1);
        mContext = this;
        // The loader is given mHandler, so its responses arrive as LOAD_DATA_* messages.
        mLoaderModel = new IndexLoaderModel(mContext, http, mHandler);
        mViewModel = new ViewModel(mContext);
        // Wraps mFragmentList, the same list that addFragment clears and refills.
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragmentList);

        mHandler.sendEmptyMessage(ON_CREATE_VIEW);
    }

    /**
     *Callback of startActivityForResult
     * <br>
     * @param requestCode
     *             request code <br>
     * @param resultCode
     *             result code:(REQUEST_ISCATECHANGE) <br>
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of REQUEST_ISCATECHANGE whose extras flag a category change makes iniPage
        // rebuild the page from the database.
        switch (resultCode) {
            case REQUEST_ISCATECHANGE:
                Bundle options = data.getExtras();
                boolean isCateChange = options.getBoolean(MoreActivity.ISCATECHANGE);
                if (isCateChange) {
                    mViewModel.iniPage();
                }
                break;
        }
    }

    /**
     * Life Cycle
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=1000 stores the time and shows the toast; a press at 4000
        // (difference 3000 ≤ 5000) finishes; a press at 7000 instead (difference 6000) stores the
        // new time and shows the toast again.
        if (mLogoutTime != 0 && new Date().getTime() - mLogoutTime <= 5000) {
            this.finish();
        } else {
            mLogoutTime = new Date().getTime();
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * LoaderModel of page index
     */
    private class IndexLoaderModel extends LoaderModel {
        public IndexLoaderModel(Context context, HttpUtils http, Handler handler) {
            super(context, http, handler);
        }
        /**
         * Replaces mNavList when the list is non-empty, then persists mNavList so the next iniPage
         * finds it in the database.
         */
        public void savaData(List<Cate> list){
            addToList(list);
            try {
                db.saveOrUpdateAll(mNavList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        /**
         * load the cate list from database
         */
        public List<Cate> getDataFromDB() {
            // Stays empty if the query throws, which makes iniPage fall back to the remote
            // request.
            List<Cate> list = new ArrayList<Cate>();
            try {
                db.createTableIfNotExist(Cate.class);
                //Sort by position ASC
                list = db.findAll(Selector.from(Cate.class).orderBy("position"));
            } catch (DbException e) {
                e.printStackTrace();
            }
            return list;
        }

        public void addToList(List<Cate> list) {
            // An empty list leaves mNavList untouched instead of clearing it.
            if(list.size() > 0){
                mNavList.clear();
                mNavList.addAll(list);
            }
        }

        public void addFragment() {
            //avoid repeat generate fragment
            mFragmentList.clear();
            // Creates one CateFragment per category, built from its id and kept in the same order
            // as mNavList.
            for(Cate oCate : mNavList){
                CateFragment cateIndexFragment = CateFragment.newInstance(oCate.getId());
                mFragmentList.add(cateIndexFragment);
            }
        }
    }

    /**
     * Class For View View Model and UI View Control
     * @描述 : 初始化布局视图
     */
    private class ViewModel {
        private Context mContext;

        public ViewModel(Context context) {
            this.mContext = context;
        }

        /**
         * 初始化页面的相关操作
         */

        public void iniPage() {
            /*
            Init Bar AD
             */
            this.iniBarAd();

            //Network of 3G Tips
            if (Helper.is3G(mContext)) {
                try {
                    Toast.makeText(mContext, "你正在使用移动网络", Toast.LENGTH_SHORT).show();
                }catch (Exception e){

                }
            }
            /**
             * from Database
             * */
            mLoaderModel.addToList(mLoaderModel.getDataFromDB());
            // Every initialization starts on the first tab.
            mCurrent = 0;
            if(mNavList.size() > 0){
                mNavList.get(mCurrent).setCurrent(true);
            }else {
                Log.e("fuck", "reuest Constants.URL_CATE");
                // Runs only when the database had no categories; the result comes back to mHandler
                // as LOAD_DATA_SUCCESS.
                mLoaderModel.LoadData("https://config.example/api/v1/server/setting", SettingBean.class);
            }

            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            //设置布局管理器
            mRecyclerView.setLayoutManager(mLayoutManager);
            //设置Adapter
            mIndexNavAdapter = new IndexNavAdapter(mContext, mNavList);
            mIndexNavAdapter.setOnItemClickLitener(new IndexNavAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Moving the pager fires onPageSelected, which posts ON_CURRENT_CHANGE, so the
                    // highlight follows the tap.
                    mViewPager.setCurrentItem(position);
                }
            });

            mRecyclerView.setAdapter(mIndexNavAdapter);
            // Keeps up to 3 pages on each side of the current one alive.
            mViewPager.setOffscreenPageLimit(3);
            // Removes earlier listeners so that repeated iniPage calls do not stack duplicate
            // ON_CURRENT_CHANGE posts.
            mViewPager.clearOnPageChangeListeners();
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {


                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int pos) {
                    Message message = new Message();
                    message.obj = pos;
                    message.what = ON_CURRENT_CHANGE;
                    mHandler.sendMessage(message);
                }
            });
            // Posted even when the database was empty; a later LOAD_DATA_SUCCESS posts it again
            // with the fetched categories.
            mHandler.sendEmptyMessage(ON_NAV_CREATE);
        }

        public void iniBarAd() {
        }

        private void showBarAd() {
        }

        public void changeTab(int target)  {
            try {
                // RecyclerView only attaches visible items, so the target's child index is target
                // minus the first visible position; for example, first visible 2 and target 5
                // gives child 3.
                int firstPostion = mLayoutManager.findFirstVisibleItemPosition();
                mNavList.get(mCurrent).setCurrent(false);
                LinearLayout mCurrentView = (LinearLayout)mRecyclerView.getChildAt(target - firstPostion);
                mCurrent = target;
                mNavList.get(mCurrent).setCurrent(true);
                mIndexNavAdapter.notifyDataSetChanged();
                // A null child means the target tab is not laid out on screen.
                if (mCurrentView == null) {
                    // the tab is off screen: bring it into view
                    mRecyclerView.smoothScrollToPosition(target);
                    return;
                }
                final int[] position = new int[2];
                mCurrentView.getLocationInWindow(position);
                // scroll the selected tab to 50px from the left edge
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls so the tab's left edge sits 50 px from the window edge; both
                        // branches equal position[0] - 50, so x=180 scrolls by 130 and x=20
                        // scrolls by -30.
                        mRecyclerView.smoothScrollBy
                                (
                                        position[0] >= 50 ? position[0] - 50 : -(50 - position[0])
                                        , 0
                                );
                    }
                }, 300);
            }catch (Exception e){

            }

        }
    }
}
