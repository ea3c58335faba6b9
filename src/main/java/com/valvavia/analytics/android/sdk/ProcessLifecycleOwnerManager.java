/*
 * Bridges the androidx ProcessLifecycleOwner to HeartBeatManager: each process ON_START calls
 * HeartBeatManager.foreground with the application context and the callbacks' session-timeout
 * flag, and each ON_STOP calls background. Configuration lives in fields of one lazily created
 * instance, and both the registration checks and the observer read them. Registration is skipped
 * outside the main process, and failures are caught and logged rather than thrown to the caller.
 */
package com.valvavia.analytics.android.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.valvavia.analytics.android.sdk.util.SensorsDataUtils;

/**
 * Singleton that turns process-wide foreground and background changes into HeartBeatManager
 * calls. setDependSupportParams must run before addProcessObserver, or nothing is observed.
 */
public class ProcessLifecycleOwnerManager {

    /**
     * Set by setDependSupportParams and read both when registering and on each foreground event,
     * so a later call changes what an existing observer uses.
     */
    private Context context;
    private String mainProcessName;
    private SensorsDataActivityLifecycleCallbacks sensorsDataActivityLifecycleCallbacks;
    private static final String TAG = "ProcessLifecycleOwnerManager";


    /**
     * Holder idiom: the JVM loads this nested class on the first getInstance call, and class
     * initialization guarantees the instance is built exactly once.
     */
    private static class ProcessLifecycleOwnerManagerHolder {
        private static final ProcessLifecycleOwnerManager sInstance = new ProcessLifecycleOwnerManager();
    }

    public static ProcessLifecycleOwnerManager getInstance() {
        return ProcessLifecycleOwnerManagerHolder.sInstance;
    }

    private ProcessLifecycleOwnerManager() {

    }

    /**
     * 后台
     */
    private void processBackground() {
        try {
            HeartBeatManager.getInstance().background();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 前台
     */
    private void processForeground() {
        try {
            // A later setDependSupportParams call can replace context with null, because context
            // is overwritten unconditionally. This line would then throw, and the catch below
            // absorbs the exception. The callbacks field cannot be cleared once set.
            HeartBeatManager.getInstance().foreground(context.getApplicationContext(), sensorsDataActivityLifecycleCallbacks.isSessionTimeOutWithBefore());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Observes the process lifecycle (main process only) and forwards foreground/background changes.
     */
    public void addProcessObserver() {
        try {
            if (sensorsDataActivityLifecycleCallbacks == null || context == null) {
                SALog.d(TAG, "Depend Support Params Not Set");
                return;
            }

            if (!SensorsDataUtils.isMainProcess(context, mainProcessName)) {
                SALog.d(TAG, "Not Main Process,Not Observer");
                return;
            }

            // The anonymous observer captures this singleton, so it reads the field values current
            // at event time rather than those at registration. Events other than ON_START and
            // ON_STOP fall to default.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    try {
                        switch (event) {
                            case ON_START:
                                SALog.d(TAG, "processForeground Application 前台 ");
                                processForeground();
                                break;
                            case ON_STOP:
                                SALog.d(TAG, "processBackground Application 后台 ");
                                processBackground();

                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        SALog.d(TAG, "Listener Observer Exception " + e.getMessage());
                    }
                }
            });

            SALog.i(TAG, "addProcessObserver Success ");
        } catch (Throwable e) {
            SALog.d(TAG, "addProcessObserver Exception " + e.getMessage());
        }
    }

    public void setDependSupportParams(Context context, String mainProcessName, SensorsDataActivityLifecycleCallbacks sensorsDataActivityLifecycleCallbacks) {
        this.context = context;
        this.mainProcessName = mainProcessName;

        // A null callbacks argument keeps the one stored earlier, while context and
        // mainProcessName are overwritten even when null.
        if (sensorsDataActivityLifecycleCallbacks != null) {
            this.sensorsDataActivityLifecycleCallbacks = sensorsDataActivityLifecycleCallbacks;
        }
    }

}
