package com.pelnenor.ncheckcloud.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * PreferenceActivity is not an AppCompatActivity, so content, menu and lifecycle calls go through
 * one AppCompatDelegate to get a support action bar and toolbar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().G(layoutResID);
    }


    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().I(view, params);
    }

    /**
     * Created on first use because onCreate already needs it before any content is set.
     */
    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }


    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }


    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().o();
    }


    public ActionBar getSupportActionBar() {
        return getDelegate().q();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().s();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The framework applies the new configuration first, then the delegate is told about it.
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep both delegate calls ahead of super.onCreate; the delegate must see creation before
        // the framework does.
        getDelegate().r();
        getDelegate().w(savedInstanceState);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is torn down only after the framework's own destroy has run.
        getDelegate().x();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().y(savedInstanceState);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().z();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().C();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Titles are mirrored into the delegate so the support action bar shows them too.
        getDelegate().setTitle(title);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }
}
