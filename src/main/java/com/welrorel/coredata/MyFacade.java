/*
 * Acts as a PureMVC multicore Facade bound to the core key "AFS" and reached through the lazily
 * created singleton from get(). Every mediator and proxy registered through it has its name
 * recorded, so destroy() can remove each one, then the core, and finally reset the singleton. It
 * also holds a static Context and a single xUtils DbManager opened by initDB; that database
 * survives destroy(). The sendUINotification overloads pass notifications to ThreadHelper,
 * optionally after a delay. The sendAsyncNotification overloads send each notification on a
 * freshly started Thread.
 */
package com.welrorel.coredata;

import android.content.Context;

import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class MyFacade extends Facade{

    /**
     * Core key given to the base Facade and later to removeCore in destroy(); both must use the
     * same value.
     */
    public final static String NAME = "AFS";

    /**
     * Only the keys matter here; every value stored is "". The maps act as name sets, so
     * registering the same name twice keeps one entry.
     */
    private HashMap<String, String> _views;
    private HashMap<String, String> _models;

    private static Context _context;
    private static MyFacade _instance;
    private static DbManager _db;

    /**
     * Raw HashMap construction is what triggers the unchecked warning being suppressed.
     */
    @SuppressWarnings("unchecked")
    public MyFacade() {
        super(NAME);
        _views  = new HashMap();
        _models = new HashMap();
    }

    /**
     * Returns a new facade on the first call and again after destroy() has reset _instance to
     * null.
     */
    public static MyFacade get() {
        if(_instance == null) {
            _instance = new MyFacade();
        }
        return _instance;
    }

    /**
     * Removes every recorded mediator, then every recorded proxy, then the "AFS" core. Context and
     * instance are cleared last. _db is left open, so a later initDB call skips reopening.
     */
    public void destroy() {
        Iterator iter = _views.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            LogUtil.d("释放:" + key);
            super.removeMediator(key);
        }
        iter = _models.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            LogUtil.d("释放:" + key);
            super.removeProxy(key);
        }
        super.removeCore(NAME);
        _context = null;
        _instance = null;
        System.gc();
    }

    public static void setContext(Context ctx) {
        _context = ctx;
    }

    public static Context getContext() {
        return _context;
    }

    /**
     * The context is replaced on every call, but the database is opened only on the first one.
     * Later calls ignore their listener. The database is named "afs" at schema version 21.
     */
    public static void initDB(Context context, DbManager.DbUpgradeListener listener) {
        _context = context;
        if(_db == null) {
            DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                    .setDbName("afs")
                    .setDbVersion(21)
                    .setDbUpgradeListener(listener);
            _db = x.getDb(daoConfig);
        }
    }
    /**
     * Returns null after only logging an error if initDB has not run, so callers must call initDB
     * first.
     */
    public static DbManager getDB() {
        if(_db == null) {
            LogUtil.e("必须先调用MyFacade.initDB()初始化数据库");
        }
        return _db;
    }

    /**
     * The name is recorded before delegating so that destroy() can later remove this mediator by
     * name.
     */
    @Override
    public void registerMediator(IMediator mediator) {
        _views.put(mediator.getMediatorName(), "");
        super.registerMediator(mediator);
    }

    /**
     * The proxy name is recorded for the same reason, so destroy() can pass it to removeProxy.
     */
    @Override
    public void registerProxy(IProxy proxy) {
        _models.put(proxy.getProxyName(), "");
        super.registerProxy(proxy);
    }

    /**
     * Only this overload skips a null name; the other overloads pass the name through unchecked.
     */
    public void sendUINotification(final String name) {
        if(name != null) {
            ThreadHelper.run(new Runnable() {
                @Override
                public void run() {
                    sendNotification(name);
                }
            });
        }
    }
    /**
     * The delay t is handed to ThreadHelper.runDelay; the notification itself is sent from inside
     * the Runnable.
     */
    public void sendUINotification(final int t, final String name) {
        ThreadHelper.runDelay(t, new Runnable() {
            @Override
            public void run() {
                sendNotification(name);
            }
        });
    }
    public void sendUINotification(final int t, final String name, final Object obj) {
        ThreadHelper.runDelay(t, new Runnable() {
            @Override
            public void run() {
                sendNotification(name, obj);
            }
        });
    }
    public void sendUINotification(final int t, final String name, final Object obj, final String type) {
        ThreadHelper.runDelay(t, new Runnable() {
            @Override
            public void run() {
                sendNotification(name, obj, type);
            }
        });
    }
    public void sendUINotification(final String name, final Object obj) {
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                sendNotification(name, obj);
            }
        });
    }
    public void sendUINotification(final String name, final Object obj, final String type) {
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                sendNotification(name, obj, type);
            }
        });
    }
    /**
     * Waits via ThreadHelper.runDelay, then calls the single-argument overload, which starts yet
     * another Thread to send.
     */
    public void sendAsyncNotification(final int t, final String notificationName) {
        ThreadHelper.runDelay(t, new Runnable() {
            @Override
            public void run() {
                sendAsyncNotification(notificationName);
            }
        });
    }
    /**
     * Starts a new Thread for each call, so observers run on that thread and not on the caller's.
     */
    public void sendAsyncNotification(final String notificationName) {
        new Thread(new Runnable() {
            public void run() {
                sendNotification(notificationName);
            }
        }).start();
    }
    public void sendAsyncNotification(final String notificationName, final Object body) {
        new Thread(new Runnable() {
            public void run() {
                sendNotification(notificationName, body);
            }
        }).start();
    }
    public void sendAsyncNotification(final String notificationName, final Object body, final String type) {
        new Thread(new Runnable() {
            public void run() {
                sendNotification(notificationName, body, type);
            }
        }).start();
    }

}
