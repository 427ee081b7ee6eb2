/*
 * Robolectric tests of local model and view wiring, in which a named action sent from one side
 * reaches the @MVCAction methods of objects registered on the other. JUnit builds a new instance
 * for each test, so the constructor gives every test a fresh linked pair and registrations never
 * carry over between tests. The tests cover synchronous results, asynchronous delivery and the
 * thread it runs on, custom controllers and swapped parts, registration and checkers that filter
 * receivers, and how annotation attributes shape arguments and results.
 */
package com.meldarel.mvcadapter;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MVCAdapterTest {

	private final IModel model = new IModel() {
	};
	private final IView view = new IView() {
	};

	public MVCAdapterTest() {
		new MVCCreator().createMVC(model, view);
	}

	private static class Screen implements IViewInterface {
		Handler handler;
		/**
		 * The list is synchronized because show may run on another thread while the test polls it.
		 */
		final List<Thread> shownOn = Collections.synchronizedList(new ArrayList<Thread>());

		/**
		 * The method is private, yet the tests expect the action to find it.
		 */
		@MVCAction("show")
		private void show(String what) {
			shownOn.add(Thread.currentThread());
		}

		@Override
		public Handler getHandler() {
			// This stays null until the second half of modelActionsReachTheViewOrItsHandler sets
			// it, after which delivery is expected on that handler's looper.
			return handler;
		}
	}

	@Test
	public void viewActionsReachTheModel() throws InterruptedException {
		final CountDownLatch pinged = new CountDownLatch(1);
		IModelInterface shop = new IModelInterface() {
			@MVCAction("add")
			int add(int a, int b) {
				return a + b;
			}

			@MVCAction("ping")
			void ping(String who) {
				pinged.countDown();
			}
		};
		model.registerModel(shop);
		// The sync call returns the receiver's result, add(2, 3) = 5, and the boxed Integer equals
		// 5.
		assertEquals(5, view.notifyMessageSync("add", 2, 3));
		// notifyMessage gives back no result, so the latch is what shows the call arrived.
		view.notifyMessage("ping", "ann");
		assertTrue(pinged.await(5, SECONDS));
	}

	@Test
	public void modelActionsReachTheViewOrItsHandler() throws InterruptedException {
		Screen screen = new Screen();
		view.registerView(screen);
		model.notifyMessage("show", "now");
		// With no handler, delivery happens asynchronously, so the test polls for up to five
		// seconds.
		long end = System.currentTimeMillis() + 5000;
		while (screen.shownOn.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(1, screen.shownOn.size());

		// Once a main-looper handler is set, the test expects show to be posted there. The loop
		// idles the looper so the posted message runs.
		screen.handler = new Handler(Looper.getMainLooper());
		model.notifyMessage("show", "later");
		end = System.currentTimeMillis() + 5000;
		while (screen.shownOn.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Looper.getMainLooper().getThread(), screen.shownOn.get(1));
	}

	@Test
	public void customControllersReceiveAndNullPartsWireNothing() {
		IModel otherModel = new IModel() {
		};
		IView otherView = new IView() {
		};
		MVCCreator creator = new MVCCreator();
		// NamedController answers every action itself, so "buy" needs no registered receiver.
		creator.createMVC(otherModel, otherView, new NamedController("first"));
		assertEquals("first: buy", otherView.notifyMessageSync("buy"));
		NamedController second = new NamedController("second");
		// After setController the existing pair routes through the new controller at once.
		creator.setController(second);
		assertEquals("second: buy", otherView.notifyMessageSync("buy"));
		IModel newModel = new IModel() {
		};
		creator.setModel(newModel);
		// The test expects setModel to hand the new model to the current controller, as seen
		// through its mModel field.
		assertSame(newModel, second.mModel);

		IView lone = new IView() {
		};
		// With a null model the view has nothing to route to, so the sync call gives null instead
		// of failing.
		new MVCCreator().createMVC(null, lone);
		assertNull(lone.notifyMessageSync("buy"));
	}

	private static class NamedController extends IController {
		private final String name;

		NamedController(String name) {
			this.name = name;
		}

		@Override
		public Object onMessage(Message inMessage) {
			// The action name travels in the message's Bundle under Subjecter.ACTION_NAME.
			return name + ": " + inMessage.getData().getString(Subjecter.ACTION_NAME);
		}
	}

	@Test
	public void registrationDecidesWhoReceives() {
		Screen first = new Screen(), second = new Screen(), third = new Screen();
		view.registerView(first);
		view.registerView(second);
		view.unregisterView(first);
		assertFalse(view.isViewRegister(first));
		view.registerView(third);
		// The checker decides for each registered view whether the bulk unregister removes it.
		// Only second matches, so third stays, and idling the main looper lets the removal finish
		// before the asserts.
		view.unregisterViews().setUnregisterChecker(mvcInterface -> mvcInterface == second);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isViewRegister(second));
		assertTrue(view.isViewRegister(third));

		final List<String> asked = new ArrayList<String>();
		IModelInterface kept = new IModelInterface() {
			@MVCAction("ask")
			String ask() {
				return "kept";
			}
		};
		IModelInterface vetoed = new IModelInterface() {
			@MVCAction(value = "ask", resultIndex = 1)
			String ask() {
				asked.add("vetoed");
				return "vetoed";
			}
		};
		model.registerModel(kept);
		// The notify checker returns false, so vetoed never receives "ask". That leaves kept as
		// the only answerer, which gives a plain string rather than a keyed set.
		model.registerModel(vetoed).setNotifyChecker((mvcInterface, action, args) -> false);
		assertEquals("kept", view.notifyMessageSync("ask"));
		assertTrue(asked.isEmpty());
		model.unregisterModels().setUnregisterChecker(mvcInterface -> mvcInterface == kept);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(model.isModelRegister(kept));
		assertTrue(model.isModelRegister(vetoed));
		model.unregisterModel(vetoed);
		assertFalse(model.isModelRegister(vetoed));
	}

	@Test
	public void argumentsAndResultsFollowTheAnnotation() {
		IModelInterface till = new IModelInterface() {
			// With fixedArgNum = 2, the first two arguments map one to one and the rest are packed
			// into the trailing Object[]. For example, ("ann", null, "tea", "cake") becomes who
			// "ann", where null and items {"tea", "cake"}.
			@MVCAction(value = "order", fixedArgNum = 2)
			Object[] order(String who, String where, Object[] items) {
				return new Object[] { who, where, items };
			}

			@MVCAction(value = "total", resultIndex = 1)
			int total(int a, int b) {
				return a + b;
			}
		};
		IModelInterface misfit = new IModelInterface() {
			@MVCAction(value = "total", resultIndex = 3)
			int total(String a, String b) {
				return -1;
			}
		};
		IModelInterface ledger = new IModelInterface() {
			@MVCAction(value = "total", resultIndex = 2)
			int total(int a, int b) {
				return a * b;
			}
		};
		model.registerModel(till);
		model.registerModel(ledger);
		// misfit takes Strings, so the int arguments never fit it.
		model.registerModel(misfit);
		Object[] order = (Object[]) view.notifyMessageSync("order", "ann", null, "tea", "cake");
		assertArrayEquals(new Object[] { "ann", null, new Object[] { "tea", "cake" } }, order);
		// Two receivers answer, so the result is a SparseArray keyed by resultIndex: key 1 holds
		// 2+3 = 5 from till and key 2 holds 2*3 = 6 from ledger. misfit adds no third entry.
		Object total = view.notifyMessageSync("total", 2, 3);
		assertEquals(5, (int) view.getResult(total, 1));
		assertEquals(6, (int) view.getResult(total, 2));
		assertEquals(2, ((SparseArray<?>) total).size());
	}
}
