package com.meldarel.mvcadapter;

import android.util.SparseArray;

/**
 * View side of the framework. It registers view interfaces with TYPE_VIEW and sends UI actions.
 */
public abstract class IView extends Subjecter {

	@Override
	public void release() {

	}

	@Override
	public void init() {

	}

	/**
	 * UI改变消息通知
	 * 
	 * @param action 动作名
	 * @param args 传递参数，动作必须与参数对应
	 */
	public void notifyMessage(String action, Object... args) {
		// Sent with false, unlike notifyMessageSync, which passes true and returns the collected
		// result.
		notifyMessage(action, new ComplexData(args), TYPE_VIEW, false);
	}

	/**
	 * 阻塞式UI改变消息通知
	 * 
	 * @param action 动作名
	 * @param args 传递参数，动作必须与参数对应
	 */
	public Object notifyMessageSync(String action, Object... args) {
		return notifyMessage(action, new ComplexData(args), TYPE_VIEW, true);
	}

	/**
	 * 注册IViewInterface接口到View内部
	 * 
	 * @param view IViewInterface接口
	 */
	public Register registerView(IViewInterface view) {
		return registerInterface(TYPE_VIEW, view);
	}

	public void unregisterView(IViewInterface view) {
		unregisterInterface(TYPE_VIEW, view);
	}

	public boolean isViewRegister(IViewInterface view) {
		return isInterfaceRegister(TYPE_VIEW, view);
	}

	public Unregister unregisterViews() {
		return unregisterInterfaces(TYPE_VIEW);
	}

	/**
	 * 取得结果，具体需根据实际情况使用
	 * 
	 * 统一使用此函数进行结果取得操作
	 *  
	 * @param result 当前结果
	 * @param index 需要取得的结果index
	 * @return t 泛型指定，返回类型为Object,结果为null，SparseArray或者具体Object对象
	 */
	@SuppressWarnings("unchecked")
	public <T> T getResult(Object result, int index) {
		// A SparseArray result is read at index, giving null if absent. Any other non-null result
		// is returned whatever the index.
		Object object = null;
		if (result != null) {
			if (result instanceof SparseArray<?>) {
				object = ((SparseArray<?>) result).get(index);
			} else {
				object = result;
			}
		}
		return (T)object;
	}

}
