/*
 * Keeps process-wide static state for the remote model service. Remote callbacks are registered
 * with an optional name, and each binder has a death link that unregisters it automatically.
 * Public notifyMessage calls queue a broadcast on one worker thread, which can be limited to named
 * clients. registerModel creates a local MVC on first use, and notifyMessageSync routes incoming
 * service calls into that MVC's view.
 */
package com.meldarel.mvcadapter;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * RemoteModelAdapter提供的辅助函数<br>
 * 通过{@link #notifyMessage(String, Object...)}把消息分发给已注册的远程回调，
 * 通过{@link #registerModel}等函数注册模块。<br>
 * {@link #notifyMessageSync(String, ComplexData)}只限于框架内部调用。
 */
public class RemoteModelHelper {

    /**
     * Until setLogTag is called this logger has no tag, so only its error output appears.
     */
    private static MVCLog mvcLog = new MVCLog();
    private static String logTag;

    private static IView view;
    private static IModel model;
    private static MVCCreator mvcCreator;

    /**
     * mCallbacks delivers the calls, and mClients records each callback binder's name.
     * Registration and unregistration update both so they stay in step.
     */
    private static RemoteCallbackList<IRemoteModelCallback> mCallbacks = new RemoteCallbackList<IRemoteModelCallback>();
    private static ArrayList<Client> mClients = new ArrayList<Client>();

    /**
     * A single worker runs broadcasts one at a time, in the order they were submitted.
     */
    private static ExecutorService notifyThreadPool = Executors.newFixedThreadPool(1);

    /**
     * The tag is also kept for the MVCCreator built in createMVC, so it only applies there if set
     * before the first registerModel.
     */
    public static void setLogTag(String tag) {
        logTag = tag;
        mvcLog.setLogTag(logTag);
    }

    public static boolean registerCallback(IRemoteModelCallback cb) {
        return registerCallback(cb, null);
    }

    /**
     * A binder that is already listed returns false without registering again. The client entry is
     * added before linkToDeath, and removed again if linking fails. Otherwise the result of
     * RemoteCallbackList.register is returned.
     */
    public static boolean registerCallback(IRemoteModelCallback cb, String tag) {
        if (cb == null) throw new NullPointerException();
        mvcLog.i("registerCallback: " + cb);
        IBinder iBinder = cb.asBinder();
        if (!isClientRegister(iBinder)) {
            registerClient(iBinder, tag);
            try {
                iBinder.linkToDeath(new DeathRecipientHandler(cb), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                unregisterClient(iBinder);
                return false;
            }
            return mCallbacks.register(cb);
        }
        return false;
    }

    /**
     * This is also reached from binderDied, which drops the name entry together with the callback.
     */
    public static boolean unregisterCallback(IRemoteModelCallback cb) {
        if (cb == null) throw new NullPointerException();
        mvcLog.i("unregisterCallback: " + cb);
        unregisterClient(cb.asBinder());
        return mCallbacks.unregister(cb);
    }

    /**
     * Names are compared with equals, so clients registered without a tag never match.
     */
    public static boolean isClientRegister(String tag) {
        if (tag == null) throw new NullPointerException();
        synchronized (RemoteModelHelper.class) {
            for (Client client : mClients) {
                if (tag.equals(client.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class DeathRecipientHandler implements IBinder.DeathRecipient {
        private IRemoteModelCallback callback;

        public DeathRecipientHandler(IRemoteModelCallback cb) {
            callback = cb;
        }

        @Override
        public void binderDied() {
            unregisterCallback(callback);
        }
    }

    /**
     * Pairs a callback binder, matched by identity, with its registration name, which may be null.
     */
    private static class Client {
        private IBinder binder;
        private String name;

        public Client(IBinder binder, String name) {
            this.binder = binder;
            this.name = name;
        }
    }

    private static void registerClient(IBinder binder, String name) {
        synchronized (RemoteModelHelper.class) {
            mClients.add(new Client(binder, name));
            mvcLog.i("registerClient: " + binder + ", " + name);
        }
    }

    /**
     * Only the first entry with the same binder instance is removed. The break right after the
     * list removal stops the loop before iterator.next() would fail with
     * ConcurrentModificationException.
     */
    private static void unregisterClient(IBinder binder) {
        synchronized (RemoteModelHelper.class) {
            Iterator<Client> iterator = mClients.iterator();
            while (iterator.hasNext()) {
                Client client = iterator.next();
                if (client.binder == binder) {
                    mClients.remove(client);
                    mvcLog.i("unregisterClient: " + client.binder + ", " + client.name);
                    break;
                }
            }
        }
    }

    private static boolean isClientRegister(IBinder binder) {
        synchronized (RemoteModelHelper.class) {
            for (Client client : mClients) {
                if (binder == client.binder) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns null both for an unknown binder and for one registered without a name.
     */
    private static String getClientName(IBinder binder) {
        synchronized (RemoteModelHelper.class) {
            for (Client client : mClients) {
                if (binder == client.binder) {
                    return client.name;
                }
            }
            return null;
        }
    }


    /**
     * Wraps one broadcast's arguments. It runs as a task on notifyThreadPool and is never started
     * as its own thread.
     */
    private static class NotifyThread extends Thread {

        private HashMap<String, String> actionInfos;
        private String[] clients;
        private ComplexData complexData;

        public NotifyThread(HashMap<String, String> info, String[] clientArray, ComplexData data) {
            actionInfos = info;
            clients = clientArray;
            complexData = data;
        }

        @Override
        public void run() {
            notifyMessage(actionInfos, clients, complexData);
        }
    }

    /**
     * String.valueOf stores a null action name as "null". A null client list means every
     * registered callback receives the message.
     */
    public static void notifyMessage(String actionName, Object... datas) {
        HashMap<String, String> actionInfos = new HashMap<String, String>();
        actionInfos.put(Subjecter.ACTION_NAME, String.valueOf(actionName));
        ComplexData complexData = new ComplexData(datas);
        notifyThreadPool.submit(new NotifyThread(actionInfos, null, complexData));
    }

    /**
     * Only callbacks whose registered name appears in clients receive the message, though
     * callbacks registered without a name are still included.
     */
    public static void notifyMessage(String actionName, String[] clients, Object... datas) {
        HashMap<String, String> actionInfos = new HashMap<String, String>();
        actionInfos.put(Subjecter.ACTION_NAME, String.valueOf(actionName));
        ComplexData complexData = new ComplexData(datas);
        notifyThreadPool.submit(new NotifyThread(actionInfos, clients, complexData));
    }

    /**
     * The class lock serialises this with client registration and keeps beginBroadcast and
     * finishBroadcast paired. Example: with clients {"a","b"}, a callback named "c" is skipped and
     * an unnamed one still receives. An empty array skips every named callback.
     */
    private static synchronized void notifyMessage(HashMap<String, String> actionInfos, String[] clients, ComplexData complexData) {
        if (mCallbacks != null) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    IRemoteModelCallback broadcastItem = mCallbacks.getBroadcastItem(i);
                    if (broadcastItem != null) {
                        boolean haveClient = false;
                        String clientName = getClientName(broadcastItem.asBinder());
                        if (clients != null && clientName != null) {
                            for (String client : clients) {
                                if (clientName.equals(client)) {
                                    haveClient = true;
                                    break;
                                }
                            }
                        } else {
                            haveClient = true;
                        }
                        if (haveClient) {
                            broadcastItem.notifyMessage(actionInfos, complexData);
                        }
                    }
                } catch (Throwable t) {
                    mvcLog.e(t);
                }
            }
            mCallbacks.finishBroadcast();
        } else {
            mvcLog.e("notifyMessage failed: mCallbacks is null");
        }
    }

    /**
     * Builds the MVC only once, guarded by mvcCreator, and gives it view and model instances that
     * override nothing.
     */
    private static void createMVC() {
        if (mvcCreator == null) {
            view = new IView() {
            };
            model = new IModel() {
            };
            mvcCreator = new MVCCreator();
            mvcCreator.setLogTag(logTag);
            mvcCreator.createMVC(model, view);
        }
    }

    public static Subjecter.Register registerModel(IModelInterface modelInterface) {
        createMVC();
        if (model != null) {
            return model.registerModel(modelInterface);
        }
        return null;
    }

    /**
     * Before any registerModel has created the MVC, model is null and this does nothing.
     */
    public static void unregisterModel(IModelInterface modelInterface) {
        if (model != null) {
            model.unregisterModel(modelInterface);
        }
    }

    public static boolean isModelRegister(IModelInterface modelInterface) {
        if (model != null) {
            return model.isModelRegister(modelInterface);
        }
        return false;
    }

    public static Subjecter.Register registerModel(IInterface modelInterface, Class<?>... interfaces) {
        createMVC();
        if (model != null) {
            return model.registerModel(modelInterface, interfaces);
        }
        return null;
    }

    public static void unregisterModel(IInterface modelInterface) {
        if (model != null) {
            model.unregisterModel(modelInterface);
        }
    }

    public static boolean isModelRegister(IInterface modelInterface) {
        if (model != null) {
            return model.isModelRegister(modelInterface);
        }
        return false;
    }

    /**
     * Returns null if no MVC has been created yet.
     */
    public static Subjecter.Unregister unregisterModels() {
        if (model != null) {
            return model.unregisterModels();
        }
        return null;
    }

    /**
     * Called by the service binder. It returns null until registerModel has created the view.
     */
    static Object notifyMessageSync(String actionName, ComplexData complexData) {
        if (view != null) {
            return view.notifyMessage(actionName, complexData, Subjecter.TYPE_VIEW, true);
        }
        return null;
    }
}
