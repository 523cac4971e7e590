// Stand-in for the DynamicGrid library (org.askerov.dynamicgrid), written for this app:
// only the members the app uses; no drag animation, the picked-up item jumps to the cell under the finger.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 可长按进入编辑模式、拖动排序的网格
 */
public class DynamicGridView extends GridView {
    private boolean mEditModeEnabled = true;
    private boolean mEditMode = false;
    private int mDragPosition = INVALID_POSITION;

    private OnEditModeChangeListener mEditModeChangeListener;
    private OnDragListener mDragListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEditModeEnabled(boolean enabled) {
        mEditModeEnabled = enabled;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener l) {
        mEditModeChangeListener = l;
    }

    public void setOnDragListener(OnDragListener l) {
        mDragListener = l;
    }

    /** 进入编辑模式并拿起 position 处的项 */
    public void startEditMode(int position) {
        if (!mEditModeEnabled) {
            return;
        }
        mEditMode = true;
        mDragPosition = position;
        disallowParentIntercept(true);
        if (mEditModeChangeListener != null) {
            mEditModeChangeListener.onEditModeChanged(true);
        }
        if (mDragListener != null && mEditMode) {
            mDragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        mEditMode = false;
        mDragPosition = INVALID_POSITION;
        disallowParentIntercept(false);
        if (mEditModeChangeListener != null) {
            mEditModeChangeListener.onEditModeChanged(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mEditMode) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 编辑模式下按住某项即可再次拖动
                mDragPosition = position;
                disallowParentIntercept(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION && position != INVALID_POSITION && position != mDragPosition) {
                    moveItem(mDragPosition, position);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                disallowParentIntercept(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void moveItem(int from, int to) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof BaseDynamicGridAdapter)) {
            return;
        }
        ((BaseDynamicGridAdapter) adapter).reorderItems(from, to);
        mDragPosition = to;
        if (mDragListener != null) {
            mDragListener.onDragPositionsChanged(from, to);
        }
        // 回调里可能已退出编辑模式
        if (!mEditMode) {
            mDragPosition = INVALID_POSITION;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }
}
