package com.meldarel.mvcadapter;

import com.meldarel.mvcadapter.ComplexData;
import com.meldarel.mvcadapter.IRemoteModelCallback;

interface IRemoteModelService {

	void registerCallback(IRemoteModelCallback cb, String tag);

	void unregisterCallback(IRemoteModelCallback cb);

	ComplexData notifyMessage(String actionName, in ComplexData complexData);
}
