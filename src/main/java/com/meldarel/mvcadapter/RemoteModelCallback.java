/*
 * Receives binder calls from the remote side and hands each message to the local model as
 * TYPE_MODEL, with the last flag false.
 */
package com.meldarel.mvcadapter;

import android.os.RemoteException;

import java.util.Map;

public class RemoteModelCallback extends IRemoteModelCallback.Stub {
	
	private IModel model;
	
	public RemoteModelCallback(IModel model) {
		this.model = model;
	}

	@Override
	public void notifyMessage(Map actionInfos, ComplexData complexData) throws RemoteException {
		if (model != null)
			model.notifyMessage(actionInfos, complexData, Subjecter.TYPE_MODEL, false);
	}

}
