package com.valvavia.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 广播工具类
 */
public class BroadcastUtil {

    /**
     * 不用实例化该工具类
     */
    private BroadcastUtil() {
        // All members are static; this also fails any reflective instantiation.
        throw new RuntimeException("Do not need instantiate!");
    }

    @NonNull
    public static LocalBroadcastManager getLocalBroadcastManager(@NonNull Context context) {
        // LocalBroadcastManager delivers only to receivers registered through it in this process.
        // Its receivers and broadcasts do not mix with Context.registerReceiver or sendBroadcast.
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * 创建IntentFilter
     *
     * @param actions 多个过滤广播名
     * @return 未传入广播名时返回 null
     */
    @Nullable
    public static IntentFilter createIntentFilter(@NonNull String... actions) {
        // Returns null when no action is given, so callers must check before registering.
        IntentFilter intentFilter = null;
        if (actions.length > 0) {
            intentFilter = new IntentFilter();
            for (String action : actions) {
                intentFilter.addAction(action);
            }
        }
        return intentFilter;
    }

    /**
     * 注册广播接收者
     *
     * @param context    上下文
     * @param receiver   接收者
     * @param intentFilter 发出广播过滤
     */
    public static void registerReceiver(@NonNull Context context, @NonNull BroadcastReceiver receiver, @NonNull IntentFilter intentFilter) {
        getLocalBroadcastManager(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * 注册广播接收者
     *
     * @param context    上下文
     * @param receiver   接收者
     * @param actions 触发广播过滤
     */
    public static void registerReceiverForActions(@NonNull Context context, @NonNull BroadcastReceiver receiver, @NonNull String... actions) {
        IntentFilter intentFilter = createIntentFilter(actions);
        // With no actions, nothing is registered and no error is raised.
        if (null != intentFilter) {
            registerReceiver(context, receiver, intentFilter);
        }
    }

    /**
     * 发送广播
     *
     * @param context 上下文
     * @param intent  意图
     */
    public static void sendBroadcast(@NonNull Context context, @NonNull Intent intent) {
        getLocalBroadcastManager(context).sendBroadcast(intent);
    }

    /**
     * 发送广播
     *
     * @param context    上下文
     * @param action action
     */
    public static void sendBroadcastAction(@NonNull Context context, @NonNull String action) {
        sendBroadcast(context, new Intent(action));
    }


    /**
     * 发送同步广播
     *
     * @param context 上下文
     * @param intent  意图
     */
    public static void sendBroadcastSync(@NonNull Context context, @NonNull Intent intent) {
        // Receivers run on the calling thread before this returns, unlike sendBroadcast.
        getLocalBroadcastManager(context).sendBroadcastSync(intent);
    }

    public static void sendBroadcastSyncAction(@NonNull Context context, @NonNull String action) {
        sendBroadcastSync(context, new Intent(action));
    }

    /**
     * 取消接收者广播
     *
     * @param context  上下文
     * @param receiver 接收者
     */
    public static void unregisterReceiver(@NonNull Context context, BroadcastReceiver receiver) {
        // Receivers must be unregistered through the same local manager they were registered with.
        getLocalBroadcastManager(context).unregisterReceiver(receiver);
    }
}
