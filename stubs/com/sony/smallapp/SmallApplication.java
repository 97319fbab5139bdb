// Stands in for SmallApplication of Sony's Small Apps SDK: the Small App's base, driven by its host.
// A host attaches a Context with attach, then calls onCreate, onStart, onStop and onDestroy.
package com.sony.smallapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;

public class SmallApplication extends ContextWrapper {

	private final SmallAppWindow mWindow = new SmallAppWindow();
	private View mContentView;
	private View mMinimizedView;
	private CharSequence mTitle;

    public SmallApplication() {
		super(null);
	}

	public void attach(Context base) {
		attachBaseContext(base);
	}

	public View findViewById(int id) {
		return mContentView.findViewById(id);
	}

	// Ends the Small App as its host would on closing its window.
	public void finish() {
		onStop();
		onDestroy();
	}

	public SmallAppWindow getWindow() {
		return mWindow;
	}
    
    
    
    public void onCreate() {
	}
    
    public void onStart() {
	}
    
    public void onStop() {
	}
    
    public void onDestroy() {
	}
    
    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return false;
    }
    
    public void setContentView(View view) {
    	mContentView = view;
	}
	
    public void setContentView(int layoutResID) {
    	setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}
    
	public void setMinimizedView(View view) {
		mMinimizedView = view;
	}
	
	public void setMinimizedView(int layoutResID) {
		setMinimizedView(LayoutInflater.from(this).inflate(layoutResID, null));
	}
    
    public void setTitle(CharSequence title) {
    	mTitle = title;
	}
    
    public void setTitle(int titleId) {
    	setTitle(getText(titleId));
	}
}
