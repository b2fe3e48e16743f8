/*
 * Shows a web page in a WebView under a title bar. Callers start it through
 * jumpToCommonWebActivity, which passes the address and title as intent extras. initPresenter
 * reads those extras, configures the WebView, shows a loading dialog and loads the page. The
 * nested client closes that dialog when the page finishes or when a resource or HTTP error
 * arrives.
 */
package com.taldenex.attendance.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taldenex.attendance.R;
import com.taldenex.attendance.base.BaseActivity;

public class WebActivity extends BaseActivity {

    View viewBack;
    TextView mTvTitle;
    WebView mWebView;
    TextView mTvEmpty;

    /**
     * Works from any Context; the keys "web_url" and "title" must match the ones read in
     * initPresenter.
     */
    public static void jumpToCommonWebActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }


    @Override
    protected void initView() {
        viewBack = findViewById(R.id.viewBack);
        mTvTitle = findViewById(R.id.txtTitle);
        mWebView = findViewById(R.id.webView);
        mTvEmpty = findViewById(R.id.tv_empty);
        viewBack.setOnClickListener(view -> {
            finish();
        });
    }

    /**
     * Uses mTvTitle and mWebView, so it needs the views that initView binds.
     */
    @Override
    protected void initPresenter() {
        String webUrl = getIntent().getStringExtra("web_url");
        String title = getIntent().getStringExtra("title");
        mTvTitle.setText(title);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setAllowFileAccess(true);                                                //允许访问文件
        mWebView.getSettings().setSupportZoom(true);                                                    //支持网页缩放
        mWebView.getSettings().setJavaScriptEnabled(true);                                              //让WebView能够执行JavaScript脚本
        // Single-column layout with a wide viewport and overview mode fits pages to the screen
        // width.
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(new AppWebViewClients());
        // Shown before loading; each outcome handled by AppWebViewClients closes it.
        showLoadingDialog(null);
        mWebView.loadUrl(webUrl);
    }


    @Override
    public int initLayoutId() {
        return R.layout.activity_web;
    }


    /**
     * closeLoadingDialog may run more than once per load, since the error callbacks can also fire
     * for subresources before onPageFinished.
     */
    public class AppWebViewClients extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            closeLoadingDialog();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            closeLoadingDialog();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            closeLoadingDialog();
        }
    }

}
