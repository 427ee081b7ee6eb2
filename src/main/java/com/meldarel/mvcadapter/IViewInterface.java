/*
 * View-side interface; a non-null handler makes Controller post calls onto that handler.
 */
package com.meldarel.mvcadapter;

import android.os.Handler;

public interface IViewInterface extends IMVCInterface {

	Handler getHandler();
}
