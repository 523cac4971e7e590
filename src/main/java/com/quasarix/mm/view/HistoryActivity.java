/*
 * Shows the saved Album records from the local database, newest date first, and lets the user
 * check and delete them in an edit mode. onCreate builds the adapter over the shared mLists
 * together with a view model and a loader model, then posts ON_CREATE_VIEW so iniPage runs on
 * mHandler. iniPage has the loader refill mLists from the database and binds the list. Check
 * changes from the adapter or the check-all button post CHECK_CHANGE, which recounts checked
 * albums and updates the check-all label, the count badge and the delete button's clickable tag.
 * Deleting removes the checked albums from the database and from mLists, leaves edit mode, and
 * reloads the page 800 ms later.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.adapter.ListHistoryAdapter;
import com.quasarix.mm.model.Album;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑历史记录
 */
public class HistoryActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Passed to toggleCheckAll; !CHECK_ALL clears every album's check.
     */
    public static final boolean CHECK_ALL=true;
    /**
     * Stored as the tag of the delete wrapper by toggleBtnDelete and read back as a Boolean in
     * onListDeleteClick.
     */
    public static final boolean TAG_CAN_CLICK = true;
    /**
     * 编辑模式上面的选择按钮发生变化
     */
    public static final int CHECK_CHANGE = 10;
    /**
     * Compared against the result code, not the request code, in onActivityResult.
     */
    public static final int REQUEST_ISDATACHANGE = 13;

    /**
     * Makes the handler run iniPage; sent once from onCreate and again after a delete.
     */
    private static final int ON_CREATE_VIEW = 9;
    private Context mContext;
    private View mView;
    /**
     * Shared backing list: the adapter displays it, the loader refills and prunes it, and the
     * CHECK_CHANGE pass counts its checked items.
     */
    private ArrayList<Album> mLists = new ArrayList<Album>();
    private XListView.IXListViewListener mListViewListener;
    private ListHistoryAdapter mAdapter;
    private HistoryViewModel mViewModel;
    private HistoryLoaderModel mLoaderModel;

    /**
     * 视图 标题
     */
    @ViewInject(R.id.title_title)
    private TextView mTitleTxt;

    /**
     * button For edit operation
     */
    @ViewInject(R.id.title_edit)
    private Button mBtnEdit, mTitleEdit;

    /**
     * List
     */
    @ViewInject(R.id.listView)
    private XListView mListView;

    /**
     * 编辑模式的Bar
     */
    @ViewInject(R.id.list_bar_edit)
    private RelativeLayout mBarEdit;
    @ViewInject(R.id.list_btn_checkall)
    private Button mBtnCheckall;
    @ViewInject(R.id.list_btn_checkcount)
    private TextView mBtnCheckCount;
    @ViewInject(R.id.list_btn_delete)
    private TextView mBtnDelete;
    @ViewInject(R.id.list_btn_delete_wrap)
    private LinearLayout mBtnDeleteWrap;


    /**
     * Flipped by toggleEditMode; since it starts false, the first toggle enters edit mode.
     */
    private boolean isEditMode=false;

    @OnClick(R.id.title_close)
    public void onCloseClick(View v) {
        this.finish();
    }

    @OnClick(R.id.title_edit)
    public void onEditClick(View v) {
        mViewModel.toggleEditMode();
    }

    @OnClick(R.id.list_btn_checkall)
    public void onCheckAllClick(View v){

        // The button's current label picks the direction: if it reads the check-all string, every
        // album is checked, otherwise every album is unchecked; CHECK_CHANGE then resyncs the
        // label and the badge.
        mViewModel.toggleCheckAll(mBtnCheckall.getText().equals(getString(R.string.checkall)));
        mHandler.sendEmptyMessage(CHECK_CHANGE);
    }

    @OnClick(R.id.list_btn_delete_wrap)
    public void onListDeleteClick(View v){
        // The tag is written by toggleBtnDelete on each CHECK_CHANGE pass, so a delete only
        // proceeds when the last count found at least one checked album.
        boolean canClick = (Boolean)v.getTag();
        if(canClick){
        mLoaderModel.proceedDelete();

        mViewModel.showTipDeleteSuccess();

        // Forcing isEditMode to true makes the following toggle flip it to false, which hides the
        // edit bar and restores the edit label.
        isEditMode=true;
        mAdapter.setEditMode(false);
        mViewModel.toggleEditMode();


            // After 800 ms, iniPage reloads the list from the database and rebinds it.
            mHandler.sendEmptyMessageDelayed(ON_CREATE_VIEW,800);
        }
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ON_CREATE_VIEW:
                    mViewModel.iniPage();
                    break;
                case CHECK_CHANGE:
                    // Example: with 3 albums and 2 checked, the label shows check-all, the badge
                    // shows 2 and delete is enabled; with 0 albums, 0 equals the size, so the
                    // label becomes uncheck-all, the badge hides and delete is disabled.
                    int checkcount =0;
                    for(int i=0;i<mLists.size();i++){
                        Album album=mLists.get(i);
                        if(album.isChecked()==true){
                            checkcount+=1;
                        }
                    }

                    if(checkcount==mLists.size()){
                        mBtnCheckall.setText(R.string.uncheckall);
                    }else{
                        mBtnCheckall.setText(R.string.checkall);
                    }
                    if(checkcount>=1){
                        mBtnCheckCount.setText(String.valueOf(checkcount));
                        mBtnCheckCount.setVisibility(View.VISIBLE);

                        mViewModel.toggleBtnDelete(TAG_CAN_CLICK);
                    }else{
                        mBtnCheckCount.setVisibility(View.GONE);

                        mViewModel.toggleBtnDelete(!TAG_CAN_CLICK);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 处理activity的回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case REQUEST_ISDATACHANGE:
                Bundle options = data.getExtras();
                // The flag is read from the returned extras under the key defined by
                // CollectPageActivity.
                boolean isDataChange = options.getBoolean(CollectPageActivity.ISDATACHANGE);
                if (isDataChange) {
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Must follow setContentView so the annotated views and click handlers bind to the
        // inflated layout.
        ViewUtils.inject(this);
        mContext = this;
        // The first child of the content frame is the inflated layout root, which is handed to
        // HistoryViewModel.
        mView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        mListViewListener = this;
        mAdapter =new ListHistoryAdapter(this,mLists);
        // Each checkbox change in a row triggers the same recount as the check-all button.
        mAdapter.setOnCheckChange(new ListHistoryAdapter.OnCheckChange() {
            @Override
            public void onCheckChange(View v) {
                mHandler.sendEmptyMessage(CHECK_CHANGE);
            }
        });
        mViewModel = new HistoryViewModel(mContext, mView);
        mLoaderModel=new HistoryLoaderModel();

        // Posted only after every model exists, because iniPage uses mLoaderModel, mAdapter and
        // mViewModel.
        mHandler.sendEmptyMessage(ON_CREATE_VIEW);
    }

    class HistoryViewModel extends ViewModel {

        public HistoryViewModel(Context context, View rootView) {
            super(context, rootView);
        }

        /** 做UI页面的初始化操作 */
        @Override
        public void iniPage() {
            mTitleTxt.setText(R.string.page_history_title);
            TextView desc=((TextView)mViewModel.mViewEmpty.findViewById(R.id.viewloading_empty_txt));
            desc.setText(R.string.page_history_empty);
            // Replaces the contents of mLists before the empty check below reads its size.
            mLoaderModel.iniList();

            if (mLists.size() == 0) {
                mViewModel.showEmpty();
                // 列表为空的时候 把编辑按钮 hide掉
                mTitleEdit.setVisibility(View.INVISIBLE);
            }
            // Only pull-to-refresh stays active, and it routes to onRefresh and then iniPage.
            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(mListViewListener);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();


        }
        private void toggleEditMode() {
            isEditMode=!isEditMode;
            mAdapter.setEditMode(isEditMode);

            if(isEditMode){

                // Entering edit mode starts with nothing checked, and the CHECK_CHANGE that
                // follows hides the badge and disables delete.
                toggleCheckAll(!CHECK_ALL);
                mHandler.sendEmptyMessage(CHECK_CHANGE);
                mBarEdit.setVisibility(View.VISIBLE);
                mBtnEdit.setText(R.string.cancel);
            }
            else{
                mBarEdit.setVisibility(View.GONE);
                mBtnEdit.setText(R.string.edit);

            }
        }

        private void toggleBtnDelete(boolean canDelete) {
            // The color only reflects the state; the click guard relies on the tag alone.
            mBtnDeleteWrap.setTag(canDelete);
            if(canDelete)
                mBtnDelete.setTextColor(getResources().getColor(R.color.blue));
            else
                mBtnDelete.setTextColor(getResources().getColor(R.color.color_999999));
        }

        private void toggleCheckAll(boolean checkall){
            for(int i=0;i<mLists.size();i++){
                Album album=mLists.get(i);
                album.setChecked(checkall);
            }
            // Redraws the rows so their checkboxes match the new flags.
            mAdapter.notifyDataSetChanged();
        }

        private void showTipDeleteSuccess(){
            // The success tip is set to hide by itself.
            mTipDialog.setAutoHide(true);
            mTipDialog.setPicURL(R.drawable.ic_tip_success);
            mTipDialog.setTxtSource(R.string.delete_success);
            mTipDialog.show();
        }
    }

    /**
    loadermodel
     */
    class HistoryLoaderModel {
        /**
         * The table is created first so that a first run queries an existing table; on a
         * DbException the empty list is kept, so mLists ends up empty and the page shows its empty
         * view.
         */
        public void iniList() {
            List<Album> lists = new ArrayList<Album>();
            try {
                db.createTableIfNotExist(Album.class);
                lists = db.findAll(Selector.from(Album.class).where("url", "!=", "").orderBy("date", true));
            } catch (DbException e) {
                e.printStackTrace();
            }

            mLists.clear();
            mLists.addAll(lists);
        }

        /**
         * Collects the checked albums, deletes them from the database, then removes them from
         * mLists; the list removal runs even if the database call threw.
         */
        public void proceedDelete(){
            List<Album> tempList=new ArrayList<Album>();

            for(Album album : mLists) {
                if(album.isChecked()){
                    tempList.add(album);
                }
            }
            try {
                db.deleteAll(tempList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            mLists.removeAll(tempList);
        }
    }

    /**
     * 主要用于 处理 对外开放的滚动事件监听
     */
    @Override
    public void onRefresh() {
        // Reloads from the database, then ends the pull-refresh animation after 300 ms.
        mViewModel.iniPage();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mListView.stopRefresh();
            }
        }, 300);
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * [Life Cycle]
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }
}
