/*
 * Passes messages to the controller set with setController. Until one is set, it logs an error and
 * returns null.
 */
package com.meldarel.mvcadapter;

import android.os.Message;

class Observer {
	
	private MVCLog mvcLog = new MVCLog();
	private IController mController;

	public void setMvcLog(MVCLog mvcLog) {
		this.mvcLog = mvcLog;
	}

	public synchronized void setController(IController controller) {
		this.mController = controller;
	}

	public Object notify(Message inMessage) {
		if (mController != null) {
			return mController.onMessage(inMessage);
		} else {
			mvcLog.e("notify message failed: MVC isn't init");
			return null;
		}
	}

}
