/*
 * Routes one action message to the other side: a model-sent message reaches the view's interfaces
 * and a view-sent one reaches the model's. onMessage walks the live registered objects and matches
 * their action methods. It shapes the arguments, then calls each method by reflection or posts it
 * to a view handler, and folds the direct results through getResult. callMethod wraps each call in
 * a WatchThread that keeps logging while the call runs long.
 */
package com.meldarel.mvcadapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;
import android.util.SparseArray;

import com.meldarel.reflect.RefUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default controller. It sends an action message to every live registered interface of the view
 * (actionType TYPE_MODEL, sent by the model) or the model (actionType TYPE_VIEW, sent by the view).
 */
class Controller extends IController {

	/**
	 * Returns null when the message or bundle is missing or no side matches; otherwise it returns
	 * getResult over the results of direct calls.
	 */
	@Override
	public Object onMessage(Message inMessage) {
		if (inMessage == null) {
			mvcLog.e("onMessage failed: inMessage is null");
			return null;
		}
		Bundle bundle = inMessage.getData();
		if (bundle == null) {
			mvcLog.e("onMessage failed: bundle is null");
			return null;
		}
		Subjecter subjecter = null;
		// The default -1 matches neither type, so an unset action type ends in the null-subjecter
		// branch.
		int actionType = bundle.getInt(Subjecter.ACTION_TYPE, -1);
		if (actionType == Subjecter.TYPE_MODEL)
			subjecter = mView;
		else if (actionType == Subjecter.TYPE_VIEW)
			subjecter = mModel;
		if (subjecter == null) {
			mvcLog.e("onMessage failed: subjecter is null");
			return null;
		}
		String mvcAction = bundle.getString(Subjecter.ACTION_NAME);
		StringBuffer logBuffer = new StringBuffer("onMessage: " + mvcAction);
		ComplexData actionArgs = bundle.getParcelable(Subjecter.ACTION_ARGS);
		if (actionArgs != null) {
			logBuffer.append(" [" + actionArgs.toString() + "]");
		}
		Object args = null;
		if (actionArgs != null) {
			Object obj = actionArgs.getObject();
			// Only an array payload becomes call arguments. Any other payload leaves args empty;
			// the notifyMessage methods wrap their varargs array, so an array is the normal case.
			if (obj != null && obj.getClass().isArray()) {
				args = obj;
			}
		}
		if (args == null) {
			args = new Object[] {};
		}
		logBuffer.append(" [");
		final SparseArray<Object> result = new SparseArray<Object>();
		// The map is walked under the Subjecter class lock. Direct calls also run inside the lock,
		// while posted calls run later outside it.
		synchronized (Subjecter.class) {
			LinkedHashMap<WeakReference<Object>, Subjecter.Register> map = subjecter.getInterfaces();
			for (Map.Entry<WeakReference<Object>, Subjecter.Register> entry : map.entrySet()) {
				// Keys are weak references. A collected object, or a remote one whose binder no
				// longer answers a ping, is skipped.
				final Object obj = entry.getKey().get();
				if (obj == null)
					continue;
				else if (obj instanceof IInterface && !((IInterface) obj).asBinder().pingBinder())
					continue;
				ArrayList<Subjecter.ActionMethod> actionMethods = subjecter.getActionMethods(obj, mvcAction);
				if (actionMethods.size() == 0)
					continue;
				for (Subjecter.ActionMethod actionMethod : actionMethods) {
					String methodName = actionMethod.getMethodName();
					Object[] objs = (Object[]) args;
					String methodAction = actionMethod.getAction();
					int argNum = actionMethod.getFixedArgNum(); 
					int resultIndex = actionMethod.getResultIndex();
					// A bound remote service gets the action name and the whole ComplexData, which
					// can cross the binder, instead of spread arguments.
					if (obj instanceof IInterface && methodAction.equals(RemoteModelService.ACTION_NOTIFY_MESSAGE)) {
						objs = new Object[2];
						objs[0] = mvcAction;
						objs[1] = actionArgs;
					} else if (argNum > -1) {
						// fixed leading arguments, the rest packed into a trailing array
						objs = new Object[argNum + 1];
						// Example: argNum 1 with args {"a", 2, 3} gives objs {"a", {2, 3}}, and
						// with args {"a"} it gives {"a", {}}. If fewer args arrive than argNum,
						// only those are copied and the rest array goes right after them.
						int len = ((Object[]) args).length;
						if (argNum > len) {
							argNum = len;
						}
						int i = 0;
						for (; i < argNum; i++) {
							objs[i] = ((Object[]) args)[i];
						}
						len -= argNum;
						if (len > 0) {
							Object[] restArgs = new Object[len];
							for (int j = 0; j < len; j++) {
								restArgs[j] = ((Object[]) args)[i + j];
							}
							objs[i] = restArgs;
						} else {
							objs[i] = new Object[0];
						}
					}
					// Copied to a final local so the posted Runnable can capture it.
					final Object[] callArgs = objs;
					// The lookup uses the shaped arguments, so a method whose parameters don't fit
					// them is skipped without a call.
					final Method func = RefUtils.findMethod(obj.getClass(), methodName, callArgs);
					if (func != null) {					
						Subjecter.Register register = entry.getValue();
						Subjecter.NotifyChecker checker = null;
						if (register != null) {
							checker = register.notifyChecker;
						}
						// A NotifyChecker on the registration can veto this object for this action
						// and its arguments; the class name is logged either way.
						if (checker == null || checker.isNotify(obj, mvcAction, callArgs)) {
							// A view interface with a Handler is called on that handler's thread.
							// Its return value is dropped, so it adds nothing to the result.
							if (obj instanceof IViewInterface) {
								Handler handler = ((IViewInterface) obj).getHandler();
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											callMethod(obj, methodName, callArgs);
										}
									});
								} else {
									 result.put(resultIndex, callMethod(obj, methodName, callArgs));
								}
							} else {
								// Results are keyed by the annotation's resultIndex; when two
								// methods share an index, the later value replaces the earlier
								// one.
								result.put(resultIndex, callMethod(obj, methodName, callArgs));
							}
						}
						logBuffer.append(obj.getClass().getSimpleName() + " ");
					}
				}
			}
		}
		// Drops the space left after the last logged class name.
		logBuffer.deleteCharAt(logBuffer.lastIndexOf(" "));
		logBuffer.append("]");
		mvcLog.i(logBuffer.toString());
		return getResult(result);
	}

	/**
	 * Zero results give null. One result gives the bare value, unwrapping a ComplexData and
	 * recursing when it holds a SparseArray. More results give the SparseArray itself, which
	 * IView.getResult reads by index.
	 */
	@SuppressWarnings("unchecked")
	private Object getResult(SparseArray<Object> result) {
		int size = result.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			Object value = result.valueAt(0);
			if (value instanceof ComplexData) {
				Object obj = ((ComplexData) value).getObject();
				if (obj instanceof SparseArray<?>) {
					return getResult((SparseArray<Object>) obj);
				}
				return obj;
			} else {
				return value;
			}
		} else {
			return result;
		}
	}

	/**
	 * The watchdog starts before the reflective call and is interrupted after it, so it logs only
	 * while the call is still running.
	 */
	private Object callMethod(final Object obj, final String method, final Object[] objs) {
		Object result = null;
		WatchThread watch = new WatchThread(obj.getClass().getSimpleName(), method);
		watch.start();
		// Null or empty arguments use the no-argument overload of RefUtils.callMethod.
		if (objs != null && objs.length != 0) {
			result = RefUtils.callMethod(obj, method, objs);
		} else {
			result = RefUtils.callMethod(obj, method);
		}
		watch.interrupt();
		return result;
	}

	/**
	 * Watchdog for one call: after each 5000 ms sleep it logs a time-out for that class and
	 * method.
	 */
	class WatchThread extends Thread {

		private String className;
		private String methodName;

		public WatchThread(String className, String methodName) {
			this.className = className;
			this.methodName = methodName;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					sleep(5000);
					mvcLog.e(className + " " + methodName + " time out");
				} catch (InterruptedException e) {
					// Catching InterruptedException clears the flag; setting it again lets the
					// while test end the loop.
					interrupt();
				}
			}
		}
	}
}
