/*
 * Writes framework log lines to Android's Log and times labelled operations. Each level is a
 * separate bit, and a message is written only when its bit is in OUTPUT_PRIORITY, which currently
 * passes every level. The tag comes from the call, else from setLogTag, else "MVC-ERROR" for
 * errors only. beginTiming and endTiming share a map from label to start time in milliseconds.
 */
package com.meldarel.mvcadapter;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class MVCLog {
	private String TAG;

	private static final int VERBOSE = 0x0001;
	private static final int DEBUG   = 0x0010;
	private static final int INFO    = 0x0100;
	private static final int WARN    = 0x1000;
	private static final int ERROR   = 0x10000;

	protected static final int OUTPUT_NONE  = 0x0000;
	protected static final int OUTPUT_ALL   = VERBOSE | DEBUG | INFO | WARN | ERROR;
	protected static final int OUTPUT_ERROR = ERROR;

	private static final int OUTPUT_PRIORITY = OUTPUT_ALL;

	void setLogTag(String tag) {
        TAG = tag;
    }

	/**
	 * Without any tag, VERBOSE to WARN messages are dropped and only ERROR falls back to
	 * "MVC-ERROR". Every written message gets the "[MVC] " prefix.
	 */
	private void log(int priority, String tag, String msg) {
		if (tag == null) tag = TAG;
		if (tag == null && priority == ERROR) tag = "MVC-ERROR";
		if (tag != null && (OUTPUT_PRIORITY & priority) != 0) {
			msg = "[MVC] " + msg;
			switch (priority) {
			case VERBOSE:
				Log.v(tag, msg);
				break;
			case DEBUG:
				Log.d(tag, msg);
				break;
			case INFO:
				Log.i(tag, msg);
				break;
			case WARN:
				Log.w(tag, msg);
				break;
			case ERROR:
				Log.e(tag, msg);
				break;
			default:
				break;
			}
		}
	}

	public void v(String msg) {
        log(VERBOSE, null, msg);
    }

	public void d(String msg) {
        log(DEBUG, null, msg);
    }

	public void i(String msg) {
        log(INFO, null, msg);
    }

	public void w(String msg) {
        log(WARN, null, msg);
    }

	public void e(String msg) {
        log(ERROR, null, msg);
    }

	public void v(String tag, String msg) {
        log(VERBOSE, tag, msg);
    }

	public void d(String tag, String msg) {
        log(DEBUG, tag, msg);
    }

	public void i(String tag, String msg) {
        log(INFO, tag, msg);
    }

	public void w(String tag, String msg) {
        log(WARN, tag, msg);
    }

	public void e(String tag, String msg) {
        log(ERROR, tag, msg);
    }

	public void e(Throwable t) {
		log(ERROR, null, Log.getStackTraceString(t));
	}

	public void beginTiming() {
		beginTiming("default");
	}

	public void beginTiming(String msg) {
		mTimeMap.put(msg, System.currentTimeMillis());
	}

	/**
	 * The label's own start time is preferred, then the "default" start. If neither exists,
	 * nothing is logged. Only the label's own key is removed, so a borrowed "default" entry stays.
	 * Example: beginTiming() at 1000 and endTiming("load") at 1250 logs "load: 250 ms" at DEBUG.
	 */
	public void endTiming(String msg) {
		long startTime;
		if (mTimeMap.containsKey(msg)) {
			startTime = mTimeMap.get(msg);
		} else if (mTimeMap.containsKey("default")) {
			startTime = mTimeMap.get("default");
		} else {
			return;
		}
		log(DEBUG, null, msg + ": " + (System.currentTimeMillis() - startTime) + " ms");
		mTimeMap.remove(msg);
	}

	/**
	 * Logs the elapsed time and starts a new interval under the same label, so repeated calls
	 * measure back-to-back segments.
	 */
	public void endTimingRepeat(String msg) {
		endTiming(msg);
		beginTiming(msg);
	}

	private Map<String, Long> mTimeMap = new HashMap<String, Long>();
}
