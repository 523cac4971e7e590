/*
 * Sends user feedback: checks that the content field is not empty, then POSTs the content, the
 * contact and an OS release and device model string. A tip dialog shows the loading, success and
 * failure states. After success the screen closes two seconds later. The pending request is kept
 * so onDestroy can cancel it.
 */
package com.quasarix.mm.view;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.quasarix.mm.BaseActivity;
import com.quasarix.mm.widget.dialog.TipDialog;
import com.tellalia.mt.R;

public class FeedbackActivity extends BaseActivity {

    @ViewInject(R.id.title_title)    private TextView mTitleTxt;
    @ViewInject(R.id.title_edit)    private TextView mTextSubmit;
    @ViewInject(R.id.feedback_content)    private EditText mContent;
    @ViewInject(R.id.feedback_contact)    private EditText mContact;

    private TipDialog mTipDialog;
    private HttpHandler mLoadHandler;

    @OnClick(R.id.title_left)    public void onFinish(View v) {
        finish();
    }

    @OnClick(R.id.title_edit)    public void onSubmit(View v) {
        // Only a zero-length input is rejected; whitespace-only content is still sent.
        if(mContent.getText().toString().length()<=0){
            mTipDialog.show(R.drawable.tipdialog_alert,"请填写反馈内容！",true);
        }else {
            RequestParams params = new RequestParams();
            params.addBodyParameter("content",mContent.getText().toString());
            params.addBodyParameter("contact",mContact.getText().toString());
            // Sent as the release and model joined by a semicolon, for example "4.4;Nexus 5".
            params.addBodyParameter("useragent",Build.VERSION.RELEASE + ";" + Build.MODEL);
            // The returned handler is stored so the request can be cancelled if the activity is
            // destroyed first.
            mLoadHandler = http.send(HttpRequest.HttpMethod.POST, "https://feedback.example/api/v1/feedback/create", params, new RequestCallBack<String>() {
                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Any response the HTTP library reports as success counts; the response body
                    // is not read.
                    mTipDialog.show(R.drawable.ic_tip_success,"提交成功！",true);
                    // The delay leaves the success tip on screen for two seconds before the
                    // activity closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    },2000);
                }

                @Override
                public void onStart() {
                    mTipDialog.show(R.drawable.tipdialog_loading,"提交中...",true);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    mTipDialog.show(R.drawable.tipdialog_alert,"提交失败！",true);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ViewUtils.inject(this);

        mTitleTxt.setText(R.string.page_feedback_title);
        mTextSubmit.setText(R.string.submit);
        // Created here because onSubmit and every callback use this dialog.
        mTipDialog=new TipDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadHandler!=null){
            // Cancelling stops callbacks from touching the dialog or calling finish after the
            // activity is gone.
            mLoadHandler.cancel();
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
