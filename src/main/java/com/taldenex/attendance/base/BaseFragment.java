/*
 * Abstract base for framework (android.app) fragments. onCreateView inflates initLayoutId without
 * a parent, stores the application context and host activity, and sets a translucent status bar on
 * the host window. onViewCreated then calls initView and initPresenter. The toast helpers all use
 * the stored application context.
 */
package com.taldenex.attendance.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.taldenex.attendance.app.MyApplication;

public abstract class BaseFragment extends Fragment {

    protected abstract int initLayoutId();

    protected abstract void initView();

    protected abstract void initPresenter();

    public Activity mAttachActivity;
    public Context mContext;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout parameters are not resolved
        // against a container.
        View view = inflater.inflate(initLayoutId(), null);
        mContext = MyApplication.getContext();
        mAttachActivity = getActivity();
        //初始化状态栏
        mAttachActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView returns, so mContext and mAttachActivity are set when subclasses
        // initialise.
        initView();
        initPresenter();
    }


    public void showLongToast(String text){
        Toast.makeText(mContext,text,Toast.LENGTH_LONG).show();
    }

    public void showLongToast(int resId){
        Toast.makeText(mContext,resId,Toast.LENGTH_LONG).show();
    }

    public void showShortToast(String text){
        Toast.makeText(mContext,text,Toast.LENGTH_SHORT).show();
    }

    public void showShortToast(int resId){
        Toast.makeText(mContext,resId,Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
