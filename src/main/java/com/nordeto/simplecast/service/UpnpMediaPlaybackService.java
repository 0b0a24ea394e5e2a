/*
 * Runs one UPnP playback session as a started service driven by command intents: onStartCommand
 * dispatches each action to a PlaybackManager, which is rebuilt on every setup and reports back
 * through the callback methods. Those callbacks, plus LastChange events forwarded as intents,
 * update mPlaybackState and are rebroadcast locally through UpnpPlaybackUtils and BroadcastUtils.
 * While playback runs, a java.util.Timer polls the elapsed playback time each second; commands and
 * transport-state changes start and stop it. Setting up over a running session takes two steps:
 * stop first, then set up again once a STOPPED state arrives.
 */
package com.nordeto.simplecast.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.nordeto.simplecast.manager.PlaybackManager;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.playback.PlaybackState;
import com.nordeto.simplecast.playback.UpnpPlayback;
import com.nordeto.simplecast.playback.UpnpPlaybackUtils;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.BroadcastUtils;
import com.nordeto.simplecast.utils.LogHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

/**
 * Older version of MediaPlaybackService, kept in the build with no place in the app. Today's
 * MediaNotificationManager serves MediaPlaybackService only, so this one shows no notification.
 * Holds one playback session. Commands arrive as start intents, and
 * PlaybackManager callbacks feed state back, which is rebroadcast locally.
 */
public class UpnpMediaPlaybackService extends Service implements PlaybackManager.PlaybackServiceCallback {

    private static final String TAG = LogHelper.makeLogTag(UpnpMediaPlaybackService.class);

    public static final String ACTION_SETUP_PLAYBACK = "com.nordeto.simplecast.ACTION_SETUP_PLAYBACK";
    public static final String ACTION_START_PLAYBACK = "com.nordeto.simplecast.ACTION_START_PLAYBACK";
    public static final String ACTION_STOP_PLAYBACK = "com.nordeto.simplecast.ACTION_STOP_PLAYBACK";
    public static final String ACTION_PAUSE_PLAYBACK = "com.nordeto.simplecast.ACTION_PAUSE_PLAYBACK";
    public static final String ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS = "com.nordeto.simplecast.ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS";

    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.nordeto.simplecast.ACTION_PLAYBACK_STATE_CHANGED";

    public static final String ACTION_START_TIMER = "com.nordeto.simplecast.ACTION_START_TIMER";
    public static final String ACTION_STOP_TIMER = "com.nordeto.simplecast.ACTION_STOP_TIMER";
    public static final String ACTION_TIME_ELAPSED = "com.nordeto.simplecast.ACTION_TIME_ELAPSED";

    public static final String ACTION_STOP_NOTIFICATION = "com.nordeto.simplecast.ACTION_STOP_NOTIFICATION";

    public static final String ACTION_HANDLE_SERVICE_EVENT = "com.nordeto.simplecast.ACTION_HANDLE_SERVICE_EVENT";

    private VideoItem mVideoItem;
    private PlaybackManager mPlaybackManager;
    /**
     * Starts at NONE so that the first setup request runs immediately instead of waiting for a
     * stop.
     */
    private PlaybackState mPlaybackState = PlaybackState.NONE;
    private Timer mTimer;
    private long mElapsedTime = 0;
    /**
     * Set when a setup request arrives while playback is started; the next STOPPED state consumes
     * it and triggers the deferred setup.
     */
    private boolean mSetupNeeded;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound; all interaction goes
        // through start intents and local broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so that no new poll is scheduled against the playback
        // manager once the UPnP and media server helper singletons are released.
        stopTimer();
        UpnpCoreHelper.getInstance(this).release();
        MediaServerHelper.getInstance(this).release();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A removed task stops playback on the renderer when a manager exists and then ends the
        // service.
        if (mPlaybackManager != null) {
            mPlaybackManager.handleStopRequest();
        }

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        LogHelper.d(TAG, "onStartCommand - intent=" + startIntent);
        // With START_STICKY the system can recreate the service after killing it and deliver a
        // null intent; this branch ends the service in that case instead of leaving it idle.
        if (startIntent == null) {
            LogHelper.d(TAG, "Null-Intent received. Stopping self.");
            stopSelf();
        } else if (ACTION_SETUP_PLAYBACK.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: SETUP PLAYBACK");
            mVideoItem = startIntent.getParcelableExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM");
            // The new item is stored first. Over a started session, the old session is stopped and
            // mSetupNeeded makes onPlaybackStateChanged run setup when STOPPED arrives; otherwise
            // setup runs at once.
            if (UpnpPlaybackUtils.isPlaybackStarted(mPlaybackState)) {
                mSetupNeeded = true;
                stopPlayback();
            } else {
                setupPlayback();
                mSetupNeeded = false;
            }
        } else if (ACTION_START_PLAYBACK.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: START PLAYBACK");
            // Play, pause and seek are dropped when no manager exists, so they do nothing before
            // the first setup.
            if (mPlaybackManager != null) {
                mPlaybackManager.handlePlayRequest();
            }
        } else if (ACTION_STOP_PLAYBACK.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: STOP PLAYBACK");
            stopPlayback();
        } else if (ACTION_PAUSE_PLAYBACK.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: PAUSE PLAYBACK");
            if (mPlaybackManager != null) {
                mPlaybackManager.handlePauseRequest();
            }
        } else if (ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: SEEK TO PLAYBACK POSITION REL TIME SECONDS");
            if (mPlaybackManager != null) {
                // A missing extra yields 0 seconds.
                int timeInSeconds = startIntent.getIntExtra("com.nordeto.simplecast.EXTRA_TIME_SECONDS", 0);
                mPlaybackManager.handleSeekToPlaybackPositionRequest(timeInSeconds);
            }
        } else if (ACTION_START_TIMER.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: START TIMER");
            startNewTimer();
        } else if (ACTION_STOP_TIMER.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: STOP TIMER");
            stopTimer();
        } else if (ACTION_STOP_NOTIFICATION.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: STOP NOTIFICATION");
        } else if (ACTION_HANDLE_SERVICE_EVENT.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "Service received command: HANDLE SERVICE EVENT");
            String lastChangeString = startIntent.getStringExtra("com.nordeto.simplecast.EXTRA_LASTCHANGE_STRING");
            handleLastChangeEvent(lastChangeString);
        } else {
            LogHelper.d(TAG, "Service received intent: " + startIntent);
        }

        return START_STICKY;
    }

    @Override
    public void onMediaPlayerStateChanged(MediaPlayerState state) {
        // Maps by constant name, so every MediaPlayerState name must exist in PlaybackState or
        // valueOf throws IllegalArgumentException.
        onPlaybackStateChanged(PlaybackState.valueOf(state.name()));
    }

    @Override
    public void onMediaPlayerStateObtained(MediaPlayerState state) {
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
    }

    @Override
    public void onMuteStateObtained(boolean muted) {
    }

    public void onPlaybackStateChanged(PlaybackState state) {
        LogHelper.d(TAG, "onPlaybackStateChanged: " + state);
        // Every state change is stored and broadcast before the setup check, even a repeat of the
        // current state.
        mPlaybackState = state;
        UpnpPlaybackUtils.broadcastPlaybackStateChangedIntent(this, mPlaybackState);
        if (PlaybackState.STOPPED.equals(mPlaybackState)) {
            if (mSetupNeeded) {
                // Setup is posted to the main looper to run 500 ms after the STOPPED report, not
                // inside the callback; the flag is cleared only when the posted task runs, not
                // when it is posted.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    setupPlayback();
                    mSetupNeeded = false;
                }, 500);
            }
        }
    }

    @Override
    public void onError(String error) {
        LogHelper.e(TAG, error);
    }

    @Override
    public void onPlaybackTimeObtained(long elapsedTime) {
        mElapsedTime = elapsedTime;
        UpnpPlaybackUtils.broadcastTimeElapsedIntent(this, elapsedTime);
    }

    @Override
    public void onActionInvoked(String action, ActionInvocationResult actionInvocationResult, @Nullable String details) {
        BroadcastUtils.broadcastActionInvocationResultIntent(this, action, actionInvocationResult, details);
    }

    public VideoItem getVideoItem() {
        return mVideoItem;
    }

    public PlaybackState getPlaybackState() {
        return mPlaybackState;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }

    private void stopPlayback() {
        // mPlaybackState is not changed here; it changes only when a STOPPED state is reported to
        // onPlaybackStateChanged, which is also where a pending setup is started.
        stopTimer();
        if (mPlaybackManager != null) {
            mPlaybackManager.handleStopRequest();
        }
    }

    private void setupPlayback() {
        LogHelper.d(TAG, "Setting up playback");
        // Each setup builds a new PlaybackManager, replacing any previous manager.
        mPlaybackManager = new PlaybackManager(UpnpPlayback.getInstance(this), this);
        // Uses mVideoItem as stored by the latest setup intent, which is null if that intent
        // carried no item.
        mPlaybackManager.handleSetupRequest(mVideoItem);
    }

    private void startNewTimer() {
        // Cancelling any running timer first keeps a single poller, so repeated PLAYING events or
        // START_TIMER commands do not stack polls.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        // Poll the elapsed playback time once per second
        mTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own background thread, not the main thread; the
                        // manager is checked on each tick because it is absent before the first
                        // setup.
                        if (null != mPlaybackManager) {
                            mPlaybackManager.handleRequestPlaybackTime();
                        }
                    }
                },
                1000L,
                1000L
        );
    }

    private void stopTimer() {
        if (mTimer != null) {
            // Nulling the field lets startNewTimer and later stopTimer calls treat the timer as
            // absent, so calling this twice is harmless.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void handleLastChangeEvent(String lastChangeString) {
        // A null string, as when the intent lacked the extra, is ignored without touching any
        // state.
        if (null == lastChangeString) {
            return;
        }
        try {
            LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser(), lastChangeString);
            // A parsed LastChange whose string form is empty is taken as an event from another
            // service and dropped.
            if ("".equals(avTransportLastChange.toString())) {
                LogHelper.d(TAG, "Ignoring event that is not sent by AVTransport service.");
            } else {
                // Reads only instance ID 0; an event that carries no TransportState leaves the
                // state as it is.
                EventedValue tsValue = avTransportLastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
                if (null != tsValue) {
                    TransportState transportState = (TransportState) tsValue.getValue();
                    LogHelper.d(TAG, "TransportState: " + transportState.getValue());
                    // PAUSED_PLAYBACK maps to PAUSED and halts polling, PLAYING restarts polling,
                    // and TRANSITIONING changes the state without touching the timer; other
                    // states, such as NO_MEDIA_PRESENT, are only logged.
                    if (TransportState.STOPPED.equals(transportState)) {
                        // A STOPPED report is acted on only while playback counts as started, so
                        // STOPPED events after the first do not rebroadcast or re-trigger a
                        // pending setup.
                        if (UpnpPlaybackUtils.isPlaybackStarted(mPlaybackState)) {
                            EventedValue tsStatusValue = avTransportLastChange.getEventedValue(0, AVTransportVariable.TransportStatus.class);
                            // When a status is present, only OK is accepted; with no status, the
                            // STOPPED report is accepted as it is. For example, while PLAYING, an
                            // event with STOPPED and OK stops the timer and broadcasts STOPPED,
                            // and if mSetupNeeded is set, the deferred setup follows.
                            if (null != tsStatusValue) {
                                TransportStatus transportStatus = (TransportStatus) tsStatusValue.getValue();
                                LogHelper.d(TAG, "TransportStatus: " + transportStatus.getValue());
                                if (TransportStatus.OK.equals(transportStatus)) {
                                    stopTimer();
                                    onPlaybackStateChanged(PlaybackState.STOPPED);
                                } else {
                                    LogHelper.d(TAG, "Ignoring STOPPED TransportState when the TransportStatus is not OK.");
                                }
                            } else {
                                stopTimer();
                                onPlaybackStateChanged(PlaybackState.STOPPED);
                            }
                        } else {
                            LogHelper.d(TAG, "Ignoring STOPPED TransportState when the playback is not started.");
                        }
                    } else if (TransportState.PAUSED_PLAYBACK.equals(transportState)) {
                        stopTimer();
                        onPlaybackStateChanged(PlaybackState.PAUSED);
                    } else if (TransportState.PLAYING.equals(transportState)) {
                        startNewTimer();
                        onPlaybackStateChanged(PlaybackState.PLAYING);
                    } else if (TransportState.TRANSITIONING.equals(transportState)) {
                        onPlaybackStateChanged(PlaybackState.TRANSITIONING);
                    } else {
                        LogHelper.d(TAG, "Ignoring TransportState=" + transportState.getValue());
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure is logged here and not rethrown.
            LogHelper.e(TAG, "An error occurred when parsing the LastChange message: " + e.getMessage());
        }
    }
}
