/*
 * Base for controllers: it holds the shared log and the view and model that onMessage routes
 * between, and init and release are empty hooks.
 */
package com.meldarel.mvcadapter;

import android.os.Message;

public abstract class IController {

	protected MVCLog mvcLog = new MVCLog();
	protected IView mView;
	protected IModel mModel;

	public void setMvcLog(MVCLog mvcLog) {
		this.mvcLog = mvcLog;
	}

	public void initMVC(IModel model, IView view) {
		mModel = model;
		mView = view;
	}

	public void setView(IView view) {
		this.mView = view;
	}

	public void setModel(IModel model) {
		this.mModel = model;
	}

	public void init() {

	}

	public abstract Object onMessage(Message inMessage);

	public void release() {

	}
}
