/*
 * Keeps a registry of interface objects, each held by a weak reference with its own Register, and
 * caches the methods their classes annotate with MVCAction. Outgoing actions are packed into a
 * Message Bundle and handed to the Observer, either at once on the calling thread or queued on a
 * single worker thread. Register, unregister and cache updates take the class-wide lock on
 * Subjecter.class, so all instances share one lock. Bulk unregistration is posted to mHandler, and
 * the returned Unregister can narrow it with a checker before it runs.
 */
package com.meldarel.mvcadapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Subjecter {
	protected MVCLog mvcLog = new MVCLog();
	private Observer mObserver;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * posted unregistrations run on that thread.
	 */
	protected Handler mHandler = new Handler();
	protected final static int TYPE_MODEL = 0;
	protected final static int TYPE_VIEW = 1;
	final static String ACTION_TYPE = "actionType";
	final static String ACTION_NAME = "actionName";
	final static String ACTION_ARGS = "actionArgs";

	/**
	 * One worker thread means queued notifications reach the observer one at a time, in submission
	 * order.
	 */
	private ExecutorService notifyThreadPool = Executors
			.newFixedThreadPool(1);

	public void setMvcLog(MVCLog mvcLog) {
		this.mvcLog = mvcLog;
	}

	public void release() {

	}
	public void init() {

	}
	public void setObserver(Observer mObserver) {
		this.mObserver = mObserver;
	}

	/**
	 * The observer is checked here and again when the task runs, because setObserver may change it
	 * in between.
	 */
	public void notify(Message message) {
		if (mObserver != null) {
			notifyThreadPool.submit(new NotifyThread(message));
		} else {
			mvcLog.e("notify message failed: MVC isn't init");
		}
	}

	/**
	 * With sync true the observer's result comes back on the caller's thread. With sync false the
	 * message is queued and null is returned at once.
	 */
	public Object notify(Message message, boolean sync) {
		Object result;
		if (sync) {
			if (mObserver != null) {
				result = mObserver.notify(message);
			} else {
				mvcLog.e("notify message failed: MVC isn't init");
				result = null;
			}
		} else {
			notify(message);
			result = null;
		}

		return result;
	}

	/**
	 * The executor only calls run(); this Thread is never started on its own.
	 */
	private class NotifyThread extends Thread {
		private Message message;
		public NotifyThread(Message message) {
			this.message = message;
		}

		@Override
		public void run() {
			if (mObserver != null) {
				mObserver.notify(message);
			}
		}
	}

	/**
	 * Puts the single name under ACTION_NAME so both overloads build the message the same way.
	 */
	Object notifyMessage(String actionName, ComplexData args, int type,
			boolean sync) {
		HashMap<String, String> actionNames = new HashMap<String, String>();
		actionNames.put(ACTION_NAME, actionName);
		return notifyMessage(actionNames, args, type, sync);
	}

	/**
	 * Only the ACTION_NAME entry of the map is read; any other entries are ignored.
	 */
	Object notifyMessage(Map<String, String> actionInfos, ComplexData args,
			int type, boolean sync) {
		Message message = new Message();
		Bundle data = new Bundle();
		data.putInt(ACTION_TYPE, type);
		data.putString(ACTION_NAME, actionInfos.get(ACTION_NAME));
		data.putParcelable(ACTION_ARGS, args);
		message.setData(data);
		return notify(message, sync);
	}

	/**
	 * WeakReference keys do not override equals, so lookups scan the entries and compare get() by
	 * identity. Removal reuses the exact key object.
	 */
	private LinkedHashMap<WeakReference<Object>, Register> mInterfaces = new LinkedHashMap<WeakReference<Object>, Register>();

	/**
	 * A second call with the same object returns its existing Register and does not rescan the
	 * class. An entry whose referent was collected has get() null and never matches a non-null
	 * argument.
	 */
	Register registerInterface(int type, Object mvcInterface,
			Class<?>... moduleClass) {
		synchronized (Subjecter.class) {
			Iterator<Entry<WeakReference<Object>, Register>> iterator = mInterfaces
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<WeakReference<Object>, Register> entry = iterator
						.next();
				if (entry.getKey().get() == mvcInterface) {
					return entry.getValue();
				}
			}

			Register register = new Register();
			mInterfaces.put(new WeakReference<Object>(mvcInterface),
					register);
			addActionMethods(mvcInterface, moduleClass);
			mvcLog.i("register " + getTypeString(type) + ": " + mvcInterface);

			return register;
		}
	}

	void unregisterInterface(int type, Object mvcInterface) {
		synchronized (Subjecter.class) {
			Iterator<Entry<WeakReference<Object>, Register>> iterator = mInterfaces
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<WeakReference<Object>, Register> entry = iterator
						.next();
				if (entry.getKey().get() == mvcInterface) {
					// Returning right after the removal ends the iteration, which would otherwise
					// fail on the modified map.
					mInterfaces.remove(entry.getKey());
					removeActionMethods(mvcInterface);
					mvcLog.i("unregister " + getTypeString(type) + ": "
							+ mvcInterface);
					return;
				}
			}
		}
	}

	boolean isInterfaceRegister(int type, Object mvcInterface) {
		synchronized (Subjecter.class) {
			Iterator<Entry<WeakReference<Object>, Register>> iterator = mInterfaces
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<WeakReference<Object>, Register> entry = iterator
						.next();
				if (entry.getKey().get() == mvcInterface) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The live map is returned, not a copy, and the lock covers only the return itself.
	 */
	LinkedHashMap<WeakReference<Object>, Register> getInterfaces() {
		synchronized (Subjecter.class) {
			return mInterfaces;
		}
	}
	/**
	 * With a checker, this removes only entries whose live referent is an IMVCInterface that the
	 * checker accepts. Collected entries and other objects stay. Without a checker, every entry
	 * and the whole method cache are cleared.
	 */
	private class UnregisterRunnable implements Runnable {
		Unregister unregister;
		private int type;
		public UnregisterRunnable(int type, Unregister unregister) {
			this.type = type;
			this.unregister = unregister;
		}
		@Override
		public void run() {
			UnregisterChecker unregisterChecker = null;
			if (unregister != null) {
				unregisterChecker = unregister.unregisterChecker;
			}
			if (unregisterChecker != null) {
				synchronized (Subjecter.class) {
					// Keys are gathered first and removed after the loop, since removing from the
					// map during iteration would throw ConcurrentModificationException.
					ArrayList<WeakReference<?>> removed = new ArrayList<WeakReference<?>>();
					Iterator<Entry<WeakReference<Object>, Register>> iterator = mInterfaces
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Entry<WeakReference<Object>, Register> entry = iterator
								.next();
						Object mvcInterface = entry.getKey().get();
						if (mvcInterface instanceof IMVCInterface
								&& unregisterChecker
										.isUnregister((IMVCInterface) mvcInterface)) {
							removed.add(entry.getKey());
							removeActionMethods(mvcInterface);
						}
					}

					for (WeakReference<?> weakReference : removed) {
						mInterfaces.remove(weakReference);
						mvcLog.i("unregister " + getTypeString(type) + ": "
								+ weakReference.get());
					}
				}
			} else {
				synchronized (Subjecter.class) {
					mInterfaces.clear();
					methodInfos.clear();
				}
				mvcLog.i("unregister " + getTypeString(type) + ": " + "all");
			}
		}
	}
	/**
	 * Posting instead of running lets the caller attach a checker to the returned Unregister
	 * first. On the handler's own thread the runnable cannot run before the caller returns. If no
	 * checker is set by then, everything registered is dropped.
	 */
	Unregister unregisterInterfaces(int type) {
		Unregister unregister = new Unregister();
		unregister.handler = mHandler;
		UnregisterRunnable unregisterRunnable = new UnregisterRunnable(type,
				unregister);
		unregister.unregisterRunnable = unregisterRunnable;
		mHandler.post(unregisterRunnable);

		return unregister;
	}

	/**
	 * Any value other than TYPE_MODEL (0) is logged as "view".
	 */
	private String getTypeString(int type) {
		if (type == TYPE_MODEL) {
			return "model";
		} else {
			return "view";
		}
	}

	/** 把所有的接口中的方法及注解信息缓冲起来 */
	class ActionMethod {
		/**
		 * Held weakly, so the cache keeps no strong reference to the object; entries are matched
		 * by get() identity.
		 */
		private WeakReference<Object> mvcInterface;
		private String methodName;
		private int fixedArgNum = -1;
		private int resultIndex = -1;
		private String mvcAction;

		public ActionMethod(WeakReference<Object> mvcInterface,
				String methodName, int fixedArgNum, int resultIndex,
				String mvcAction) {
			this.mvcInterface = mvcInterface;
			this.methodName = methodName;
			this.fixedArgNum = fixedArgNum;
			this.resultIndex = resultIndex;
			this.mvcAction = mvcAction;
		}

		public String getMethodName() {
			return methodName;
		}

		public int getFixedArgNum() {
			return fixedArgNum;
		}

		public int getResultIndex() {
			return resultIndex;
		}

		public String getAction() {
			return mvcAction;
		}
	}

	/**
	 * One flat list covers all registered objects and is changed on the register and unregister
	 * paths under the Subjecter.class lock.
	 */
	private ArrayList<ActionMethod> methodInfos = new ArrayList<ActionMethod>();

	/**
	 * Only names are compared, so every overload of an annotated name gets the annotation's
	 * values. targetMethods always holds the declared methods of the class the walk started
	 * from, so annotations found on superclasses or interfaces attach to those methods.
	 */
	private void saveActionMethods(Class<?> clazz, Object objInterface,
			Method[] targetMethods) {
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			MVCAction mvcAction = method.getAnnotation(MVCAction.class);
			if (mvcAction != null) {
				String mvcActionValue = mvcAction.value();
				int fixedArgNum = mvcAction.fixedArgNum();
				int resultIndex = mvcAction.resultIndex();
				for (Method targetMethod : targetMethods) {
					if (targetMethod.getName().equals(method.getName())) {
						// An entry with the same object, name, fixedArgNum, resultIndex and action
						// is skipped. For example, if foo(int) and foo(String) are both annotated
						// with action "a", each annotated method matches both targets. The first
						// adds one entry for "foo", and the other three matches find it.
						boolean hasAdd = false;
						for (ActionMethod actionMethod : methodInfos) {
							if (actionMethod.mvcInterface.get() == objInterface
									&& actionMethod.methodName.equals(targetMethod
											.getName())
									&& actionMethod.fixedArgNum == fixedArgNum
									&& actionMethod.resultIndex == resultIndex
									&& actionMethod.mvcAction
											.equals(mvcActionValue)) {
								hasAdd = true;
								break;
							}
						}
						if (!hasAdd)
							methodInfos.add(new ActionMethod(
									new WeakReference<Object>(objInterface),
									targetMethod.getName(), fixedArgNum, resultIndex,
									mvcActionValue));
					}
				}
			}
		}
	}

	/**
	 * An IMVCInterface is scanned by its runtime class, ignoring moduleClass. An IInterface uses
	 * the given classes, or its runtime class when none are given. Any other object caches
	 * nothing.
	 */
	private void addActionMethods(Object mvcInterface, Class<?>... moduleClass) {
		if (mvcInterface instanceof IMVCInterface) {
			addActionMethods(mvcInterface, mvcInterface.getClass());
		} else if (mvcInterface instanceof IInterface) {
			if (moduleClass.length != 0) {
				for (Class<?> module : moduleClass) {
					addActionMethods(mvcInterface, module);
				}
			} else {
				addActionMethods(mvcInterface, mvcInterface.getClass());
			}
		}
	}

	private void addActionMethods(Object mvcInterface, Class<?> module) {
		Method[] methods = module.getDeclaredMethods();
		while (true) {
			saveActionMethods(module, mvcInterface, methods);
			for (Class<?> cinterface : module.getInterfaces()) {
				saveActionMethods(cinterface, mvcInterface, methods);
			}
			module = module.getSuperclass();
			if (module == null)
				return;
		}
	}

	private void removeActionMethods(Object mvcInterface) {
		// Matches are gathered first and removed afterwards to avoid modifying the list while
		// iterating it.
		ArrayList<ActionMethod> removed = new ArrayList<ActionMethod>();
		for (ActionMethod actionMethod : methodInfos) {
			if (actionMethod.mvcInterface.get() == mvcInterface) {
				removed.add(actionMethod);
			}
		}
		for (ActionMethod actionMethod : removed) {
			methodInfos.remove(actionMethod);
		}
	}

	/**
	 * Matching is by object identity and exact action, in cache order. An IInterface also receives
	 * its entries for RemoteModelService.ACTION_NOTIFY_MESSAGE whatever action is asked.
	 */
	ArrayList<ActionMethod> getActionMethods(Object mvcInterface, String action) {
		ArrayList<ActionMethod> actionMethodList = new ArrayList<ActionMethod>();
		for (ActionMethod actionMethod : methodInfos) {
			if (actionMethod.mvcInterface.get() == mvcInterface
					&& actionMethod.mvcAction.equals(action)) {
				actionMethodList.add(actionMethod);
			} else if (mvcInterface instanceof IInterface
					&& actionMethod.mvcInterface.get() == mvcInterface
					&& actionMethod.mvcAction.equals(RemoteModelService.ACTION_NOTIFY_MESSAGE)) {
				actionMethodList.add(actionMethod);
			}
		}
		return actionMethodList;
	}

	/**
	 * Repeat registrations of one object return the same Register, so a later setNotifyChecker
	 * replaces the earlier checker.
	 */
	public static class Register {
		NotifyChecker notifyChecker;

		public Register setNotifyChecker(NotifyChecker notifyChecker) {
			this.notifyChecker = notifyChecker;
			return this;
		}
	}

	public static class Unregister {
		/**
		 * handler and unregisterRunnable are filled in by unregisterInterfaces; without them
		 * setUnregisterChecker only stores the checker.
		 */
		Handler handler;
		UnregisterRunnable unregisterRunnable;
		UnregisterChecker unregisterChecker;

		/**
		 * The checker is stored first, then reposting moves the pending runnable to the back of the
		 * handler queue so it runs with this checker set. If it has already run, nothing reruns.
		 */
		public Unregister setUnregisterChecker(
				UnregisterChecker unregisterChecker) {
			this.unregisterChecker = unregisterChecker;
			if (handler != null && unregisterRunnable != null) {
				handler.removeCallbacks(unregisterRunnable);
				handler.post(unregisterRunnable);
			}
			return this;
		}
	}

	public static interface NotifyChecker {
		public boolean isNotify(Object mvcInterface, String action,
				Object... args);
	}

	public static interface UnregisterChecker {
		/** 判断是否进行unregister操作 */
		public boolean isUnregister(IMVCInterface mvcInterface);
	}
}
