/*
 * Drives a UPnP media renderer by implementing the Playback interface on top of jUPnP action
 * callbacks. Each public command fetches the needed service from UpnpCoreHelper, logs and returns
 * early when it is null, and otherwise builds an anonymous jUPnP callback and passes it to
 * executeAction. Results come back later, when the renderer answers, through the stored Callback
 * as state changes, obtained values or action results tagged with an action string. init must run
 * before setup, because setup searches the sink ProtocolInfos that init's GetProtocolInfo stores,
 * and setCallback must be called first since every result handler uses mCallback. One shared
 * instance is handed out by getInstance.
 */
package com.nordeto.simplecast.playback;

import android.content.Context;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaUtils;
import com.nordeto.simplecast.utils.UpnpUtils;

import javax.xml.datatype.DatatypeConfigurationException;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.GetTransportInfo;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.connectionmanager.callback.GetProtocolInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.renderingcontrol.callback.GetMute;
import org.jupnp.support.renderingcontrol.callback.SetMute;

public class UpnpPlayback implements Playback {

    private static final String TAG = LogHelper.makeLogTag(UpnpPlayback.class);

    /**
     * The ACTION_ strings tag each onActionInvoked report so the callback can tell which renderer
     * action succeeded or failed; the public ones can be matched by outside code, the private ones
     * only appear in reports from this class.
     */
    public static final String ACTION_AVTRANSPORT_PLAY =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_PLAY";
    public static final String ACTION_AVTRANSPORT_PAUSE =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_PAUSE";
    public static final String ACTION_AVTRANSPORT_SEEK =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_SEEK";
    public static final String ACTION_AVTRANSPORT_STOP =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_STOP";
    public static final String ACTION_AVTRANSPORT_SETAVTRANSPORTURI =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI";
    public static final String ACTION_AVTRANSPORT_GETPOSITIONINFO =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_GETPOSITIONINFO";
    /**
     * These three are private, yet their values still reach the callback through onActionInvoked
     * on failure.
     */
    private static final String ACTION_AVTRANSPORT_GETTRANSPORTINFO =
            "com.nordeto.simplecast.ACTION_AVTRANSPORT_GETTRANSPORTINFO";
    private static final String ACTION_RENDERINGCONTROL_SETMUTE =
            "com.nordeto.simplecast.ACTION_RENDERINGCONTROL_SETMUTE";
    private static final String ACTION_RENDERINGCONTROL_GETMUTE =
            "com.nordeto.simplecast.ACTION_RENDERINGCONTROL_GETMUTE";

    /**
     * Always the application context, which getInstance supplies, so the long-lived singleton does
     * not keep an Activity alive.
     */
    private final Context mAppContext;

    /**
     * Set by setup and read by setAVTransportURI; the mkv branch there can change its MIME type.
     */
    private MediaItem mMediaItem;
    private Callback mCallback;
    /**
     * The sink entry matching the current item's MIME type, or null when none matched, which makes
     * setAVTransportURI report an unsupported type instead of sending a URI.
     */
    private ProtocolInfo mProtocolInfo;
    /**
     * Formats the renderer accepts, filled only when init's GetProtocolInfo succeeds; stays null
     * until then.
     */
    private ProtocolInfos mSinkProtocolInfos;
    /**
     * Set by init before any service check, so error messages in init and setAVTransportURI can
     * name the device.
     */
    private Device mDevice;

    private static UpnpPlayback INSTANCE = null;

    /**
     * Lazily creates the single instance; synchronized so two first calls on different threads
     * cannot build two. The context argument is ignored on every call after the first.
     */
    public static synchronized UpnpPlayback getInstance(Context context) {
        if (INSTANCE == null){
            INSTANCE = new UpnpPlayback(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private UpnpPlayback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void setup(MediaItem mediaItem) {
        // Order matters: the item must be stored before the lookup reads its MIME type, and both
        // fields must be set before setAVTransportURI reads them. If init has not yet received
        // sink infos, null is passed as the list.
        mMediaItem = mediaItem;
        mProtocolInfo = UpnpUtils.findProtocolInfoByMimeType(mSinkProtocolInfos,
                mMediaItem.getMimeType());
        setAVTransportURI();
    }

    @Override
    public void play() {
        // A missing AVTransport service ends the call with only a log line; the callback hears
        // nothing, so callers get no failure report in that case.
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot start playback because AVTransportService is null.");
            return;
        }
        // On success the state is reported as PLAYING straight away from the action's result,
        // without asking the renderer for its transport state.
        Play play = new Play(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "Play action was successfully invoked.");
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.PLAYING);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to start playback. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(
                        ACTION_AVTRANSPORT_PLAY, ActionInvocationResult.FAILURE, null);
            }
        };
        // The call returns at once; success or failure arrives later through the overridden
        // methods.
        UpnpCoreHelper.getInstance(mAppContext).executeAction(play);
    }

    @Override
    public void pause() {
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot pause playback because AVTransportService is null.");
            return;
        }
        // Same pattern as play, reporting PAUSED on success and tagging failures with the pause
        // action string.
        Pause pause = new Pause(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "Pause action was successfully invoked.");
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.PAUSED);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to pause playback. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_PAUSE,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(pause);
    }

    @Override
    public void stop() {
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot stop playback because AVTransportService is null.");
            return;
        }
        // Same pattern as play, reporting STOPPED on success.
        Stop stop = new Stop(avTransportService) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "Stop action was successfully invoked.");
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.STOPPED);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to stop playback. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_STOP,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(stop);
    }

    @Override
    public void seekTo(long position) {
        // jUPnP's toTimeString takes seconds and formats H:MM:SS style text, e.g. 3725 becomes
        // 01:02:05, so position must be given in seconds.
        String target = ModelUtil.toTimeString(position);
        seekTo(target);
    }

    @Override
    public void requestPlaybackTime() {
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot request playback time because AVTransportService is null.");
            return;
        }
        // Only failure and received are overridden; a successful reply arrives through received
        // with the parsed PositionInfo.
        GetPositionInfo getPositionInfo = new GetPositionInfo(avTransportService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to get position info. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_GETPOSITIONINFO,
                        ActionInvocationResult.FAILURE, null);
            }

            @Override
            public void received(ActionInvocation invocation, PositionInfo positionInfo) {
                // this is needed to remove the milliseconds from the relative time value
                String timeWithoutMilliSeconds = positionInfo.getRelTime().split("\\.")[0];
                // fromTimeString yields seconds, so 00:01:05 becomes 65, matching the unit seekTo
                // expects.
                long playbackTime = ModelUtil.fromTimeString(timeWithoutMilliSeconds);
                mCallback.onPlaybackTimeObtained(playbackTime);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(getPositionInfo);
    }

    @Override
    public void requestMediaPlayerState() {
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot request media player state because " +
                    "AVTransportService is null.");
            return;
        }
        GetTransportInfo getTransportInfo = new GetTransportInfo(avTransportService) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to get transport info. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_GETTRANSPORTINFO,
                        ActionInvocationResult.FAILURE, null);
            }

            @Override
            public void received(ActionInvocation invocation, TransportInfo transportInfo) {
                // The renderer's transport state string is translated by UpnpUtils into the app's
                // own MediaPlayerState before being reported.
                String currentTransportState = transportInfo.getCurrentTransportState().getValue();
                LogHelper.d(TAG, "Current transport state: " + currentTransportState);
                MediaPlayerState newState = UpnpUtils.toMediaPlayerState(currentTransportState);
                LogHelper.d(TAG, "Current media player state: " + newState);
                mCallback.onMediaPlayerStateObtained(newState);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(getTransportInfo);
    }

    @Override
    public void init(Device device) {
        LogHelper.d(TAG, "Get ProtocolInfos for " + device);
        // Stored before the service check so the failure log below and later MIME errors can use
        // the device name.
        mDevice = device;
        Service connectionManagerService = UpnpCoreHelper.getInstance(mAppContext).getConnectionManagerService();
        if (connectionManagerService == null) {
            LogHelper.d(TAG, "Cannot initialize playback for device " + mDevice.getName() +
                    " because ConnectionManagerService is null.");
            return;
        }
        // GetProtocolInfo is given the control point in addition to the service, unlike the other
        // actions in this class.
        GetProtocolInfo getProtocolInfo = new GetProtocolInfo(connectionManagerService,
                UpnpCoreHelper.getInstance(mAppContext).getControlPoint()) {
            @Override
            public void received(ActionInvocation invocation, ProtocolInfos sinkProtocolInfo,
                    ProtocolInfos sourceProtocolInfo) {
                LogHelper.d(TAG, "GetProtocolInfo action was successfully invoked.");
                // Only the sink list, the formats the renderer can play, is kept; the source list
                // is dropped.
                mSinkProtocolInfos = sinkProtocolInfo;
                // Success is reported with an inline action string rather than one of the
                // constants above, so listeners must match this literal.
                mCallback.onActionInvoked("com.nordeto.simplecast.ACTION_INIT",
                        ActionInvocationResult.SUCCESS, null);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG,"Cannot get ProtocolInfos for device " +
                        mDevice.getName() + ". " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked("com.nordeto.simplecast.ACTION_INIT",
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(getProtocolInfo);
    }

    @Override
    public boolean hasDeviceSeekCapability() {
        // Seeking here always uses REL_TIME mode, so callers can check this before calling seekTo.
        return UpnpCoreHelper.getInstance(mAppContext).hasRelTimeSeekModeCapability();
    }

    @Override
    public void setMute(final boolean mute) {
        Service renderingControlService = UpnpCoreHelper.getInstance(mAppContext).getRenderingControlService();
        if (renderingControlService == null) {
            LogHelper.d(TAG, "Cannot set Mute because RenderingControlService is null.");
            return;
        }
        // mute is final so the anonymous callback can capture it and echo the requested value on
        // success.
        SetMute setMute = new SetMute(renderingControlService, mute) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "SetMute action was successfully invoked.");
                // Reports the value that was asked for, not one read back from the renderer.
                mCallback.onMuteStateChanged(mute);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                LogHelper.e(TAG, "Failed to invoke SetMute action. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_RENDERINGCONTROL_SETMUTE,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(setMute);
    }

    @Override
    public void requestMuteState() {
        Service renderingControlService = UpnpCoreHelper.getInstance(mAppContext).getRenderingControlService();
        if (renderingControlService == null) {
            LogHelper.d(TAG, "Cannot request Mute state because RenderingControlService is null.");
            return;
        }
        GetMute getMute = new GetMute(renderingControlService) {
            @Override
            public void received(ActionInvocation actionInvocation, boolean mute) {
                // Unlike setMute, this reports the renderer's own value.
                mCallback.onMuteStateObtained(mute);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                LogHelper.e(TAG, "Failed to invoke GetMute action. " + defaultMsg + ", " +
                        invocation.toString());
                mCallback.onActionInvoked(ACTION_RENDERINGCONTROL_GETMUTE,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(getMute);
    }

    @Override
    public void setCallback(Callback callback) {
        // Replaces any earlier callback; all pending and future action results go to the new one.
        mCallback = callback;
    }

    private void seekTo(String target) {
        LogHelper.d(TAG, "Playback target time: " + target);
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot seek to new position because AvTransportService is null.");
            return;
        }
        // Always relative-time seeking with a text target such as 00:01:05.
        Seek seek = new Seek(avTransportService, SeekMode.REL_TIME, target) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "Seek action was successfully invoked.");
                // Success is reported as the SEEKED state rather than as an action result.
                mCallback.onMediaPlayerStateChanged(MediaPlayerState.SEEKED);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Failed to seek player to a new playback time. " +
                        defaultMsg + ", " + invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_SEEK,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(seek);
    }

    private void setAVTransportURI() {
        LogHelper.d(TAG, "Set AVTransportURI");
        // Reached when setup found no sink entry for the item's MIME type, including when init
        // never stored sink infos.
        if (mProtocolInfo == null) {
            LogHelper.e(TAG, "The ProtocolInfo was not found. MIME type " +
                    mMediaItem.getMimeType() + " is not supported by the receiver device.");
            // The unsupported MIME type is passed as the third argument so the listener can show
            // it.
            mCallback.onActionInvoked("com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE",
                    ActionInvocationResult.FAILURE, mMediaItem.getMimeType());
            // report the unsupported MIME type together with the device's supported infos
            try{
                // Joins every supported ProtocolInfo, one per line, for the crash report; empty
                // when no sink list was stored.
                StringBuilder infosStringBuilder = new StringBuilder();
                if (mSinkProtocolInfos != null){
                    for (ProtocolInfo info : mSinkProtocolInfos){
                        LogHelper.d(TAG, "ProtocolInfo: " + info.toString());
                        infosStringBuilder.append(info.toString()).append("\n");
                    }
                }
                // The exception is thrown only to be caught just below and sent to Crashlytics
                // with the device name and supported formats as its message; it never leaves this
                // method.
                throw new DatatypeConfigurationException("The MIME type " +
                        mMediaItem.getMimeType() + " is not supported by the receiver device " +
                        mDevice.getName() +
                        "\n\n" +
                        "Supported Protocol Infos:" +
                        "\n\n" +
                        infosStringBuilder.toString()
                );
            } catch (Exception e){
                // Catching Exception also absorbs any other error raised while building the
                // message.
                Crashlytics.logException(e);
            }

            // No URI is sent to the renderer for an unsupported type.
            return;
        }
        // When the matched entry's content format is video/x-mkv, the item's MIME type is
        // overwritten to that string before the URI and metadata are built from the item.
        if ("video/x-mkv".equals(mProtocolInfo.getContentFormat())) {
            mMediaItem.setMimeType("video/x-mkv");
        }
        // The URI is built from the item and app context; its text is both the transport URI and
        // the input to the metadata built below.
        Uri mediaUri = MediaUtils.getMediaUri(mAppContext, mMediaItem);
        LogHelper.d(TAG, "URI to set: " + mediaUri.toString());
        Service avTransportService = UpnpCoreHelper.getInstance(mAppContext).getAVTransportService();
        // This check comes after the URI is built, so a missing service is noticed only after that
        // work; again only a log, no callback.
        if (avTransportService == null) {
            LogHelper.d(TAG, "Cannot Set AVTransportURI because AvTransportService is null.");
            return;
        }
        // The metadata is built from the item, its URI and the matched ProtocolInfo, so the
        // renderer receives the format it advertised.
        SetAVTransportURI setAVTransportURI = new SetAVTransportURI(avTransportService,
                mediaUri.toString(), UpnpUtils.buildMetadata(mMediaItem, mediaUri.toString(),
                mProtocolInfo)) {
            @Override
            public void success(ActionInvocation invocation) {
                LogHelper.d(TAG, "SetAVTransportURI action was successfully invoked.");
                // Success only means the renderer accepted the URI; playback is not started here,
                // so callers still have to call play.
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_SETAVTRANSPORTURI,
                        ActionInvocationResult.SUCCESS, null);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation,
                                String defaultMsg) {
                LogHelper.e(TAG, "Cannot set URI. " + defaultMsg + ", " + invocation.toString());
                mCallback.onActionInvoked(ACTION_AVTRANSPORT_SETAVTRANSPORTURI,
                        ActionInvocationResult.FAILURE, null);
            }
        };
        UpnpCoreHelper.getInstance(mAppContext).executeAction(setAVTransportURI);
    }

}
