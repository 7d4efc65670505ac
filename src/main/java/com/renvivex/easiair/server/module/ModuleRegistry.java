/*
 * Holds two process-wide maps, one of ConnectionChannel listeners and one of BaseModule instances,
 * both keyed by a subscriber class's simple name joined to an instance key with an underscore.
 * notifyListener forwards an action to the channel registered under the same class and key;
 * FileTransferModule, for example, reaches its CommandModule channel this way. Lookups by class
 * scan key prefixes and getModulesBySuffix scans key suffixes, so both depend on this key format.
 */
package com.renvivex.easiair.server.module;

import android.support.annotation.NonNull;

import com.renvivex.core.bus.Event;
import com.renvivex.subscriber.BaseSubscriber;
import com.renvivex.easiair.server.connection.ConnectionChannel;
import com.renvivex.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleRegistry {

    private static final String TAG = ModuleRegistry.class.getSimpleName();
    private static volatile ModuleRegistry instance;

    private ConcurrentHashMap<String, ConnectionChannel> listeners;
    private ConcurrentHashMap<String, BaseModule> modules;

    private ModuleRegistry() {
        listeners = new ConcurrentHashMap<>();
        modules = new ConcurrentHashMap<>();
    }


    public static ModuleRegistry getInstance() {
        if (instance == null) {
            synchronized (ModuleRegistry.class) {
                if (instance == null) {
                    instance = new ModuleRegistry();
                }
            }
        }
        return instance;
    }


    private ConnectionChannel getListener(@NonNull Class<? extends BaseSubscriber> clz, String key) {
        String fullKey = buildKey(clz, key);
        synchronized (listeners) {
            return listeners.get(fullKey);
        }
    }

    /**
     * For example, CommandModule with key "abc" gives "CommandModule_abc".
     */
    private String buildKey(Class<? extends BaseSubscriber> clz, String key) {
        return clz.getSimpleName() + "_" + key;
    }


    public void registerListener(@NonNull Class<? extends BaseSubscriber> clz, String key, @NonNull
            ConnectionChannel logic) {
        String fullKey = buildKey(clz, key);
        listeners.put(fullKey, logic);
        Logger.d(TAG, "registerListener key:" + fullKey + ", listener:" + logic);
    }

    public void unregisterListener(@NonNull Class<? extends BaseSubscriber> clz, String key) {
        String fullKey = buildKey(clz, key);
        listeners.remove(fullKey);
        Logger.d(TAG, "unregisterListener key:" + fullKey);
    }

    /**
     * When no channel is registered under the key, the miss is logged and the action is dropped
     * rather than kept.
     */
    public void notifyListener(@NonNull Class<? extends BaseSubscriber> clz, String key, @NonNull
            Event action, Object... params) {
        String fullKey = buildKey(clz, key);

        ConnectionChannel channel = getListener(clz, key);
        if (channel != null) {
            Logger.d(TAG, "notifyForeGround key:" + fullKey + ", action:" + action.getFullKey());
            channel.send2(action, params);
        } else {
            Logger.f(TAG, "notifyForeGround logic is null. key:" + fullKey + ", action:"
                    + action.getFullKey());
        }
    }


    /**
     * The module is stored under its own getModuleId, so unregisterModule must be given that same
     * id. Registering again with the same class and id replaces the earlier module.
     */
    public void registerModule(@NonNull Class<? extends BaseSubscriber> clz, @NonNull BaseModule
            module) {
        String key = buildKey(clz, module.getModuleId());
        modules.put(key, module);
        Logger.d(TAG, "addModule key:" + key + ", module:" + module.getClass().getSimpleName());
    }

    public void unregisterModule(@NonNull Class<? extends BaseSubscriber> clz, String key) {
        String fullKey = buildKey(clz, key);
        modules.remove(fullKey);
        Logger.d(TAG, "removeModule key:" + fullKey);
    }

    public BaseModule getModule(@NonNull Class<? extends BaseSubscriber> clz, String key) {
        String fullKey = buildKey(clz, key);
        synchronized (modules) {
            return modules.get(fullKey);
        }
    }

    /**
     * Matches on key prefix and returns every module registered under that class name. Each is
     * cast unchecked to T, so a wrong T only fails where the caller uses an element.
     */
    public <T> List<T> getModules(@NonNull Class<? extends BaseSubscriber> clz) {
        String childKey = clz.getSimpleName();

        List<T> res = new ArrayList<>();
        synchronized (modules) {
            for (String orig : modules.keySet()) {
                BaseModule module = modules.get(orig);
                if (orig.startsWith(childKey) && module != null) {
                    res.add((T) module);
                }
            }
        }
        return res;
    }

    /**
     * Matches the instance-key end of the stored keys; for example, suffix "abc" returns modules
     * registered with key "abc" under any class.
     */
    public List<BaseModule> getModulesBySuffix(String suffix) {
        List<BaseModule> res = new ArrayList<>();
        synchronized (modules) {
            for (String orig : modules.keySet()) {
                BaseModule module = modules.get(orig);
                if (orig.endsWith(suffix) && module != null) {
                    res.add(module);
                }
            }
        }
        return res;
    }

    /**
     * Scans the keys without a lock, relying on ConcurrentHashMap's weakly consistent iteration.
     */
    public boolean hasNoModule(@NonNull Class<? extends BaseSubscriber> clz) {
        String childKey = clz.getSimpleName();
        for (String orig : modules.keySet()) {
            if (orig.startsWith(childKey)) {
                return false;
            }
        }
        return true;
    }

}
