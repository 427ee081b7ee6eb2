/*
 * Model side of the framework: it registers local and remote model interfaces, sends model
 * notifications and manages bindings to RemoteModelService in other packages. connect posts a
 * BindRunnable on the model handler. The ServiceConnection then registers the bound service as a
 * model interface and hooks up a callback and a death link. When the service is lost, it is
 * unregistered and, if the Connecter allows, the same BindRunnable is posted again after a delay.
 * Connecter holds the per-package settings that survive across reconnects.
 */
package com.meldarel.mvcadapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Model side of the framework. It registers model interfaces with TYPE_MODEL and keeps bindings to
 * RemoteModelService in other packages.
 */
public abstract class IModel extends Subjecter {

	/**
	 * Per-package handle returned by connect and kept across reconnects. handler and bindRunnable
	 * stay null until connect fills them, so before then its setters only store values.
	 */
	public static class Connecter extends Register {

		BindRunnable bindRunnable;
		ConnectRecipient connectRecipient;
		Handler handler;

		/**
		 * Reconnects after the service is lost by default, 3000 ms later. A disconnect call cancels
		 * it.
		 */
		boolean isDeathReconnect = true;
		long reconnectDelay = 3000;
		DeathRecipientExtend recipientExtend;

		@Override
		public Connecter setNotifyChecker(NotifyChecker notifyChecker) {
			// Stores the checker, then reposts the bind at once so it is applied on the next
			// onServiceConnected. Does nothing until connect has set the handler.
			super.setNotifyChecker(notifyChecker);
			startBindService(handler, bindRunnable, 0);
			return this;
		}

		/**
		 * Stores the recipient and posts the bind again with no delay; before connect nothing is
		 * posted.
		 */
		public void setConnectRecipient(ConnectRecipient connectRecipient) {
			this.connectRecipient = connectRecipient;
			startBindService(handler, bindRunnable, 0);
		}

		public void setDeathReconnect(boolean isDeathReconnect) {
			this.isDeathReconnect = isDeathReconnect;
		}

		/**
		 * Milliseconds to wait before a rebind once the service is lost; it applies from the next
		 * loss on.
		 */
		public void setReconnectDelay(long reconnectDelay) {
			this.reconnectDelay = reconnectDelay;
		}

	}

	@Override
	public void release() {

	}

	@Override
	public void init() {

	}

	/**
	 * 数据修改消息通知
	 * 
	 * @param action 动作名
	 * @param args 传递参数，动作必须与参数对应
	 */
	public void notifyMessage(String action, Object... args) {
		// Model notifications are sent with TYPE_MODEL and true. The return value is dropped.
		notifyMessage(action, new ComplexData(args), TYPE_MODEL, true);
	}

	/**
	 * 注册IModelInterface接口到Model内部
	 * 
	 * @param model IModel内部接口
	 */
	public Register registerModel(IModelInterface model) {
		// Local model interfaces register under TYPE_MODEL, and the returned Register can take a
		// NotifyChecker.
		return registerInterface(TYPE_MODEL, model);
	}

	public void unregisterModel(IModelInterface model) {
		unregisterInterface(TYPE_MODEL, model);
	}

	public boolean isModelRegister(IModelInterface model) {
		return isInterfaceRegister(TYPE_MODEL, model);
	}

	/**
	 * 注册IInterface接口到Model内部
	 * 
	 * @param model IInterface接口
	 * @param interfaces IInterface接口转换类
	 */
	public Register registerModel(IInterface model, Class<?>... interfaces) {
		// onServiceConnected uses this overload for a bound service, passing
		// RemoteModelService.IRemoteInterface.class.
		return registerInterface(TYPE_MODEL, model, interfaces);
	}

	public void unregisterModel(IInterface model) {
		unregisterInterface(TYPE_MODEL, model);
	}

	public boolean isModelRegister(IInterface model) {
		return isInterfaceRegister(TYPE_MODEL, model);
	}

	public Unregister unregisterModels() {
		return unregisterInterfaces(TYPE_MODEL);
	}

	/**
	 * 连接远程Model
	 * 
	 * @param packageName 远程站服务包名
	 */
	public Connecter connect(Context context, String packageName, String client) {
		mvcLog.i("connect: " + packageName + ", client: " + client);
		Intent intent = new Intent();
		intent.setPackage(packageName);
		// The component is the RemoteModelService class inside packageName, so the remote package
		// must declare that service.
		intent.setClassName(intent.getPackage(), RemoteModelService.class.getName());
		return connect(context, intent, client);
	}

	/**
	 * 连接远程Model
	 * 
	 * @param intent 远程站意图
	 */
	public Connecter connect(Context context, Intent intent, String client) {
		mvcLog.i("connect: " + intent + ", client: " + client);
		// The package comes from the intent, or else from its component, and it keys the
		// connection list.
		String packageName = intent.getPackage();
		if (packageName == null && intent.getComponent() != null) {
			packageName = intent.getComponent().getPackageName();
		}
		if (packageName == null) {
			throw new NullPointerException("must specify a package name");
		}
		RemoteModelServiceConnection connection = getConnection(packageName);
		Connecter connecter = null;
		// A binding is made only when none exists or the stored one no longer answers. A dead
		// connection is replaced, but its Connecter is reused, so the checker, recipient and
		// reconnect settings carry over.
		if (connection == null || !isConnected(packageName)) {
			if (connection != null) {
				connecter = connection.connecter;
				mConnections.remove(connection);
			} else {
				connecter = new Connecter();
			}
			RemoteModelServiceConnection newConnection = new RemoteModelServiceConnection(packageName, client, this, mRecipientExtend, connecter, mvcLog);
			mConnections.add(newConnection);
			BindRunnable runnable = new BindRunnable(context, intent, newConnection);
			// Handler and runnable are kept on the Connecter so its setters and the reconnect path
			// can post the same bind again.
			connecter.handler = mHandler;
			connecter.bindRunnable = runnable;
			// The bind is posted rather than run here, so bindService runs on mHandler's thread.
			startBindService(mHandler, runnable, 0);
		}
		return connecter;
	}

	/**
	 * Removing any pending copy before posting leaves at most one pending bind, at the latest
	 * delay. A null handler or runnable does nothing.
	 */
	private static void startBindService(Handler handler, BindRunnable bindRunnable, long delay) {
		if (handler != null && bindRunnable != null) {
			handler.removeCallbacks(bindRunnable);
			handler.postDelayed(bindRunnable, delay);
		}
	}

	private class BindRunnable implements Runnable {

		private Context context;
		private Intent intent;
		private RemoteModelServiceConnection connection;

		public BindRunnable(Context context, Intent intent, RemoteModelServiceConnection connection) {
			this.context = context;
			this.intent = intent;
			this.connection = connection;
		}

		@Override
		public void run() {
			// BIND_AUTO_CREATE starts the remote service if it isn't running, and the binding
			// lasts until unbindService.
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * 断开远程Model连接
	 * 
	 * @param packageName 远程Model包名
	 */
	public void disconnect(Context context, String packageName) {
		disconnect(context, packageName, true);
	}

	/**
	 * isUser false marks a disconnect caused by binder death. It skips the log and keeps the
	 * connection listed, so the reconnect lands on it, and with no context it also skips the unbind.
	 */
	private void disconnect(Context context, String packageName, boolean isUser) {
		if (isUser) {
			mvcLog.i("disconnect: " + packageName);
		}
		RemoteModelServiceConnection connection = getConnection(packageName);
		if (connection != null) {
			if (isUser)
				mConnections.remove(connection);
			// Called by hand because Android does not call it for an explicit unbind. It also
			// schedules a rebind when isDeathReconnect is set, which a user's disconnect cancels.
			connection.onServiceDisconnected(connection.name);
			if (isUser)
				mHandler.removeCallbacks(connection.connecter.bindRunnable);
			if (context != null)
				context.unbindService(connection);
		}
	}

	/**
	 * 判断远程Model连接
	 * 
	 * @param packageName 远程Model包名
	 */
	public boolean isConnected(String packageName) {
		// True only when a stored service's binder still answers a ping; onServiceDisconnected
		// clears the stored service.
		RemoteModelServiceConnection connection = getConnection(packageName);
		if (connection != null) {
			IRemoteModelService service = connection.getRemoteService();
			if (service != null && service.asBinder().pingBinder())
				return true;
		}
		return false;
	}

	/**
	 * At most one entry per package, since connect removes a stale entry before adding; a user
	 * disconnect removes the entry.
	 */
	private ArrayList<RemoteModelServiceConnection> mConnections = new ArrayList<RemoteModelServiceConnection>();

	/**
	 * Linear search returning the first entry for the package, or null.
	 */
	private RemoteModelServiceConnection getConnection(String packageName) {
		for (RemoteModelServiceConnection connection : mConnections) {
			if (connection != null && connection.getPackageName().equals(packageName)) {
				return connection;
			}
		}
		return null;
	}

	/**
	 * Connection for one package: it plugs the remote service into the model on connect and undoes
	 * that when the service is lost.
	 */
	private static class RemoteModelServiceConnection implements ServiceConnection {

		private String packageName;
		private String client;
		private IModel model;
		private DeathRecipientExtend recipientExtend;
		private Connecter connecter;
		private MVCLog mvcLog;
		/**
		 * Saved on connect and passed by disconnect to onServiceDisconnected.
		 */
		private ComponentName name;
		private IRemoteModelService remoteService;
		private RemoteModelCallback remoteCallback;

		public RemoteModelServiceConnection(String packageName, String client, IModel model, DeathRecipientExtend recipientExtend, Connecter connecter, MVCLog log) {
			this.packageName = packageName;
			this.client = client;
			this.model = model;
			this.recipientExtend = recipientExtend;
			this.connecter = connecter;
			mvcLog = log;
		}

		public String getPackageName() {
			return packageName;
		}

		public IRemoteModelService getRemoteService() {
			return remoteService;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mvcLog.i("onServiceConnected: " + name);
			this.name = name;
			// AIDL asInterface gives null for a null binder. Then nothing is registered, but the
			// recipient is still told of the connection.
			remoteService = IRemoteModelService.Stub.asInterface(service);
			remoteCallback = new RemoteModelCallback(model);
			if (remoteService != null) {
				Register register = model.registerModel(remoteService, RemoteModelService.IRemoteInterface.class);
				// The Connecter's checker is copied onto each fresh registration, which is why the
				// Connecter setters post the bind again.
				register.setNotifyChecker(connecter != null ? connecter.notifyChecker : null);
				// A RemoteException from registerCallback or linkToDeath is ignored, and the
				// service stays registered as a model interface.
				try {
					remoteService.registerCallback(remoteCallback, client);
					// On death, the link reaches mRecipientExtend, which disconnects while keeping
					// the entry.
					remoteService.asBinder().linkToDeath(new DeathRecipientHandler(name, recipientExtend), 0);
				} catch (RemoteException e) {

				}
			}
			if (connecter != null && connecter.connectRecipient != null) {
				connecter.connectRecipient.connected(name);
			}
		}

		/**
		 * Synchronized and guarded by remoteService, so a second call, from death handling or from
		 * Android, does nothing.
		 */
		@Override
		public synchronized void onServiceDisconnected(ComponentName name) {
			if (remoteService != null) {
				mvcLog.i("onServiceDisconnected: " + name);
				// Unregistered first so Controller stops routing actions to the service.
				model.unregisterModel(remoteService);
				try {
					remoteService.unregisterCallback(remoteCallback);
				} catch (RemoteException e) {

				}
				// Cleared so isConnected reports false until the next onServiceConnected.
				remoteService = null;
				if (connecter != null) {
					if (connecter.connectRecipient != null) {
						connecter.connectRecipient.disconnected(name);
					}
					if (connecter.isDeathReconnect) {
						// Posts the stored BindRunnable again after reconnectDelay.
						startBindService(connecter.handler, connecter.bindRunnable, connecter.reconnectDelay);
					}
				}
			}
		}
	}

	private interface DeathRecipientExtend {

		public void binderDied(ComponentName name);
	}

	/**
	 * Forwards a binder death with the ComponentName captured at connect time, since binderDied
	 * gets no arguments.
	 */
	private static class DeathRecipientHandler implements IBinder.DeathRecipient {

		private ComponentName name;
		private DeathRecipientExtend recipientExtend;

		public DeathRecipientHandler(ComponentName name, DeathRecipientExtend recipientExtend) {
			this.name = name;
			this.recipientExtend = recipientExtend;
		}

		@Override
		public void binderDied() {
			if (recipientExtend != null)
				recipientExtend.binderDied(name);
		}

	}

	/**
	 * On death the connection stays listed and bound, and its disconnect callback schedules any
	 * reconnect.
	 */
	private DeathRecipientExtend mRecipientExtend = new DeathRecipientExtend() {

		@Override
		public void binderDied(ComponentName name) {
			// A null name can't be mapped to a package, so it is ignored.
			if (name != null) {
				disconnect(null, name.getPackageName(), false);
			}
		}
	};

	/**
	 * Callbacks set on a Connecter: connected runs after each onServiceConnected, and disconnected
	 * runs only when a live service is lost.
	 */
	public interface ConnectRecipient {

		public void connected(ComponentName name);

		public void disconnected(ComponentName name);
	}
}
