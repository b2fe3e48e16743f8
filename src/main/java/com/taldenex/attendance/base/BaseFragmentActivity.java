/*
 * Abstract base for FragmentActivity screens: it sets the layout and then runs the three subclass
 * initialisation hooks in onCreate. Long and short toast helpers take either text or a string
 * resource id.
 */
package com.taldenex.attendance.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

/**
 * Order differs from BaseActivity: initPresenter runs before initView, then initListener.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    public final String TAG = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any hook runs, so even initPresenter can look up views.
        setContentView(initLayoutId());
        initPresenter();
        initView();
        initListener();

    }

    public abstract int initLayoutId();

    protected abstract void initView();

    protected abstract void initPresenter();

    protected abstract void initListener();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showLongToast(String text){
        // Toasts use the activity as their context.
        Toast.makeText(BaseFragmentActivity.this,text,Toast.LENGTH_LONG).show();
    }

    public void showLongToast(int resId){
        Toast.makeText(BaseFragmentActivity.this,resId,Toast.LENGTH_LONG).show();
    }

    public void showShortToast(String text){
        Toast.makeText(BaseFragmentActivity.this,text,Toast.LENGTH_SHORT).show();
    }

    public void showShortToast(int resId){
        Toast.makeText(BaseFragmentActivity.this,resId,Toast.LENGTH_SHORT).show();
    }

}
