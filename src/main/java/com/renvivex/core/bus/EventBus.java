/*
 * Singleton hub that routes events to Sender listeners and manages module subscribers. post queues
 * a DispatchTask on the core pool, whose worker calls distribute to find the listeners stored
 * under the event's key and call send on each, all while holding the listenerCache lock. Modules
 * are BaseSubscriber instances created by reflection and stored under their class simple name,
 * prefixed with a name for named ones. They are started and stopped together through onStart and
 * onStop, and on removal they are dropped from every listener list. A separate helper pool runs
 * arbitrary runnables, and plain Subscriber objects are only kept in a synchronized set.
 */
package com.renvivex.core.bus;

import android.text.TextUtils;
import android.util.Log;

import com.renvivex.callback.Sender;
import com.renvivex.callback.Subscriber;
import com.renvivex.core.concurrent.MultiValueCache;
import com.renvivex.core.concurrent.PriorityThreadFactory;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.subscriber.NamedSubscriber;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * default event dispatch logic handler
 */
public class EventBus {

    private static final String TAG = EventBus.class.getSimpleName();
    /**
     * The maximum size of corePool.
     */
    private static final int CORE_POOL_MAX_THREADS = 1;

    /**
     * With 4 processors, CORE_POOL_SIZE is 5 and MAX_POOL_SIZE is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;

    private ThreadPoolExecutor corePool;
    private ThreadPoolExecutor helperPool;

    /**
     * default threads is 1, for the sending task.
     *
     */
    private EventBus() {
        init();
    }

    public static EventBus getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void init() {
        // The pool has 0 core threads and a maximum of 1. ThreadPoolExecutor still starts one
        // worker when a task is queued while none is alive, so posted events run one at a time in
        // submission order.
        corePool = createExecutor(0, CORE_POOL_MAX_THREADS, "CorePoolExecutor");
        helperPool = createExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, "HelperPoolExecutor");
        // These collections are created here, not where they are declared. Subscriber and listener
        // calls rely on init having run, which the private constructor ensures.
        subscribers = Collections.synchronizedSet(new HashSet<>());
        listenerCache = new MultiValueCache<>();
    }

    private ThreadPoolExecutor createExecutor(int corePoolSize, int maxPoolSize, String name) {
        // An idle thread beyond the core size ends after a one-second keep-alive; tasks the
        // executor cannot accept go to RejectedTaskHandler.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(
                        name), new RejectedTaskHandler(this));
    }

    public void onStart() {
        startAll();
    }

    public void onStop() {
        stopAll();
    }

    /**
     * bus with subscriber events
     */
    private Set<Subscriber> subscribers;

    public Set<Subscriber> getSubscribers() {
        return subscribers;
    }

    public void addSubscriber(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void removeSubscriber(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void register(Subscriber subscriber) { addSubscriber(subscriber); }

    public void unregister(Subscriber subscriber) { removeSubscriber(subscriber); }

    /**
     * bus with module events
     */
    private final ConcurrentMap<String, BaseSubscriber> modules = new ConcurrentHashMap<String, BaseSubscriber>();
    private MultiValueCache<String, Sender> listenerCache;

    private String buildKey(String id, String name) {
        // buildKey("open","a") gives "a:open", the same form as Event.getFullKey, so event keys
        // and listener keys line up.
        return name != null ? (name + ":" + id) : id;
    }

    @SuppressWarnings("unchecked")
    private <T> T findModule(Class<? extends BaseSubscriber> clazz, String name) {
        // The cast is unchecked: a wrong T shows up as a ClassCastException at the caller, and a
        // class that was never registered yields null.
        Object obj = modules.get(buildKey(clazz.getSimpleName(), name));
        return (T) obj;
    }

    public <T> T getModule(Class<? extends BaseSubscriber> clazz) {
        synchronized (modules) {
            return findModule(clazz, null);
        }
    }

    public <T> T getModule(Class<? extends NamedSubscriber> clazz, String name) {
        synchronized (modules) {
            return findModule(clazz, name);
        }
    }

    @SuppressWarnings("unchecked")
    private void createModule(Class<? extends BaseSubscriber> clazz, String name) {
        boolean flag = false;
        // If the key already exists, nothing is created, so registering the same class and name
        // twice keeps the first instance.
        for (String key : modules.keySet()) {
            if (key.equals(buildKey(clazz.getSimpleName(), name))) {
                flag = true;
                break;
            }
        }
        if (flag) return;
        BaseSubscriber m = null;
        try {
            if (name == null) {
                // This needs a public constructor taking an EventBus; if it is missing, the catch
                // below leaves the module unregistered.
                Constructor<? extends BaseSubscriber> con = clazz.getConstructor(getClass());
                m = con.newInstance(this);
            } else {
                Constructor<? extends BaseSubscriber> con = clazz.getConstructor(getClass(),
                        name.getClass());
                // Named modules need a public (EventBus, String) constructor.
                m = (NamedSubscriber) con.newInstance(this, name);
            }
        } catch (Exception e) {
            m = null;
            e.printStackTrace();
        }
        // putIfAbsent keeps an instance stored by a concurrent call after the scan above, and the
        // new one is discarded.
        if (m != null) modules.putIfAbsent(buildKey(clazz.getSimpleName(), name), m);
    }

    public void registerModule(Class<? extends BaseSubscriber> clazz) {
        createModule(clazz, null);
    }


    public void registerModule(Class<? extends NamedSubscriber> clazz, String name) {
        createModule(clazz, name);
    }

    private void destroyModule(Class<? extends BaseSubscriber> clazz, String name) {
        // The module is stopped and removed from every listener list, so events no longer reach
        // it.
        BaseSubscriber m = modules.remove(buildKey(clazz.getSimpleName(), name));
        if (m != null) {
            m.onStop();
            synchronized (listenerCache) {
                listenerCache.removeValueFromAll(m);
            }
        }
    }

    public void unregisterModule(Class<? extends BaseSubscriber> clazz) {
        destroyModule(clazz, null);
    }


    public void unregisterModule(Class<? extends NamedSubscriber> clazz, String name) {
        destroyModule(clazz, name);
    }

    private void startAll() {
        for (Map.Entry<String, BaseSubscriber> en : modules.entrySet()) {
            en.getValue().onStart();
        }
    }

    private void stopAll() {
        for (Map.Entry<String, BaseSubscriber> en : modules.entrySet()) {
            en.getValue().onStop();
        }
    }

    void distribute(Event event, Object... args) {
        if (event != null) {
            // Event("open","a") looks up "a:open", which matches a listener added with name "a"
            // and action "open".
            String key = buildKey(event.getAction(), event.getKey());
            // The lock is held while each send runs, so addListener and destroyModule wait until
            // every listener for this event has returned.
            synchronized (listenerCache) {
                if (!TextUtils.isEmpty(key) && listenerCache.containsKey(key)) {
                    List<Sender> list = listenerCache.getValues(key);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).send(event, args);
                        }
                    }
                } else {
                    // A key with no listeners, including the null key of an event that has neither
                    // action nor key, is only logged and the event is dropped.
                    Log.e(TAG, "onDistributeLogic not find this logic from key:" + key);
                }
            }
        }
    }

    public void addListener(Sender listener, List<String> actions) {
        addListener(listener, null, actions);
    }

    public void addListener(Sender listener, String name, List<String> actions) {
        // A null listener or null list is ignored, as is each null action; MultiValueCache.add
        // skips a listener already stored under that key.
        if (listener != null && actions != null) {
            for (String action : actions) {
                if (action != null) {
                    synchronized (listenerCache) {
                        listenerCache.add(buildKey(action, name), listener);
                    }
                }
            }
        }
    }

    public void post(Event event, Object... objects) {
        // This returns at once; delivery happens later on the core pool thread.
        corePool.execute(new DispatchTask(this, event,
                objects));
    }

    public void dispatch(Event event, Object... objects) { post(event, objects); }

    public void postRunnable(Runnable runnable) {
        if (runnable != null) {
            // Helper work runs on a separate pool from event delivery.
            helperPool.execute(runnable);
        }
    }

    /**
     * JVM class initialization creates INSTANCE once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final EventBus INSTANCE = new EventBus();
    }
}
