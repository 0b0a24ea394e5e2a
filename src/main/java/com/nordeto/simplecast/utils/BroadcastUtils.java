package com.nordeto.simplecast.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordeto.simplecast.model.ActionInvocationResult;

/**
 * Sends action invocation results as in-process broadcasts; only receivers registered with
 * LocalBroadcastManager see them.
 */
public class BroadcastUtils {

    /**
     * Broadcast the action invocation result.
     *
     * @param context              The broadcast Context.
     * @param action               The action invocation action.
     * @param result               The action invocation result.
     * @param errorCodeOrErrorDesc The action invocation error code or error description, if error occurred.
     */
    public static void broadcastActionInvocationResultIntent(@NonNull final Context context,
                                                             @NonNull final String action,
                                                             @NonNull final ActionInvocationResult result,
                                                             @Nullable final String errorCodeOrErrorDesc) {

        final Intent intent = new Intent();
        intent.setAction(action);
        // Receivers read these two extras by their exact key strings, so keep the keys in sync
        // with the receiving side.
        intent.putExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT", result);
        intent.putExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT_MESSAGE", errorCodeOrErrorDesc);

        // The application context is used to get the process-wide LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
