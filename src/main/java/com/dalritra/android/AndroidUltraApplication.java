/*
 * Gives app code three places to run work: the main thread through a main-looper Handler, a
 * background thread started on first use, and a cached thread pool made in the constructor. Each
 * execute overload posts a Runnable to the background thread. That Runnable posts beforeCallback,
 * submits the Callable or Callables to the pool and waits for them, posts each result or error,
 * then posts onAllCallback. All listener calls go through the one main Handler, so they arrive on
 * the main thread in that order.
 */
package com.dalritra.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.dalritra.android.util.RunInOtherThread;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 此类支持若干个提供全局功能的类<br>
 * 1.在主线程中执行、发布任务<br>
 * 2.在新线程中执行、发布任务<br>
 * 3.支持 {@link Callable} 类型的任务，并提供线程池执行这些任务<br>
 */
public abstract class AndroidUltraApplication implements UltraApplication{
	/**
	 * 用来给系统作为默认值返回使用，应该使每次返回使用的都是同一个对象
	 */
	public static final NULL NULL = new NULL();
	
	/**
	 * UiThread 的handler
	 */
	private Handler mUiThreadHandler;
	
	
	private Context mContext;
	
	/**
	 * 0 means not read yet; getVersionCode fills it on first call, so a package whose versionCode
	 * really is 0 is queried again on every call.
	 */
	private int mVersionCode = 0;
	
	
	/**
	 * Background thread whose Handler receives the Runnables of the run, remove and execute
	 * methods; it is only created here and started on demand.
	 */
	private RunInOtherThread runInOtherThread;

	
	/**
	 * constructor
	 */
	public AndroidUltraApplication(Context context) {
		mContext = context;
		runInOtherThread = new RunInOtherThread();
		
		//初始化线程池
		service = Executors.newCachedThreadPool();
	}
	
	
	/**
	 * @return the context
	 */
	public Context getContext() {
		return mContext;
	}
	
	
	/**
	 * 获取版本信息。
	 * @return The version of the package, as specified by the <manifest>
	 * tag's {@link android.R.styleable#AndroidManifest_versionCode
	 * versionCode} attribute.
	 */
	public int getVersionCode() {
		if(mVersionCode == 0){
			try {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
				mVersionCode = pkgInfo.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {
				// The checked exception is rethrown unchecked, so a failed lookup never comes back
				// as a version of 0.
				throw new RuntimeException(ex);
			}
		}
		return mVersionCode;
	}
	
	
	
	
	

	/**
	 * 将 {@link Runnable} 添加到其他线程中执行
	 */
	public void runOnOtherThread(Runnable action) {
		// start() returns only once the thread's handler exists, so the action is always posted.
		if(!runInOtherThread.isRunning()){
			runInOtherThread.start();
		}
		
		// If getHandler() returns null the action is not posted and no error is raised.
		Handler handler = runInOtherThread.getHandler();
		if(handler != null){
			handler.post(action);
		}
	}
	
	/**
	 * @see #runOnOtherThread(Runnable)
	 */
	public void runOnOtherThreadDelay(Runnable action, long time) {
		if(!runInOtherThread.isRunning()){
			runInOtherThread.start();
		}
		
		Handler handler = runInOtherThread.getHandler();
		if(handler != null){
			handler.postDelayed(action, time);
		}
	}
	
	/**
	 * @see #runOnOtherThread(Runnable)
	 */
	public void removeOnOtherThread(Runnable action) {
		// The thread is started even when only removing, so there is a handler to call
		// removeCallbacks on; only pending posts of this same Runnable instance are removed.
		if(!runInOtherThread.isRunning()){
			runInOtherThread.start();
		}
		Handler handler = runInOtherThread.getHandler();
		if(handler != null){
			handler.removeCallbacks(action);
		}
	}
	
	
	////以下代码为异步执行/////////
	
	
	
	/**
	 * 使用线程池进行执行 {@link Callable}。
	 */
	public <T> void execute(final Callable<T> callable, final OnEcecuteCallbackListener listener) {
		final OnEcecuteCallbackListener mListener = listener;
		final Callable<T> mCallable = callable;
		// All of this runs on the background thread, so the pool wait in executeOne never blocks
		// the main thread; only listener calls are posted back to it.
		this.runOnOtherThread(new Runnable() {
			@Override
			public void run() {
				if(mListener != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListener.beforeCallback();
						}
					});
				}
				
				// Blocks this thread until a result, an error or the 20 s timeout; onAllCallback
				// still follows a failure because executeOne catches all three checked exceptions.
				executeOne(mCallable, mListener);
				
				//callback
				if(mListener != null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListener.onAllCallback();
						}
					});
				}
			}
		});
		
	}
	
	
	/**
	 * 使用线程池进行执行
	 * @param list (list that contains {@link Callable})
	 */
	public <T, C extends Callable<T>> void execute(final Collection<C> list, final OnEcecuteCallbackListener listener) {
		final OnEcecuteCallbackListener mListener = listener;
		final Collection<C> mlist = list;
		// An empty collection returns at once with no callbacks at all, not even beforeCallback or
		// onAllCallback.
		if(!mlist.isEmpty()){
			this.runOnOtherThread(new Runnable(){
				@Override
				public void run() {
					if(mListener != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.beforeCallback();
							}
						});
					}
					
					executeMore(mlist, mListener);
					
					//callback
					if(mListener != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onAllCallback();
							}
						});
					}
				}
			});
		}
	}
	
	/**
	 * a medthod of {@link #execute(Callable, OnEcecuteCallbackListener)}
	 */
	private <T> void executeOne( final Callable<T> callable, final OnEcecuteCallbackListener listener){
		//在子线程中调用
		final OnEcecuteCallbackListener mListener = listener;
		try {
			Future<T> result = service.submit(callable);
			// On timeout the error callback fires, but the Callable is not cancelled and keeps
			// running on its pool thread until it ends.
			final T t = result.get(20, TimeUnit.SECONDS);
			if(mListener != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onResultCallback(t);
					}
				});
			}
		} catch (final InterruptedException e) {
			e.printStackTrace();
			if(mListener != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onCallbackError(e);
					}
				});
			}
		} catch (final ExecutionException e) {
			e.printStackTrace();
			if(mListener != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onCallbackError(e);
					}
				});
			}
		} catch (final TimeoutException e) {
			e.printStackTrace();
			if(mListener != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onCallbackError(e);
					}
				});
			}
		}
	}
	
	/**
	 * a medthod of {@link #execute(Collection, OnEcecuteCallbackListener)}
	 */
	private <T, C extends Callable<T>> void executeMore(final Collection<C> list, final OnEcecuteCallbackListener listener){
		//在子线程中调用
		final OnEcecuteCallbackListener mListener = listener;
		if ( !list.isEmpty() ) {
			// ExecutorCompletionService returns futures in finishing order, so results reach
			// onResultCallback in that order and not in list order: with A taking 5 s and B 1 s,
			// B's result comes first.
			CompletionService<T> completion = new ExecutorCompletionService<T>(service);
			int size = list.size();
			Iterator<C> ite = list.iterator();
			while(ite.hasNext()){
				completion.submit(ite.next());
			}
			for( int i = 0; i < size; i++ ) {
				try {
					// Each poll waits up to 20 s for the next finished task. null reports a
					// TimeoutException for that slot, so 3 tasks can wait 60 s in total.
					Future<T> future = completion.poll(20, TimeUnit.SECONDS);
					if(future != null){
						// poll only returns finished futures, so this get does not block; a failed
						// task surfaces here as ExecutionException.
						final T t = future.get();
						if(mListener != null){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mListener.onResultCallback(t);
								}
							});
						}
					} else if(mListener != null){
						final TimeoutException e = new TimeoutException();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onCallbackError(e);
							}
						});
					}
				} catch (final InterruptedException e) {
					e.printStackTrace();
					if(mListener != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onCallbackError(e);
							}
						});
					}
				} catch (final ExecutionException e) {
					e.printStackTrace();
					if(mListener != null){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onCallbackError(e);
							}
						});
					}
				} 
			}
		}

	}
	
	
	////主线程操作/////////
		
	/**
	 * A wrapper of main looper's handler
	 * @return the mUiThreadHandler
	 */
	public synchronized Handler getMainThreadHandler() {
		// synchronized so concurrent first calls create one Handler; naming getMainLooper
		// explicitly lets this be called from any thread.
		if (mUiThreadHandler == null) {
			mUiThreadHandler = new Handler(Looper.getMainLooper());
		}
		return mUiThreadHandler;
	}
    
	/**
	 * A wrapper of {@link Activity#runOnUiThread(Runnable)}
	 * @param action
	 */
	public void runOnUiThread(Runnable action) {
		// Always posts, even from the main thread, so unlike Activity#runOnUiThread the action
		// never runs inline but after the message being handled.
		getMainThreadHandler().post(action);
	}
		
	/**
	 * A wrapper of {@link Handler#postDelayed(Runnable, long)}
	 * @param action
	 * @param time	ms
	 */
	public void runOnUiThreadDelay(Runnable action, long time) {
		getMainThreadHandler().postDelayed(action, time);
	}
	
	public void removeOnUiThread(Runnable action) {
		getMainThreadHandler().removeCallbacks(action);
	}
	
	
	
	


	/**
	 * Does nothing in this class; UltraApplocationWapper calls it from onTerminate, so subclasses
	 * can override it to release resources.
	 */
	@Override
	public void close() {
		
	}
	
	
	/**
	 * 用来返回默认的{@link Callable}回调结果  
	 */
	public static class NULL { }
	
	/**
	 * 用来标识执行的任务的回调监听器
	 */
	public static abstract class OnEcecuteCallbackListener<T> {
		/**
		 * @param result
		 */
		public void onResultCallback(T result){ }
		
		public void onAllCallback(){ }
		
		public void beforeCallback(){ }
		
		/**
		 * Receives InterruptedException, ExecutionException or TimeoutException, the last also
		 * created directly by executeMore when a poll times out.
		 */
		public void onCallbackError(Throwable throwable){ }
	}
	
	/** 线程池 **/
	private ExecutorService service;


}
