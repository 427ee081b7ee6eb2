package com.meldarel.mvcadapter;

import com.meldarel.mvcadapter.ComplexData;

interface IRemoteModelCallback {

	void notifyMessage(in Map actionInfos, in ComplexData complexData);
}
