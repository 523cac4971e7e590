/*
 * ListView with a pull-down header that starts a refresh, and a footer that loads more when tapped
 * or when the list is dragged up past its end. onTouchEvent grows the header's content height
 * while the list is at its top and adds up upward pull at the bottom; on release it calls
 * startRefresh or startLoadMore, which report to IXListViewListener. The owner must call
 * stopRefresh, stopLoadMore or showNoMore when the work ends, since the busy flags are cleared
 * only there and in setPullLoadEnable.
 */
package com.quasarix.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalia.mt.R;

/**
 * 下拉刷新、上拉（或点击脚）加载更多的列表
 */
public class XListView extends ListView {
    /**
     * Finger travel is divided by this, so a 90 px drag opens the header by 50 px.
     */
    private static final float OFFSET_RADIO = 1.8f; // 下拉阻尼
    private static final int HEADER_HEIGHT_DP = 60; // 超过此高度松手即刷新
    private static final int PULL_LOAD_DP = 50; // 列表底部上拉超过此距离即加载

    private IXListViewListener mListViewListener;

    private View mHeaderContent;
    private TextView mHeaderText;
    private View mFooterView;
    private TextView mFooterText;

    /**
     * Pixel forms of the dp constants, set once in initView.
     */
    private int mHeaderThreshold;
    private int mPullLoadDistance;
    /**
     * -1 means no gesture is being tracked; set back on up or cancel.
     */
    private float mLastY = -1;
    /**
     * Upward finger travel in px while the last item is visible, counted for the current gesture
     * only.
     */
    private float mPullUpY = 0;

    private boolean mRefreshing = false;
    /**
     * Loading more stays off until setPullLoadEnable(true); while off, startLoadMore ignores both
     * taps and pulls.
     */
    private boolean mEnablePullLoad = false;
    private boolean mLoading = false;
    /**
     * Set by showNoMore, and cleared by setPullLoadEnable or by a new refresh.
     */
    private boolean mNoMore = false;

    public XListView(Context context) {
        super(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: at density 2.0 this is 120.5, giving 120
        // px; at 1.5 it is 90.5, giving 90 px.
        mHeaderThreshold = (int) (HEADER_HEIGHT_DP * density + 0.5f);
        mPullLoadDistance = (int) (PULL_LOAD_DP * density + 0.5f);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The header becomes adapter position 0, which is why getFirstVisiblePosition() == 0 means
        // the list is at its top.
        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderText = (TextView) header.findViewById(R.id.xlistview_header_text);
        addHeaderView(header);

        mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterText = (TextView) mFooterView.findViewById(R.id.xlistview_footer_text);
        // A tap goes through the same guards as a pull, so it does nothing while a load is running
        // or there is no more data.
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Header and footer are added in the constructor, before any setAdapter call, which older
        // ListView versions require.
        addFooterView(mFooterView);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    /** 开启或关闭加载更多，关闭时隐藏脚 */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Any running load and any earlier no-more state are dropped, so the footer starts fresh.
        mLoading = false;
        mNoMore = false;
        if (enable) {
            mFooterText.setText("查看更多");
            mFooterText.setVisibility(View.VISIBLE);
        } else {
            // Only the text is hidden; the footer view stays in the list, and startLoadMore
            // ignores its taps.
            mFooterText.setVisibility(View.GONE);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        // mRefreshing is cleared first so that setHeaderHeight updates the hint again; the header
        // closes at once, without animation.
        setHeaderHeight(0);
        mHeaderText.setText("下拉刷新");
    }

    /** 加载结束；若已没有更多数据，脚仍提示“没有更多了” */
    public void stopLoadMore() {
        mLoading = false;
        if (!mNoMore) {
            mFooterText.setText("查看更多");
        }
    }

    public void showNoMore() {
        mLoading = false;
        mNoMore = true;
        mFooterText.setText("没有更多了");
    }

    private int getHeaderHeight() {
        // Reads the height held in the layout params rather than the measured height.
        return mHeaderContent.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // An upward drag shrinks the header but never takes it below 0.
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        lp.height = height;
        mHeaderContent.setLayoutParams(lp);
        // While a refresh runs, its text is kept; otherwise the hint flips past the threshold,
        // e.g. with a 120 px threshold a height of 121 shows the release hint.
        if (!mRefreshing) {
            mHeaderText.setText(height > mHeaderThreshold ? "松开刷新" : "下拉刷新");
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        mHeaderText.setText("正在刷新...");
        // 刷新从第一页重新加载，重新允许加载更多
        if (mNoMore && mEnablePullLoad) {
            mNoMore = false;
            mFooterText.setText("查看更多");
        }
        // With no listener, the header stays open at the threshold until stopRefresh is called.
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mLoading || mNoMore) {
            return;
        }
        mLoading = true;
        mFooterText.setText("正在加载...");
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            // 按下事件可能被子项消费，从第一个移动事件开始计算
            mLastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUpY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down, measured on raw screen coordinates.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Once the header is open, upward moves also land here and shrink it before the
                // list is allowed to scroll.
                if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    // 列表在顶部：头部随手指拉伸
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
                    // Keeps the list pinned to its top so the pull opens the header instead of
                    // scrolling.
                    setSelection(0);
                } else if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    // Subtracting the negative delta adds up the upward travel: two moves of -30
                    // px give 60, which passes a 50 px distance at density 1.
                    mPullUpY -= deltaY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 只有抬起才触发刷新或加载，取消时头部直接收回
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                mLastY = -1;
                if (getHeaderHeight() > 0) {
                    if (up && !mRefreshing && getHeaderHeight() > mHeaderThreshold) {
                        startRefresh();
                    }
                    // Snaps to the threshold height while a refresh runs, else to 0; pulling again
                    // during a refresh just returns the header to the threshold without a new
                    // refresh.
                    setHeaderHeight(mRefreshing ? mHeaderThreshold : 0);
                }
                if (up && mPullUpY > mPullLoadDistance) {
                    startLoadMore();
                }
                mPullUpY = 0;
                break;
            default:
                break;
        }
        // Every event is still passed to ListView, so normal scrolling and item clicks keep
        // working.
        return super.onTouchEvent(ev);
    }

    /**
     * Both callbacks are called synchronously from touch handling or from the footer click.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
