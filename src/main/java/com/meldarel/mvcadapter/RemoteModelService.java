/*
 * Bound service that hands clients a binder for the remote model. Callback registration goes to
 * RemoteModelHelper, and null callbacks are ignored rather than reaching the helper's
 * NullPointerException. notifyMessage calls the local view synchronously and sends its result back
 * wrapped in ComplexData. onCreate gives ComplexData this service's class loader before any binder
 * call can arrive.
 */
package com.meldarel.mvcadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * RemoteModelAdapter提供的Service<br>
 * 使用时需要把该服务在{@code AndroidManifest.xml}中声明
 * <pre>
 * &lt;service android:name="com.meldarel.mvcadapter.RemoteModelService" /&gt;
 * </pre>
 * {@link #onCreate}中通过{@link ComplexData#setClassLoader}设置ComplexData的ClassLoader
 */
public class RemoteModelService extends Service {

	/**
	 * 专门用于通信的{@code ACTION_NAME}
	 */
	public static final String ACTION_NOTIFY_MESSAGE = "__NOTIFY_MESSAGE__";

	/**
	 * 该接口用于控制远程的通讯
	 */
	public interface IRemoteInterface {

		@MVCAction(RemoteModelService.ACTION_NOTIFY_MESSAGE)
		void notifyMessage(String actionName, ComplexData complexData);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ComplexData.setClassLoader(getClassLoader());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
	}

	private final IRemoteModelService.Stub mBinder = new IRemoteModelService.Stub() {

		@Override
		public void registerCallback(IRemoteModelCallback cb, String tag) throws RemoteException {
			if (cb != null) {
				RemoteModelHelper.registerCallback(cb, tag);
			}
		}

		@Override
		public void unregisterCallback(IRemoteModelCallback cb) throws RemoteException {
			if (cb != null) {
				RemoteModelHelper.unregisterCallback(cb);
			}
		}

		@Override
		public ComplexData notifyMessage(String actionName, ComplexData complexData) throws RemoteException {
			// The result is always wrapped, so a null result from the view, or a missing MVC,
			// still returns a ComplexData to the caller.
			Object o = RemoteModelHelper.notifyMessageSync(actionName, complexData);
			return new ComplexData(o);
		}
	};
}
