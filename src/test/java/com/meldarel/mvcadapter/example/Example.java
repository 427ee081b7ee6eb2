/*
 * A walkthrough of the library under Robolectric that prints each step. It first wires a local
 * model and view and sends an action each way. Next it plays the host, registering a model with
 * RemoteModelHelper and answering binds for a package's service intent with RemoteModelService's
 * binder. Finally the app connects, calls across the link, takes a push from the host and
 * disconnects.
 */
package com.meldarel.mvcadapter.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.meldarel.mvcadapter.IModel;
import com.meldarel.mvcadapter.IModelInterface;
import com.meldarel.mvcadapter.IView;
import com.meldarel.mvcadapter.IViewInterface;
import com.meldarel.mvcadapter.MVCAction;
import com.meldarel.mvcadapter.MVCCreator;
import com.meldarel.mvcadapter.RemoteModelHelper;
import com.meldarel.mvcadapter.RemoteModelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's use of the library, with Robolectric as the Android host: run it with
 * {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static class Shop implements IModelInterface {
		@MVCAction("price")
		int price(String item, int count) {
			// The price is three per item, so price("tea", 2) prints 6.
			return count * 3;
		}
	}

	static class Screen implements IViewInterface {
		@MVCAction("shown")
		void shown(String what) {
			System.out.println("view got shown: " + what);
		}

		@Override
		public Handler getHandler() {
			// With no handler, shown is delivered without being posted to a looper.
			return null;
		}
	}

	@Test
	public void run() throws InterruptedException {
		// This sends android.util.Log output, including lines under the tags set below, to
		// standard output.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();

		// The app wires its model and view.
		IModel model = new IModel() {
		};
		IView view = new IView() {
		};
		MVCCreator creator = new MVCCreator(context);
		creator.setLogTag("Example");
		creator.createMVC(model, view);
		Shop shop = new Shop();
		Screen screen = new Screen();
		model.registerModel(shop);
		view.registerView(screen);
		System.out.println("view asked price of 2 tea: " + view.notifyMessageSync("price", "tea", 2));
		model.notifyMessage("shown", "local price list");
		// notifyMessage returns without waiting, so the sleep gives the view time to print.
		Thread.sleep(500);

		// The host's part: the service of package com.example.shop, and its model.
		RemoteModelHelper.setLogTag("ExampleService");
		// This model is registered on the service side, not on the local model, so "remotePrice"
		// is answered only through the connection: 2 tea gives 8.
		RemoteModelHelper.registerModel(new IModelInterface() {
			@MVCAction("remotePrice")
			int price(String item, int count) {
				return count * 4;
			}
		});
		// Robolectric answers later bind requests for this intent with the service's own binder.
		IBinder binder = Robolectric.setupService(RemoteModelService.class).onBind(null);
		Intent intent = new Intent().setPackage("com.example.shop")
				.setClassName("com.example.shop", RemoteModelService.class.getName());
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);

		// The app connects to it.
		model.connect(context, "com.example.shop", "till");
		// Binding finishes through main-looper messages, so "connected" prints true only after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("connected: " + model.isConnected("com.example.shop"));
		System.out.println("remote price of 2 tea: " + view.notifyMessageSync("remotePrice", "tea", 2));
		// A host-side push with no client list reaches the view through the connection, and the
		// sleep lets it print.
		RemoteModelHelper.notifyMessage("shown", "remote price list");
		Thread.sleep(500);
		model.disconnect(context, "com.example.shop");
		// This is expected to print false, since disconnect drops the link at once.
		System.out.println("connected after disconnect: " + model.isConnected("com.example.shop"));
	}
}
