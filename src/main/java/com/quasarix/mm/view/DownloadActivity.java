/*
 * Lists downloaded photos from the local database, lets the user enter an edit mode to check
 * items, and deletes the checked photos' files. The activity, its inner view model and its inner
 * loader model all share mLists, which is also the list the adapter draws. Most screen updates go
 * through mHandler: ON_CREATE_VIEW reloads the list and page, and CHECK_CHANGE recounts checked
 * items. CHECK_CHANGE then updates the check-all label, the count badge and whether delete is
 * enabled. The delete wrap's view tag holds the enabled flag that the delete click reads.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.quasarix.mm.adapter.ListDownloadAdapter;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Handler message that reloads the list and page; it is sent from onCreate and 800 ms after a
     * delete.
     */
    private static final int ON_CREATE_VIEW = 9;
    public static final int REQUEST_ISDATACHANGE = 13;

    public static final boolean CHECK_ALL = true;
    public static final boolean TAG_CAN_CLICK = true;
    public static final int CHECK_CHANGE = 10;

    @ViewInject(R.id.title_title)
    private TextView mTitleTxt;

    @ViewInject(R.id.title_edit)
    private Button mTitleEdit;

    @ViewInject(R.id.listView)
    private XListView mListView;

    /**
     * Shared with the adapter, so the loader must change this same instance (clear and addAll)
     * rather than replace it.
     */
    private List<Photo> mLists = new ArrayList<Photo>();
    private XListView.IXListViewListener mListViewListener;
    private ListDownloadAdapter mAdapter;

    @ViewInject(R.id.title_edit)
    private Button mBtnEdit;
    @ViewInject(R.id.list_bar_edit)
    private RelativeLayout mBarEdit;
    @ViewInject(R.id.list_btn_checkall)
    private Button mBtnCheckall;
    @ViewInject(R.id.list_btn_delete)
    private TextView mBtnDelete;
    @ViewInject(R.id.list_btn_delete_wrap)
    private LinearLayout mBtnDeleteWrap;
    @ViewInject(R.id.list_btn_checkcount)
    private TextView mBtnCheckCount;

    private Context mContext;
    private View mView;
    private DownloadViewModel mViewModel;
    private DownloadLoaderModel mLoaderModel;
    private boolean isEditMode = false;

    @OnClick(R.id.title_left)
    public void onCloseClick(View v) {
        finish();
    }

    @OnClick(R.id.title_edit)
    public void onEditClick(View v) {
        mViewModel.toggleEditMode();
    }

    @OnClick(R.id.list_btn_checkall)
    public void onCheckAllClick(View v) {
        // Passes true while the button shows the check-all text, so checking everything flips the
        // label to uncheck-all on the next CHECK_CHANGE.
        mViewModel.toggleCheckAll(mBtnCheckall.getText().equals(getString(R.string.checkall)));
        mHandler.sendEmptyMessage(CHECK_CHANGE);
    }

    @OnClick(R.id.list_btn_delete_wrap)
    public void onListDeleteClick(View v) {
        // The tag is the boolean stored by toggleBtnDelete, which is true only when at least one
        // item is checked.
        if((Boolean)v.getTag()){
            mLoaderModel.proceedDelete();
            mViewModel.showTipDeleteSuccess();

            // Setting the flag to true first makes toggleEditMode flip it to false, which hides
            // the edit bar and restores the edit label.
            isEditMode=true;
            mAdapter.setEditMode(false);
            mViewModel.toggleEditMode();
            // The delayed reload re-reads the database after the success tip has had time to show.
            mHandler.sendEmptyMessageDelayed(ON_CREATE_VIEW, 800);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch depends on the result code, not the request code; the page is reloaded only
        // when the returned extras flag is true.
        switch (resultCode) {
            case REQUEST_ISDATACHANGE:
                if (data.getExtras().getBoolean(DownloadPageActivity.ISDATACHANGE)) {
                    mViewModel.iniPage();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        ViewUtils.inject(this);

        mContext = this;
        // The first child of the content frame is the inflated layout root, which is handed to the
        // view model.
        mView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        mListViewListener = this;
        mAdapter = new ListDownloadAdapter(this, mLists);
        mAdapter.setOnCheckChange(new ListDownloadAdapter.OnCheckChange() {
            @Override
            public void onCheckChange(View v) {
                mHandler.sendEmptyMessage(CHECK_CHANGE);
            }
        });

        mViewModel = new DownloadViewModel(this, mView);
        mLoaderModel = new DownloadLoaderModel();
        // Posting instead of calling iniPage directly runs the first load after onCreate returns.
        mHandler.sendEmptyMessage(ON_CREATE_VIEW);
    }


    class DownloadViewModel extends ViewModel {

        public DownloadViewModel(Context context, View rootView) {
            super(context, rootView);
        }

        @Override
        public void iniPage() {
            mTitleTxt.setText(R.string.page_download_title);
            TextView txtEmpty=(TextView)mViewModel.mViewEmpty.findViewById(R.id.viewloading_empty_txt);
            txtEmpty.setText(R.string.page_download_empty);
            // Reloads mLists from the database before the empty check, so the check always sees
            // fresh data.
            mLoaderModel.iniList();

            if (mLists.size() == 0) {
                mViewModel.showEmpty();
                // The edit button is hidden on an empty list so edit mode cannot be entered with
                // nothing to check.
                mTitleEdit.setVisibility(View.INVISIBLE);
            }

            mListView.setPullLoadEnable(false);
            mListView.setXListViewListener(mListViewListener);
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Entering edit mode unchecks every item (toggleCheckAll gets false), then CHECK_CHANGE
         * resets the badge and turns delete off; leaving it only hides the bar.
         */
        private void toggleEditMode() {
            isEditMode = !isEditMode;
            mAdapter.setEditMode(isEditMode);
            if (isEditMode) {
                toggleCheckAll(!isEditMode);
                mHandler.sendEmptyMessage(CHECK_CHANGE);
                mBarEdit.setVisibility(View.VISIBLE);
                mBtnEdit.setText(R.string.cancel);
            } else {
                mBarEdit.setVisibility(View.GONE);
                mBtnEdit.setText(R.string.edit);
            }
        }

        private void toggleBtnDelete(boolean canDelete) {
            // The tag stores the flag for onListDeleteClick; the text colour only shows that
            // state.
            mBtnDeleteWrap.setTag(canDelete);
            if (canDelete) {
                mBtnDelete.setTextColor(getResources().getColor(R.color.blue));
            } else {
                mBtnDelete.setTextColor(getResources().getColor(R.color.color_999999));
            }
        }

        /**
         * Only marks the Photo objects and redraws; callers must send CHECK_CHANGE themselves to
         * refresh the counters.
         */
        private void toggleCheckAll(boolean checkall) {
            for (int i = 0; i < mLists.size(); i++) {
                Photo photo = mLists.get(i);
                photo.setChecked(checkall);
            }
            mAdapter.notifyDataSetChanged();
        }

        private void showTipDeleteSuccess() {
            mTipDialog.setAutoHide(true);
            mTipDialog.setPicURL(R.drawable.ic_tip_success);
            mTipDialog.setTxtSource(R.string.delete_success);
            mTipDialog.show();
        }
    }

    class DownloadLoaderModel {

        public DownloadLoaderModel() {

        }

        public void iniList() {
            List<Photo> lists = new ArrayList<Photo>();
            try {
                // Creates the table on first use so the query does not fail on a new database.
                db.createTableIfNotExist(Photo.class);
                lists = db
                        .findAll(Selector.from(Photo.class).where("localUrl","!=","").orderBy("date"));
            } catch (DbException e) {
                e.printStackTrace();
            }

            // If the query threw, lists is still the new empty list, so the page shows as empty.
            mLists.clear();
            mLists.addAll(lists);
        }

        public void proceedDelete() {
            Photo oPhoto;
            List<Photo> tempList = new ArrayList<Photo>();
            for (int i = 0; i < mLists.size(); i++) {
                oPhoto = mLists.get(i);
                if (oPhoto.isChecked() == CHECK_ALL) {
                    //删除本地文件并,刷新系统相册信息
                    try {
                        File file = new File(oPhoto.getLocalUrl());
                        if (file.exists()) {
                            file.delete();
                            //通知系统相册刷新空间
                            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + file.getPath())));
                        }
                    } catch (Exception e) {
                    }

                    // The record is kept in the database with its local path cleared, not removed.
                    oPhoto.setLocalUrl("");
                    tempList.add(oPhoto);
                }
            }
            try {
                db.updateAll(tempList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // The checked items are also removed from the in-memory list, so it matches the
            // database before the delayed reload.
            mLists.removeAll(tempList);
        }
    }

    ;

    @Override
    public void onRefresh() {
        mViewModel.iniPage();
        // Reloads right away and ends the pull-to-refresh animation 300 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.stopRefresh();
            }
        }, 300);
    }

    @Override
    public void onLoadMore() {

    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                //更新页头部及列表
                case ON_CREATE_VIEW:
                    mViewModel.iniPage();
                    break;
                case CHECK_CHANGE:
                    Photo photo;
                    int checkcount = 0;
                    for (int i = 0; i < mLists.size(); i++) {
                        photo = mLists.get(i);
                        if (photo.isChecked() == CHECK_ALL)
                            checkcount++;
                    }
                    // For example, 5 of 5 checked shows uncheck-all; 2 of 5 shows check-all, badge
                    // "2" and enables delete. An empty list gives 0 == 0, so it shows uncheck-all
                    // with delete disabled.
                    if (checkcount == mLists.size()) {
                        mBtnCheckall.setText(R.string.uncheckall);
                    } else {
                        mBtnCheckall.setText(R.string.checkall);
                    }
                    if (checkcount >= 1) {
                        mBtnCheckCount.setText(String.valueOf(checkcount));
                        mBtnCheckCount.setVisibility(View.VISIBLE);
                        mViewModel.toggleBtnDelete(TAG_CAN_CLICK);
                    } else {
                        mBtnCheckCount.setVisibility(View.GONE);
                        mViewModel.toggleBtnDelete(!TAG_CAN_CLICK);
                    }
                    break;
            }
        }

        ;
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
