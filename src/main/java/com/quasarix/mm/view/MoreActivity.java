/*
 * Lets the user reorder the locally cached categories in a draggable grid, shows the tags in a
 * second, non-editable grid, and opens the collection, download, history and settings screens. A
 * long press enters edit mode. A drag that moves an item marks the categories as changed and
 * leaves edit mode. Leaving edit mode then writes each item's grid index back to the database 300
 * ms later. Closing by button or Back returns the changed flag to the caller with result code
 * IndexActivity.REQUEST_ISCATECHANGE.
 */
package com.quasarix.mm.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.adapter.MoreCateAdapter;
import com.quasarix.mm.model.Cate;
import com.tellalia.mt.R;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * 其他活动
 *
 */
public class MoreActivity extends BaseActivity {
	/**
	 * Extra key under which the change flag is returned to the caller.
	 */
	public static final String ISCATECHANGE = "isCateChange";
	private Context mContext;
	@ViewInject(R.id.index_btn_more)
	private View mBtnClose;
	@ViewInject(R.id.index_btn_more_img)
	private ImageView mBtnCloseImg;
	@ViewInject(R.id.more_cate)
	private DynamicGridView mGridView;
	@ViewInject(R.id.more_tag)
	private DynamicGridView tagGridView;
	
	private List<Cate> mList = new ArrayList<Cate>();

	private MoreCateAdapter mMoreCateAdapter;
	/**
	 * Set once any drag moves an item and never reset, so it reports whether the order changed at
	 * any time during this visit.
	 */
	private boolean isCateChange = false;

	@OnClick(R.id.index_btn_more)
	public void onCloseClick(View v){
		Intent i = new Intent();
		i.putExtra(ISCATECHANGE, isCateChange);
		// The result code is IndexActivity.REQUEST_ISCATECHANGE, so the caller must compare
		// against that value.
		setResult(IndexActivity.REQUEST_ISCATECHANGE, i);
		finish();
	}

	@OnClick(R.id.more_collect)
	public void onCollectClick(View v){
		Intent i = new Intent(mContext, CollectActivity.class);
		mContext.startActivity(i);
	}

	@OnClick(R.id.more_download)
	public void onDownloadClick(View v){
		Intent i = new Intent(mContext, DownloadActivity.class);
		mContext.startActivity(i);	
	}

	@OnClick(R.id.more_history)
	public void onHistoryClick(View v){
		Intent i = new Intent(mContext, HistoryActivity.class);
		mContext.startActivity(i);
	}

	@OnClick(R.id.more_setting)
	public void onSettingClick(View v){
		Intent i = new Intent(mContext, SettingActivity.class);
		mContext.startActivity(i);
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		ViewUtils.inject(this);
		mBtnCloseImg.setImageResource(R.drawable.ic_more_rotate);
		mContext = this;
		getList();
		mMoreCateAdapter = new MoreCateAdapter(this, mList, 4);
		float scale = getResources().getDisplayMetrics().density;
		// Row height is 60 dp converted to pixels with rounding; at density 2.0 that is 120 px,
		// and 9 categories need ceil(9/4) = 3 rows, so the grid is 360 px tall.
		int height = (int)(60*scale + 0.5f);
		mGridView.getLayoutParams().height = (int)Math.ceil((double)mList.size() / 4d) * height;
		// The tag grid is sized the same way, so both grids show every row at full height inside
		// the page.
		tagGridView.getLayoutParams().height = (int)Math.ceil((double)mApp.tags.size() / 4d) * height;
		mGridView.setAdapter(mMoreCateAdapter);
		mGridView.setOnEditModeChangeListener(new DynamicGridView.OnEditModeChangeListener() {
			@Override
			public void onEditModeChanged(boolean inEditMode) {
				if (!inEditMode) {
					// The order is read from the adapter, not from mList, and each item gets its
					// 0-based index as position and current set to false. One exception stops the
					// remaining saves silently.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								for (int i = 0; i < mList.size(); i++) {
									Cate cate = (Cate) mMoreCateAdapter.getItem(i);
									cate.setPosition(i);
									cate.setCurrent(false);
									saveCate(cate);
								}
							} catch (Exception e) {
							}
						}
					}, 300);
				}
			}
		});
		mGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				if (oldPosition != newPosition) {
					// Only a real move counts as a change.
					isCateChange = true;
				}
				if(mGridView.isEditMode()){
					// Edit mode ends after a single position change, which triggers the save in
					// the edit-mode listener.
					mGridView.stopEditMode();
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				mGridView.startEditMode(position);
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
			}
		});
		tagGridView.setAdapter(new MoreCateAdapter(this, mApp.tags, 4, true));
		// Tags cannot be dragged, because edit mode is disabled on this grid.
		tagGridView.setEditModeEnabled(false);
	}
	
	
	/**
	 * If the query throws, mList keeps its empty initial list and the category grid is sized to
	 * zero rows.
	 */
	private void getList(){
		try {
			db.createTableIfNotExist(Cate.class);
			mList = db.findAll(Selector.from(Cate.class).orderBy("position"));
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}
	
	private void saveCate(Cate cate){
		try {
			db.createTableIfNotExist(Cate.class);
			// saveOrUpdate updates the row with the same id, or inserts one if none exists.
			db.saveOrUpdate(cate);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// The first Back only leaves edit mode, which also saves the order; the next Back closes
		// the screen with the result.
		if(mGridView.isEditMode()){
			mGridView.stopEditMode();
		}else{
			Intent i = new Intent();
			i.putExtra(ISCATECHANGE, isCateChange);
			setResult(IndexActivity.REQUEST_ISCATECHANGE, i);
			finish();
			super.onBackPressed();
		}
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
