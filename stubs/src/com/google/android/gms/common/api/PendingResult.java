/*
 * Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the answer
 * to a command, set once by whoever runs the command and handed to the callback on the main thread,
 * whichever of the two comes first.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private R mResult;
    private ResultCallback<? super R> mCallback;

    public synchronized void setResult(R result) {
        mResult = result;
        deliver();
    }

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        mCallback = callback;
        deliver();
    }

    private void deliver() {
        if (mResult != null && mCallback != null) {
            final R result = mResult;
            final ResultCallback<? super R> callback = mCallback;
            mCallback = null;
            mMainHandler.post(() -> callback.onResult(result));
        }
    }
}
