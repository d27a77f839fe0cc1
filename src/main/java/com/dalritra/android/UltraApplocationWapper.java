/*
 * Application base that builds its AndroidUltraApplication through the subclass factory in
 * onCreate, initialises RongIM, and closes that instance in onTerminate under the same lock getApp
 * uses.
 */
package com.dalritra.android;

import android.app.Application;
import android.content.res.Configuration;

import io.rong.imkit.RongIM;

/**
 * 给 {@link Application} 添加全局功能包装类
 * 注意：因为有些类的使用并不是使用继承，所以在使用的时候注意创建对象
 */
public abstract class UltraApplocationWapper extends Application{
	
	AndroidUltraApplication mApp;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned unconditionally, so an instance made by an earlier getApp call is replaced
		// here.
		mApp = this.createAndroidUltraApplication();
		RongIM.init(this);
	}
	
	public abstract AndroidUltraApplication createAndroidUltraApplication();
	
	public synchronized AndroidUltraApplication getApp(){
		if(mApp == null){
			mApp = this.createAndroidUltraApplication();
		}
		return mApp;
	}

	
	@Override
	public void onTerminate() {
		synchronized(this){
			if(mApp != null){
				mApp.close();
			}
		}
		
		super.onTerminate();
	}
	
	

	//当配置改变的时候调用，子类如果要使用此方法的话必须调用super
	@Override
	public void onConfigurationChanged(Configuration newConfig) {



			super.onConfigurationChanged(newConfig);



	}

}
