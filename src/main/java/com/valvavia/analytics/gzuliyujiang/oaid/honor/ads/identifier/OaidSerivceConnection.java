/*
 * ServiceConnection that hands the connected service's IBinder to one waiting caller.
 * onServiceConnected pushes the binder onto a one-slot queue through a shared pool, and takeBinder
 * blocks on that queue until the binder arrives. This lets the binding callback and the waiting
 * caller run on different threads.
 */
package com.valvavia.analytics.gzuliyujiang.oaid.honor.ads.identifier;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OaidSerivceConnection implements ServiceConnection {

    /**
     * Shared by all connections: no core threads, up to three workers that end after 60 idle
     * seconds, and 2048 queued tasks. Tasks beyond that limit are silently dropped.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            3,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(2048),
            new ThreadPoolExecutor.DiscardPolicy());

    public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);
    public boolean taken = false;

    private void offerBinder(IBinder binder) {
        try {
            Log.d("Honor_AD_ID", "OaidSerivceConnection onServiceConnected " + System.currentTimeMillis());
            // Unlike put, offer returns false instead of blocking when the single slot is already
            // full, so a second binder arriving before take is dropped.
            this.binderQueue.offer(binder);
        } catch (Throwable e) {
            Log.e("Honor_AD_ID", "OaidSerivceConnection onServiceConnected  " + e.getMessage());
        }
    }

    /**
     * Blocks until the service binder arrives; may only be called once.
     */
    public IBinder takeBinder() throws InterruptedException {
        if (this.taken) {
            throw new IllegalStateException();
        } else {
            this.taken = true;
            return this.binderQueue.take();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d("Honor_AD_ID", "OaidSerivceConnection onServiceConnected");

        executor.execute(() -> offerBinder(iBinder));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d("Honor_AD_ID", "OaidSerivceConnection onServiceDisconnected " + System.currentTimeMillis());
    }
}
