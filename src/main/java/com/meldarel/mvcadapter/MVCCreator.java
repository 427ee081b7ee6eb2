/*
 * Builds and wires one model, view and controller. It shares one MVCLog, creates an Observer bound
 * to the controller and gives it to both model and view, then runs each part's init. Later calls
 * can swap the view, model or controller in the controller's wiring, and releaseMVC runs each
 * part's release.
 */
package com.meldarel.mvcadapter;

import android.content.Context;

public class MVCCreator {

	private IModel mModel;
	private IView mView;
	private IController mController;
	private Observer mObserver;
	private MVCLog mvcLog = new MVCLog();

	public MVCCreator() {

	}

	public MVCCreator(Context context) {
		if (context != null) {
			// Sets the static class loader that every ComplexData uses when read from a Parcel.
			ComplexData.setClassLoader(context.getClassLoader());
		}
	}

	/**
	 * 创建MVC框架
	 * 
	 * @param model
	 * @param view
	 */
	public void createMVC(IModel model, IView view) {
		createMVC(model, view, new Controller());
	}

	/**
	 * 创建MVC框架
	 * 
	 * @param model
	 * @param view
	 * @param controller
	 */
	public void createMVC(IModel model, IView view, IController controller) {
		mvcLog.i("createMVC model: " + model);
		mvcLog.i("createMVC view: " + view);
		mvcLog.i("createMVC controller: " + controller);
		// If any argument is null, no field changes and only the missing parts are logged.
		if (model != null && view != null && controller != null) {
			mModel = model;
			mView = view;
			mController = controller;
			mController.setMvcLog(mvcLog);
			mObserver = new Observer();
			mObserver.setMvcLog(mvcLog);
			mObserver.setController(mController);
			mModel.setMvcLog(mvcLog);
			mModel.setObserver(mObserver);
			mView.setMvcLog(mvcLog);
			mView.setObserver(mObserver);
			// Each part's init runs in the order model, view, controller; initMVC comes last, so
			// the controller gets its model and view after all init calls.
			mModel.init();
			mView.init();
			mController.init();
			mController.initMVC(mModel, mView);
		} else {
			if (model == null) {
				mvcLog.e("createMVC: model is null");
			}
			if (view == null) {
				mvcLog.e("createMVC: view is null");
			}
			if (controller == null) {
				mvcLog.e("createMVC: controller is null");
			}
			mvcLog.e("createMVC: failed");
		}
	}
	
	/**
	 * 注销MVC框架
	 */
	public void releaseMVC(){
		// Needs a successful createMVC first, since until then these fields are null.
		mModel.release();
		mView.release();
		mController.release();
	}

	/**
	 * 更换View
	 * 
	 * @param view
	 */
	public void setView(IView view) {
		// Only the controller's target and this field change; the new view gets no observer, log
		// or init call here.
		if (mController != null) {
			mController.setView(view);
			mView = view;
		} else {
			mvcLog.e("setView failed, controller is null");
		}
	}

	/**
	 * 更换Model
	 * 
	 * @param model
	 */
	public void setModel(IModel model) {
		if (mController != null) {
			mController.setModel(model);
			mModel = model;
		} else {
			mvcLog.e("setModel failed, controller is null");
		}
	}

	public void setController(IController controller) {
		if (controller == null) {
			mvcLog.e("setController failed, controller is null");
		} else {
			// Ignored before createMVC. Afterwards releaseMVC, setView and setModel use the new one.
			if (mObserver != null) {
				// The new controller gets the current model and view, and the observer sends later
				// messages to it.
				mController = controller;
				mObserver.setController(controller);
				controller.initMVC(mModel, mView);
			}
		}
	}

	/**
	 * 设置打印Tag
	 * 
	 * @param tag
	 */
	public void setLogTag(String tag) {
		mvcLog.setLogTag(tag);
	}
}
