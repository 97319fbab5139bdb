package com.draratro.smallapp;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;

public class SmallApplication extends ContextWrapper {

    public SmallApplication() {
		super(null);
		throw new RuntimeException("stub");
	}

	public View findViewById(int id) {
		
		throw new RuntimeException("stub");
	}

	public void finish() {
		throw new RuntimeException("stub");
	}

	public SmallAppWindow getWindow() {
		throw new RuntimeException("stub");
	}
    
    
    
    protected void onCreate() {
    	throw new RuntimeException("stub");
	}
    
    protected void onStart() {
    	throw new RuntimeException("stub");
	}
    
    protected void onStop() {
    	throw new RuntimeException("stub");
	}
    
    protected void onDestroy() {
    	throw new RuntimeException("stub");
	}
    
    protected boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        throw new RuntimeException("stub");
    }
    
    public void setContentView(View view) {
    	throw new RuntimeException("stub");
	}
	
    public void setContentView(int layoutResID) {
    	throw new RuntimeException("stub");
	}
    
	public void setMinimizedView(View view) {
		throw new RuntimeException("stub");
	}
	
	public void setMinimizedView(int layoutResID) {
		throw new RuntimeException("stub");
	}
    
    public void setTitle(CharSequence title) {
    	throw new RuntimeException("stub");
	}
    
    public void setTitle(int titleId) {
    	throw new RuntimeException("stub");
	}
}
