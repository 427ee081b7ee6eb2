/*
 * Robolectric tests of a model that reaches actions served by RemoteModelService in another
 * package. The constructor links a local model and view and registers till through
 * RemoteModelHelper's static calls. That registration outlives the test instance, so the @After
 * hook removes it. host answers the bind request for a package's service with a forwarding binder.
 * The tests then cover connect and disconnect callbacks, rebinding after binder death, pushes
 * filtered by client name, and a single result when two services answer.
 */
package com.meldarel.mvcadapter;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class RemoteModelTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final IModel model = new IModel() {
	};
	private final IView view = new IView() {
	};
	/**
	 * This holds the death recipients linked to the fake binder, so that a test can call
	 * binderDied by hand.
	 */
	private final List<IBinder.DeathRecipient> deaths = new ArrayList<IBinder.DeathRecipient>();
	/**
	 * The list is synchronized because service-side calls may arrive on a thread other than the
	 * test's.
	 */
	private final List<String> priced = Collections.synchronizedList(new ArrayList<String>());
	private final IModelInterface till = new IModelInterface() {
		@MVCAction("price")
		int price(String item, int count) {
			priced.add(item);
			// The price is 3 per item, so price("tea", 5) gives 15.
			return count * 3;
		}
	};

	public RemoteModelTest() {
		new MVCCreator(context).createMVC(model, view);
		RemoteModelHelper.registerModel(till);
	}

	@After
	public void unregister() {
		RemoteModelHelper.unregisterModel(till);
	}

	/**
	 * Does the host's part for a RemoteModelService in packageName, behind a binder with no local
	 * interface, so that every call goes through the generated proxy and a Parcel.
	 */
	private void host(String packageName) {
		// onBind(null) gives the service's real binder, and the wrapper below forwards each
		// transaction to it.
		final IBinder service = Robolectric.setupService(RemoteModelService.class).onBind(null);
		IBinder remote = new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			public void linkToDeath(DeathRecipient recipient, int flags) {
				// The recipient is recorded instead of linked, because this binder never dies on
				// its own.
				deaths.add(recipient);
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		// Robolectric answers a bindService call for an equal intent with remote.
		Intent intent = new Intent().setPackage(packageName).setClassName(packageName, RemoteModelService.class.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), remote);
	}

	@Test
	public void connectCallAndDisconnect() {
		host("com.example.shop");
		final List<String> told = new ArrayList<String>();
		model.connect(context, "com.example.shop", "till").setConnectRecipient(new IModel.ConnectRecipient() {
			@Override
			public void connected(ComponentName name) {
				told.add("connected " + name.getPackageName());
			}

			@Override
			public void disconnected(ComponentName name) {
				told.add("disconnected " + name.getPackageName());
			}
		});
		// Binding finishes through main-looper messages, so isConnected is true only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(model.isConnected("com.example.shop"));
		// The call crosses the fake binder to till, and 5 × 3 = 15.
		assertEquals(15, view.notifyMessageSync("price", "tea", 5));
		model.disconnect(context, "com.example.shop");
		// isConnected turns false at once, but the disconnected callback is expected only after up
		// to five seconds of looper time.
		assertFalse(model.isConnected("com.example.shop"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList("connected com.example.shop", "disconnected com.example.shop"), told);
	}

	@Test
	public void aDeadServiceIsReboundAndCanBeDisconnected() {
		host("com.example.shop");
		model.connect(context, "com.example.shop", "till");
		shadowOf(Looper.getMainLooper()).idle();
		// This simulates the service dying. The test expects the link to drop at once and a rebind
		// within five seconds of looper time.
		deaths.get(0).binderDied();
		assertFalse(model.isConnected("com.example.shop"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(model.isConnected("com.example.shop"));
		model.disconnect(context, "com.example.shop");
		// After disconnect nothing serves price, so the sync call gives null.
		assertNull(view.notifyMessageSync("price", "tea", 5));
	}

	@Test
	public void pushesReachTheNamedClients() throws InterruptedException {
		host("com.example.shop");
		model.connect(context, "com.example.shop", "till");
		shadowOf(Looper.getMainLooper()).idle();
		// Connecting as "till" registers that client name with the service side.
		assertTrue(RemoteModelHelper.isClientRegister("till"));
		final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch two = new CountDownLatch(2);
		IViewInterface screen = new IViewInterface() {
			@MVCAction("shown")
			void shown(String what, int count) {
				shown.add(what);
				two.countDown();
			}

			@Override
			public Handler getHandler() {
				return null;
			}
		};
		view.registerView(screen);
		// A push with no name list reaches every client, while a list reaches only the names in
		// it. So "to other" is dropped, and the view sees "to all" then "to till".
		RemoteModelHelper.notifyMessage("shown", "to all", 1);
		RemoteModelHelper.notifyMessage("shown", new String[] { "other" }, "to other", 1);
		RemoteModelHelper.notifyMessage("shown", new String[] { "till" }, "to till", 1);
		assertTrue(two.await(5, SECONDS));
		assertEquals(Arrays.asList("to all", "to till"), shown);
		model.disconnect(context, "com.example.shop");
	}

	@Test
	public void eachConnectedServiceGetsAnActionOnce() {
		host("com.example.shop");
		host("com.example.cafe");
		model.connect(context, "com.example.shop", "till");
		model.connect(context, "com.example.cafe", "till");
		shadowOf(Looper.getMainLooper()).idle();
		// Both hosts forward to the one till registration, so price runs twice. The view still
		// gets one plain result, 2 × 3 = 6.
		assertEquals(6, view.notifyMessageSync("price", "tea", 2));
		assertEquals(2, priced.size());
		model.disconnect(context, "com.example.shop");
		model.disconnect(context, "com.example.cafe");
	}
}
