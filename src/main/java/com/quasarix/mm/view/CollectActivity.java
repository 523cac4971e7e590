/*
 * Shows the user's collected photos in a pull-to-refresh list, with an edit mode for checking
 * items and un-collecting them. CollectLoaderModel reads Photo rows flagged isCollected from db
 * into the shared mLists, and the adapter displays that list. CollectViewModel drives the title,
 * the empty view, the edit bar and the check state. UI updates go through mHandler: ON_CREATE_VIEW
 * reloads the page, and CHECK_CHANGE recounts the checked photos to update the check-all label,
 * the count badge and the delete button. onCreate builds the adapter and both models before it
 * posts ON_CREATE_VIEW, because the handler calls into them.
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
import com.quasarix.mm.adapter.ListCollectAdapter;
import com.quasarix.mm.model.Photo;
import com.quasarix.mm.model.ViewModel;
import com.quasarix.mm.widget.XListView;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends BaseActivity implements XListView.IXListViewListener{
	
	/**
	 * Reloads the page through iniPage; onCreate posts it, and so does a successful delete after
	 * 800 ms.
	 */
	private static final int ON_CREATE_VIEW = 9;
	public static final int CHECK_CHANGE = 10;
	
	public static final boolean CHECK_ALL = true;
	public static final boolean TAG_CAN_CLICK = true;
	
	/**
	 * Shared with the adapter; iniList clears and refills it in place, so the adapter keeps the
	 * same reference.
	 */
	private List<Photo> mLists = new ArrayList<Photo>();
	private ListCollectAdapter mAdapter;
	private boolean isEditMode = false;
	
	private View mView;
	@ViewInject(R.id.title_title)
	private TextView mTitleTxt;
	@ViewInject(R.id.title_edit)
	private Button mTitleEdit;
	@ViewInject(R.id.listView)
	private XListView mListView;
	@ViewInject(R.id.list_bar_edit)
	private RelativeLayout mBarEdit;
	@ViewInject(R.id.list_btn_checkcount)
	private TextView mBtnCheckCount;

	/**
	 * Injects the same title_edit view as mTitleEdit.
	 */
	@ViewInject(R.id.title_edit)
	private Button mBtnEdit;
	@ViewInject(R.id.list_btn_checkall)
	private Button mBtnCheckall;
	@ViewInject(R.id.list_btn_delete)
	private TextView mBtnDelete;
	@ViewInject(R.id.list_btn_delete_wrap)
	private LinearLayout mBtnDeleteWrap;
	
	/*protocols*/
	public static final int REQUEST_ISDATACHANGE = 13;

	@OnClick(R.id.btn_close)
	public void onCloseClick(View v) {
		this.finish();
	}

	@OnClick(R.id.title_edit)
	public void onEditClick(View v) {
		mViewModel.toggleEditMode();
	}

	@OnClick(R.id.list_btn_checkall)
	public void onCheckAllClick(View v) {
		// Checks every photo when the button reads the checkall string and unchecks them
		// otherwise; CHECK_CHANGE then relabels it, e.g. three of three checked turns the label to
		// uncheckall.
		mViewModel.toggleCheckAll(mBtnCheckall.getText().equals(getString(R.string.checkall)));
		mHandler.sendEmptyMessage(CHECK_CHANGE);
	}
	
	@OnClick(R.id.list_btn_delete_wrap)
	public void onListDeleteClick(View v){
		// The tag is the Boolean that toggleBtnDelete sets, true only while at least one photo is
		// checked; if the database update fails, the list and edit mode stay as they were.
		if ((Boolean) v.getTag()) {
			if (!mLoaderModel.proceedDelete()) {
				return;
			}
			
			//delete success
			mViewModel.showTipDeleteSuccess();
			
			//refresh
			isEditMode = true;
			// isEditMode was forced to true just above, so toggleEditMode flips it to false, hides
			// the edit bar and restores the edit label before the delayed reload.
			mAdapter.setEditMode(false);
			mViewModel.toggleEditMode();
			mHandler.sendEmptyMessageDelayed(ON_CREATE_VIEW, 800);
		}
		
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ON_CREATE_VIEW:
				mViewModel.iniPage();

				break;

			case CHECK_CHANGE:
				// With an empty list the count equals the size at 0, so the button reads
				// uncheckall and deleting is disabled.
				int checkcount = 0;
				for (int i = 0; i < mLists.size(); i++) {
					Photo photo = mLists.get(i);
					if (photo.isChecked()) {
						checkcount++;
					}
				}
				// checkall button text check
				if (checkcount == mLists.size()) {
					mBtnCheckall.setText(R.string.uncheckall);
				} else {
					mBtnCheckall.setText(R.string.checkall);
				}

				// delete button text checkcount & tag check
				if (checkcount >= 1) {
					// One or more checked shows the count and enables deleting; zero hides the
					// badge and disables deleting through the tag.
					mBtnCheckCount.setText(String.valueOf(checkcount));
					mBtnCheckCount.setVisibility(View.VISIBLE);
					mViewModel.toggleBtnDelete(true);
				} else {
					mBtnCheckCount.setVisibility(View.GONE);
					mViewModel.toggleBtnDelete(false);
				}
				break;
			}

		}
	};
	
	class CollectLoaderModel {
		/**
		 * Replaces mLists with the collected photos ordered by date; if table creation or the
		 * query throws, lists stays empty and mLists ends up cleared.
		 */
		public void iniList() {
			// lists
			List<Photo> lists = new ArrayList<Photo>();
			try {
				db.createTableIfNotExist(Photo.class);
				lists = db.findAll(Selector.from(Photo.class).where("isCollected", "=", true).orderBy("date"));
			} catch (DbException e) {
				e.printStackTrace();
			}
			mLists.clear();
			mLists.addAll(lists);
		}

		public boolean proceedDelete() {
			// Un-collects the checked photos instead of deleting their rows: isCollected is set
			// false and the rows are updated, so the next iniList query skips them. They leave
			// mLists only after the update succeeds.
			List<Photo> tempList = new ArrayList<Photo>();
			for (Photo oPhoto : mLists) {
				if (oPhoto.isChecked()) {
					oPhoto.setCollected(false);
					tempList.add(oPhoto);
				}
			}
			try {
				db.updateAll(tempList);
			} catch (DbException e) {
				e.printStackTrace();
				return false;
			}
			mLists.removeAll(tempList);
			return true;
		}
	}
	
	private CollectLoaderModel mLoaderModel;
	class CollectViewModel extends ViewModel{

		public CollectViewModel(Context context, View rootView) {
			super(context, rootView);
		}

		/**
		 * Reloads and rebinds the listener and adapter on every call; when no photos remain, it
		 * shows the empty view and hides the edit button.
		 */
		@Override
		public void iniPage() {
			// title
			mTitleTxt.setText(R.string.page_collect_title);
			TextView txtEmpty = (TextView)mViewModel.mViewEmpty.findViewById(R.id.viewloading_empty_txt);
			txtEmpty.setText(R.string.page_collect_empty);
			// list
			mLoaderModel.iniList();
			if (mLists.size() == 0) {
				mViewModel.showEmpty();
				mTitleEdit.setVisibility(View.INVISIBLE);
			}
			mListView.setPullLoadEnable(false);
			mListView.setXListViewListener(mListViewListener);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Entering edit mode unchecks every photo and posts CHECK_CHANGE, so the badge, the label
		 * and the delete tag start from zero checked.
		 */
		private void toggleEditMode() {
			isEditMode = !isEditMode;
			mAdapter.setEditMode(isEditMode);

			if (isEditMode) {
				// first time initiate & cancel all check
				toggleCheckAll(!CHECK_ALL);// cancel all check

				mHandler.sendEmptyMessage(CHECK_CHANGE);

				mBarEdit.setVisibility(View.VISIBLE);

				mBtnEdit.setText(R.string.cancel);
			} else {
				mBarEdit.setVisibility(View.GONE);

				mBtnEdit.setText(R.string.edit);
			}
		}

		/*
		 * @param boolean {true,false} <br>
		 * set the button delete status
		 */
		private void toggleBtnDelete(boolean canDelete) {
			// set the delete clickable tag
			mBtnDeleteWrap.setTag(canDelete);

			// delete button init when show and dismiss status
			if (canDelete) {
				mBtnDelete.setTextColor(getResources().getColor(R.color.blue));
			} else {
				mBtnDelete.setTextColor(getResources().getColor(R.color.color_999999));
			}
		}
		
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
	
	private CollectViewModel mViewModel;
	
	/**
	 * Reloads when the result code equals REQUEST_ISDATACHANGE and the
	 * CollectPageActivity.ISDATACHANGE extra is true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case REQUEST_ISDATACHANGE:
			if (data.getExtras().getBoolean(CollectPageActivity.ISDATACHANGE)) {
				mViewModel.iniPage();
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_collect);
		ViewUtils.inject(this);
		mView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		
		/*init list view*/
		mListViewListener = this;
		// The adapter shares mLists and reports each checkbox toggle as CHECK_CHANGE;
		// mListViewListener is set above so iniPage can pass it on.
		mAdapter = new ListCollectAdapter(this, mLists);
		mAdapter.setOnCheckChange(new ListCollectAdapter.OnCheckChange() {
			@Override
			public void onCheckChange(View v) {
				mHandler.sendEmptyMessage(CHECK_CHANGE);
			}
		});
		
		mViewModel = new CollectViewModel(this,mView);
		mLoaderModel = new CollectLoaderModel();
		
		// Queued rather than called, so iniPage runs after onCreate returns and both models exist.
		mHandler.sendEmptyMessage(ON_CREATE_VIEW);
	}
	
	private XListView.IXListViewListener mListViewListener;

	/**
	 * Reloads synchronously, then stops the refresh indicator 300 ms later.
	 */
	@Override
	public void onRefresh() {
		mViewModel.iniPage();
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
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
