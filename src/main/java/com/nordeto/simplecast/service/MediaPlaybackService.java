/*
 * Drives playback of one media item on a chosen UPnP or Cast device, as a started and unbound
 * service controlled by action intents. onStartCommand hands each action to a PlaybackManager,
 * which answers through the PlaybackServiceCallback methods. Those methods cache the player state,
 * broadcast it, and keep the media notification and a one-second progress poll in step. Setup is
 * staged through mWithSetup: a device change first initializes a new manager and waits for its
 * init result, a running playback is stopped first and waits for STOPPED, and otherwise setup runs
 * at once. UPnP LastChange events also arrive as intents and are parsed into the same state
 * callbacks.
 */
package com.nordeto.simplecast.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nordeto.simplecast.manager.MediaNotificationManager;
import com.nordeto.simplecast.manager.PlaybackManager;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.CastPlayback;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.playback.Playback;
import com.nordeto.simplecast.playback.UpnpPlayback;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.BroadcastUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;

/**
 * Background service that backs the casting process and Notification of
 * a media player.
 */
public class MediaPlaybackService extends Service implements PlaybackManager.PlaybackServiceCallback {

  private static final String TAG = LogHelper.makeLogTag(MediaPlaybackService.class);

  /**
   * Action names this service accepts; each related extra is read under its own
   * com.nordeto.simplecast.EXTRA_ key.
   */
  public static final String ACTION_SETUP_PLAYBACK = "com.nordeto.simplecast.ACTION_SETUP_PLAYBACK";

  public static final String ACTION_START_PLAYBACK = "com.nordeto.simplecast.ACTION_START_PLAYBACK";

  public static final String ACTION_STOP_PLAYBACK = "com.nordeto.simplecast.ACTION_STOP_PLAYBACK";

  public static final String ACTION_PAUSE_PLAYBACK = "com.nordeto.simplecast.ACTION_PAUSE_PLAYBACK";

  public static final String ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS = "com.nordeto.simplecast.ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS";

  public static final String ACTION_HANDLE_UPNP_SERVICE_EVENT = "com.nordeto.simplecast.ACTION_HANDLE_UPNP_SERVICE_EVENT";

  public static final String ACTION_REQUEST_MEDIA_PLAYER_STATE = "com.nordeto.simplecast.ACTION_REQUEST_MEDIA_PLAYER_STATE";

  public static final String ACTION_SET_MUTE = "com.nordeto.simplecast.ACTION_SET_MUTE";

  public static final String ACTION_REQUEST_MUTE_STATE = "com.nordeto.simplecast.ACTION_REQUEST_MUTE_STATE";

  public static final String ACTION_CONTROLLER_COMPONENT_PAUSED = "com.nordeto.simplecast.ACTION_CONTROLLER_COMPONENT_PAUSED";

  /**
   * Created anew whenever the device changes and null before the first setup with a device, which
   * is why most actions check it for null.
   */
  private PlaybackManager mPlaybackManager;

  private MediaNotificationManager mMediaNotificationManager;

  /**
   * Last state reported by the manager or a UPnP event. A setup request reads it to decide whether
   * the device must be stopped first.
   */
  private MediaPlayerState mMediaPlayerState = MediaPlayerState.NONE;

  /**
   * Pending-setup flag. While true, the next successful ACTION_INIT result or STOPPED state runs
   * setupPlayback and clears it.
   */
  private boolean mWithSetup;

  /**
   * Compared with each incoming device to decide whether a new PlaybackManager is needed.
   */
  private Device mDevice;

  private MediaItem mMediaItem;

  /**
   * Previous reported position, used to detect the end of a UPnP playback; setupPlayback resets it
   * to 0.
   */
  private long mPlaybackTimeSeconds = 0; //in seconds

  /**
   * Polls the playback time. startProgressListener cancels any earlier timer, so at most one runs
   * at a time.
   */
  private Timer mProgressListener;

  @Override
  public void onCreate() {
    super.onCreate();

    mMediaNotificationManager = new MediaNotificationManager(this);
  }

  @Override
  public void onDestroy() {
    // The instanceof test also rules out null. Polling stops before the helpers it relies on are
    // released.
    if (mMediaItem != null && mMediaItem instanceof VideoItem) {
      stopProgressListener();
    }

    // Release UPnP and media server
    UpnpCoreHelper.getInstance(this).release();
    // Both helpers are shared singletons, released here together with the service.
    MediaServerHelper.getInstance(this).release();

    // Always stop the media notification.
    if (mMediaNotificationManager != null) {
      mMediaNotificationManager.stopNotification();
      mMediaNotificationManager.release();
    }

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Called when the user swipes the app away from the list of recent apps.
    if (mPlaybackManager != null) {
      // Stops playback on the device before the service ends, so the receiver does not keep
      // playing after the app is removed.
      mPlaybackManager.handleStopRequest();
    }
    stopSelf();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogHelper.d(TAG, "onStartCommand - intent="+ intent);

    // With START_STICKY the system may restart the service with a null intent; there is no command
    // to run then, so the service stops itself.
    if (intent == null) {
      LogHelper.d(TAG, "Null-Intent received. Stopping self.");
      stopSelf();
    }
    else if (ACTION_SETUP_PLAYBACK.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: SETUP PLAYBACK");

      Device device = intent.getParcelableExtra("com.nordeto.simplecast.EXTRA_DEVICE");
      // The polling belongs to the item that is replaced here.
      stopProgressListener();
      mMediaItem = intent.getParcelableExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM");
      // The first setup (mDevice null) or a different device means a new manager; sending the same
      // device again keeps the current one.
      boolean needInit = (device != null&& !device.equals(mDevice));
      mDevice = device;

      LogHelper.d(TAG, "Need to init playback manager: " + needInit);

      // Init playback manager when the device is changed
      if (needInit) {
        Playback newPlayback = null;

        // The manager's Playback is picked by device type; any other type leaves it null.
        if (DeviceType.UPNP.equals(mDevice.getDeviceType())) {
          newPlayback = UpnpPlayback.getInstance(this);
        } else if (DeviceType.CAST.equals(mDevice.getDeviceType())) {
          newPlayback = CastPlayback.getInstance(this);
        }
        mPlaybackManager = new PlaybackManager(newPlayback, this);
        mWithSetup = true; // On playback initialization success, setup playback.
        // The init result comes back through onActionInvoked as ACTION_INIT, and the setup runs
        // there once it succeeds.
        mPlaybackManager.init(mDevice);
      }
      else if (MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {
        mWithSetup = true; // On playback stop success, setup playback.
        // Same device, still playing: the setup waits until onMediaPlayerStateChanged sees STOPPED
        // and runs it 200 ms later.
        stopPlayback();
      }
      else {
        // Same device and nothing started: set up at once with no pending flag.
        setupPlayback();
        mWithSetup = false;
      }
    }
    else if (ACTION_START_PLAYBACK.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: START PLAYBACK");

      if (mPlaybackManager != null) {
        mPlaybackManager.handlePlayRequest();
      }
    }
    else if (ACTION_STOP_PLAYBACK.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: STOP PLAYBACK");

      stopPlayback();
    }
    else if (ACTION_PAUSE_PLAYBACK.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: PAUSE PLAYBACK");

      if (mPlaybackManager != null) {
        mPlaybackManager.handlePauseRequest();
      }
    }
    else if (ACTION_SEEK_TO_PLAYBACK_POSITION_TIME_SECONDS.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: SEEK TO PLAYBACK POSITION TIME IN SECONDS");

      if (mPlaybackManager != null) {
        VideoItem videoItem = (VideoItem) mMediaItem;
        // Duration is in milliseconds; integer division gives whole seconds. With 125400 ms the
        // limit is 125, so 125 is accepted and 126 is rejected.
        long mediaDurationTimeSeconds = videoItem.getDuration() / 1000;
        LogHelper.d(TAG, "Duration in seconds: " + mediaDurationTimeSeconds);
        // A missing extra gives 0, which is always in range and seeks to the start.
        long playbackPositionTimeSeconds = intent.getLongExtra("com.nordeto.simplecast.EXTRA_TIME_SECONDS", 0);
        LogHelper.d(TAG, "Playback time in seconds: " + playbackPositionTimeSeconds);

        if (playbackPositionTimeSeconds < 0 || playbackPositionTimeSeconds > mediaDurationTimeSeconds) {
          LogHelper.w(TAG, "Cannot seek to playback position " + playbackPositionTimeSeconds + " seconds.");
        } else {
          mPlaybackManager.handleSeekToPlaybackPositionRequest(playbackPositionTimeSeconds);
        }
      }
    }
    else if (ACTION_HANDLE_UPNP_SERVICE_EVENT.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: HANDLE UPNP SERVICE EVENT");
      String newLastChangeString = intent.getStringExtra("com.nordeto.simplecast.EXTRA_LASTCHANGE_STRING");
      // A null string is dropped inside the handler.
      handleUpnpLastChangeEvent(newLastChangeString);
    }
    else if (ACTION_REQUEST_MEDIA_PLAYER_STATE.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: REQUEST MEDIA PLAYER STATE");

      if (mPlaybackManager != null) {
        mPlaybackManager.handleGetMediaPlayerState();
      }
    }
    else if (ACTION_SET_MUTE.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: MUTE SOUND");
      // A missing extra means unmute.
      boolean muted = intent.getBooleanExtra("com.nordeto.simplecast.EXTRA_MUTED", false);

      if (mPlaybackManager != null) {
        mPlaybackManager.handleSetMuteRequest(muted);
      }
    }
    else if (ACTION_REQUEST_MUTE_STATE.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: REQUEST MUTE STATE");

      if (mPlaybackManager != null) {
        mPlaybackManager.handleGetMuteState();
      }
    }
    else if (ACTION_CONTROLLER_COMPONENT_PAUSED.equals(intent.getAction())) {
      LogHelper.d(TAG, "Service received command: CONTROLLER COMPONENT PAUSED");

      // Only the local time polling stops; playback on the device goes on.
      if (mMediaItem instanceof VideoItem) {
        stopProgressListener();
      }
    }
    else {
      LogHelper.d(TAG, "Service received intent: " + intent);
    }
    
    // Asks the system to recreate the service after it is killed, which is how a null intent can
    // arrive.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onMediaPlayerStateChanged(MediaPlayerState state) {
    // Stored before broadcasting, so getPlaybackState already matches what listeners receive.
    mMediaPlayerState = state;

    LogHelper.d(TAG, "onMediaPlayerStateChanged: " + mMediaPlayerState);

    // Broadcast media player state
    MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(this, mMediaPlayerState, getDevice().getDeviceType());

    // On stopped playback on the device
    // 1. Stop the notification.
    // 2. Stop progress listener for the video item.
    // 3. Setup the new playback if requested.
    if (MediaPlayerState.STOPPED.equals(mMediaPlayerState)) {
      mMediaNotificationManager.stopNotification();

      if (mMediaItem instanceof VideoItem) {
        stopProgressListener();
      }

      // Pending setup runs 200 ms later on the main looper, and the flag is cleared only after
      // setupPlayback has run.
      if (mWithSetup) {
        // Setup playback with a delay of 200 milliseconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          setupPlayback();
          mWithSetup = false;
        }, 200);
      }
    }
    else {
      // Any state other than STOPPED refreshes the notification. TRANSITIONING changes neither
      // branch below, so polling keeps its current state.
      mMediaNotificationManager.updateNotification(mMediaPlayerState);

      // Start the progress listener only if the video item is played.
      // Stop the progress listener only if playback is paused but not stopped
      if (MediaPlayerState.PLAYING.equals(mMediaPlayerState)) {
        if (mMediaItem instanceof VideoItem) {
          startProgressListener();
        }
      }
      else if (MediaPlayerState.PAUSED.equals(mMediaPlayerState)) {
        if (mMediaItem instanceof VideoItem) {
          stopProgressListener();
        }
      }
    }
  }

  @Override
  public void onMediaPlayerStateObtained(MediaPlayerState state) {
    // Unlike onMediaPlayerStateChanged, this treats UNKNOWN like STOPPED and never runs a pending
    // setup.
    mMediaPlayerState = state;

    LogHelper.d(TAG, "onMediaPlayerStateObtained: " + mMediaPlayerState);

    // Broadcast media player state
    MediaPlaybackUtils.broadcastMediaPlayerStateObtainedIntent(this, mMediaPlayerState, getDevice().getDeviceType());

    if (MediaPlayerState.STOPPED.equals(mMediaPlayerState)
            || MediaPlayerState.UNKNOWN.equals(mMediaPlayerState)) {
      mMediaNotificationManager.stopNotification();

      if (mMediaItem instanceof VideoItem) {
        stopProgressListener();
      }
    }
    else {
      mMediaNotificationManager.updateNotification(mMediaPlayerState);

      // Start the progress listener only if the video item is played.
      // Stop the progress listener only if playback is paused but not stopped
      if (MediaPlayerState.PLAYING.equals(mMediaPlayerState)) {
        if (mMediaItem instanceof VideoItem) {
          startProgressListener();
        }
      }
      else if (MediaPlayerState.PAUSED.equals(mMediaPlayerState)) {
        if (mMediaItem instanceof VideoItem) {
          stopProgressListener();
        }
      }
    }
  }

  @Override
  public void onError(String error) {
    LogHelper.e(TAG, error);
  }

  @Override
  public void onPlaybackTimeObtained(long playbackTimeSeconds) {
    // For UPnP playback, a playback time reset to zero right after reaching the media
    // duration means that the playback is finished.
    if (DeviceType.UPNP.equals(mDevice.getDeviceType())) {
      VideoItem videoItem = (VideoItem) mMediaItem;
      long mediaDuration = videoItem.getDuration() / 1000;
      if (playbackTimeSeconds == 0
              && (mediaDuration == mPlaybackTimeSeconds || (mediaDuration - 1) == mPlaybackTimeSeconds)) {
        LogHelper.d(TAG, "onPlaybackTimeObtained - playback is finished");
        onMediaPlayerStateChanged(MediaPlayerState.STOPPED);
      }
    }

    // Stored only after the end check, because that check compares against the previous value.
    mPlaybackTimeSeconds = playbackTimeSeconds;

    LogHelper.d(TAG, "onPlaybackTimeObtained - playback time: " + mPlaybackTimeSeconds);

    // Broadcast playback time
    MediaPlaybackUtils.broadcastPlaybackTimeObtainedIntent(this, mPlaybackTimeSeconds, getDevice().getDeviceType());
  }

  @Override
  public void onActionInvoked(String actionName, ActionInvocationResult result, String actionArgument) {
    switch (actionName) {
      // A failed mime type check ends the notification, since nothing will play.
      case "com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE":
        // Stop notification on failure.
        if (ActionInvocationResult.FAILURE.equals(result)) {
          mMediaNotificationManager.stopNotification();
        }
        break;
      case "com.nordeto.simplecast.ACTION_INIT":
        LogHelper.d(TAG, "Received Init action invocation result: " + result.name());

        // Setup playback after the playback manager is initialized
        if (ActionInvocationResult.SUCCESS.equals(result) && mWithSetup) {
          setupPlayback();
          mWithSetup = false;
        }
        break;
      case "com.nordeto.simplecast.ACTION_SETUP":
        LogHelper.d(TAG, "Received Setup action invocation result: " + result.name());

        // Stop the notification if the setup action is not successful
        if (!ActionInvocationResult.SUCCESS.equals(result)) {
          mMediaNotificationManager.stopNotification();
        }
        else {
          // For Cast, a successful setup is taken as playing: the notification shows PLAYING and
          // polling starts here. UPnP instead waits for SetAVTransportURI and the state events.
          if (DeviceType.CAST.equals(mDevice.getDeviceType())) {
            mMediaNotificationManager.updateNotification(MediaPlayerState.PLAYING);
            if (mMediaItem instanceof VideoItem) {
              startProgressListener();
            }
          }
        }
        break;
      case "com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI":
        LogHelper.d(TAG, "Received SetAVTransportURI action invocation result: " + result.name());

        // Start the playback once the transport URI is set
        if (ActionInvocationResult.SUCCESS.equals(result)) {
          // Start playback in a delay
          new Handler(Looper.getMainLooper()).postDelayed(() -> mPlaybackManager.handlePlayRequest(), 200);
        }
        break;
    }

    // Broadcast action invocation result
    BroadcastUtils.broadcastActionInvocationResultIntent(this, actionName, result, actionArgument);
  }

  @Override
  public void onMuteStateChanged(boolean muted) {
    LogHelper.d(TAG, "onMuteStateChanged - muted: " + muted);

    MediaPlaybackUtils.broadcastMuteStateChangedIntent(this, muted);
  }

  @Override
  public void onMuteStateObtained(boolean muted) {
    LogHelper.d(TAG, "onMuteStateObtained - muted: " + muted);

    MediaPlaybackUtils.broadcastMuteStateObtainedIntent(this, muted);
  }

  /**
   * @return the device with UPnP or Cast connection.
   */
  public Device getDevice() {
    return mDevice;
  }

  /**
   * @return the current playback item
   */
  public MediaItem getMediaItem() {
    return mMediaItem;
  }

  /**
   * @return the state of the media player
   */
  public MediaPlayerState getPlaybackState() {
    return mMediaPlayerState;
  }

  /**
   * @return the currently playback time in seconds
   */
  public long getPlaybackTime() {
    return mPlaybackTimeSeconds;
  }

  /**
   * Check if playback allows seeking to any position on the device.
   *
   * @return true if the device has the playback seeking capability, false otherwise
   */
  public boolean hasDeviceSeekCapability() {
    // Seeking needs all four: a manager, a video item, a state that isMediaPlaying accepts, and
    // the device's own capability.
    return mPlaybackManager != null
            && mMediaItem instanceof VideoItem
            && MediaPlaybackUtils.isMediaPlaying(getPlaybackState())
            && mPlaybackManager.hasDeviceSeekCapability();
  }

  private void stopPlayback() {
    if (mPlaybackManager != null) {
      mPlaybackManager.handleStopRequest();
    }
  }

  private void setupPlayback() {
    LogHelper.d(TAG, "Setting up playback for " + mMediaItem);
    // A new playback starts with no previous position, so its first report of zero ends nothing.
    mPlaybackTimeSeconds = 0;

    // Update media notification data and start it.
    mMediaNotificationManager.setMediaData(mMediaItem);
    mMediaNotificationManager.startNotification();

    // The notification is started before the request; the outcome comes back as ACTION_SETUP
    // through onActionInvoked.
    mPlaybackManager.handleSetupRequest(mMediaItem);
  }

  private void startProgressListener() {
    // Any running timer is cancelled first, so repeated PLAYING reports never stack timers.
    if (mProgressListener != null) {
      mProgressListener.cancel();
    }
    mProgressListener = new Timer();
    mProgressListener.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        if (mPlaybackManager != null) {
          mPlaybackManager.handleRequestPlaybackTime();
        }
      }
    }, 100, 1000);

    LogHelper.d(TAG, "Started progress listener.");
  }

  private void stopProgressListener() {
    if (mProgressListener != null) {
      mProgressListener.cancel();
      // Cleared after cancel, so calling stop again does nothing and does not log.
      mProgressListener = null;
      LogHelper.d(TAG, "Stopped progress listener.");
    }
  }

  private void handleUpnpLastChangeEvent(String newLastChangeString) {
    if (newLastChangeString == null) {
      return;
    }

    try {
      // Parsing last change event
      LastChange change = new LastChange(new AVTransportLastChangeParser(), newLastChangeString);
      if ("".equals(change.toString())) {
        // An empty event is ignored.
        LogHelper.d(TAG, "Ignoring event that is not sent by UPnP AVTransport service.");
        return;
      }

      // Retrieve the TransportState
      EventedValue<TransportState> transportStateEventedValue =
              change.getEventedValue(0, AVTransportVariable.TransportState.class);
      if (transportStateEventedValue!= null) {
        TransportState transportState = transportStateEventedValue.getValue();
        LogHelper.d(TAG, "UPnP TransportState: " + transportState.getValue());

        // STOPPED counts only while playback is started. It then ends playback when
        // TransportStatus is OK or absent, and any other status is ignored.
        if (TransportState.STOPPED.equals(transportState)) {
          if (MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {
            EventedValue<TransportStatus> transportStatusEventedValue =
                    change.getEventedValue(0, AVTransportVariable.TransportStatus.class);
            // 1. If playback is started we need to verify that TransportStatus is OK
            // to be assured that playback is finished.
            if (transportStatusEventedValue != null) {
              TransportStatus transportStatus = transportStatusEventedValue.getValue();
              LogHelper.d(TAG, "UPnP TransportStatus: " + transportStatus.getValue());

              if (TransportStatus.OK.equals(transportStatus)) {
                onMediaPlayerStateChanged(MediaPlayerState.STOPPED);
              } else {
                LogHelper.d(TAG, "Ignoring UPnP STOPPED TransportState when the TransportStatus is not OK.");
              }
            }
            // 2. If playback is started and TransportStatus is not received - it is a stopped state
            else {
              onMediaPlayerStateChanged(MediaPlayerState.STOPPED);
            }
          }
          // 3. A STOPPED TransportState is ignored while the playback is not started.
          else {
            LogHelper.d(TAG, "Ignoring UPnP STOPPED TransportState when the playback is not started.");
          }
        }
        else if (TransportState.PAUSED_PLAYBACK.equals(transportState)) {
          onMediaPlayerStateChanged(MediaPlayerState.PAUSED);
        }
        else if (TransportState.PLAYING.equals(transportState)) {
          onMediaPlayerStateChanged(MediaPlayerState.PLAYING);
        }
        else if (TransportState.TRANSITIONING.equals(transportState)) {
          onMediaPlayerStateChanged(MediaPlayerState.TRANSITIONING);
        }
        else {
          // Other states, such as NO_MEDIA_PRESENT, are logged and leave the cached state
          // unchanged.
          LogHelper.d(TAG, "Ignoring UPnP TransportState=" + transportState.getValue());
        }
      }
    } catch (Exception ex) {
      LogHelper.e(TAG, "An error occurred when parsing the UPnP LastChange message: " + ex.getMessage());
    }
  }
}
