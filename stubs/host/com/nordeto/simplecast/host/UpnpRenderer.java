/*
 * Stands in for a DLNA/UPnP MediaRenderer device on the Wi-Fi network (a TV or a speaker): a device
 * with AVTransport, RenderingControl and ConnectionManager on jUPnP's support classes. It keeps real
 * state: SetAVTransportURI fetches the URI and refuses one that does not answer, the position runs
 * with the time spent playing, the media ends after its duration, changes go out as LastChange
 * events. For the tests and the start only; it runs as its own JVM (see start()).
 * Settings (system properties): simplecast.renderer.name, the friendly name.
 */
package com.nordeto.simplecast.host;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

public class UpnpRenderer {

    static final String SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:image/jpeg:*,http-get:*:image/png:*";

    /**
     * Starts the renderer as a child JVM with this JVM's class path, less Android's (where jUPnP
     * finds android.os.Build it takes itself for Android); it inherits JAVA_TOOL_OPTIONS, where
     * build/netns limits jUPnP to its interface. The test stops it with Process.destroy(), which
     * says goodbye on the network.
     */
    public static Process start(String name) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .replaceAll("[^" + File.pathSeparator + "]*android-all[^" + File.pathSeparator + "]*", "");
        File log = new File("target/renderer.log");
        log.getParentFile().mkdirs();
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "-Dsimplecast.renderer.name=" + name, UpnpRenderer.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    public static void main(String[] args) throws Exception {
        String name = System.getProperty("simplecast.renderer.name", "UPnP Renderer");

        LocalService<AbstractAVTransportService> avTransport =
                new AnnotationLocalServiceBinder().read(AbstractAVTransportService.class);
        LastChangeAwareServiceManager<AbstractAVTransportService> avTransportManager =
                new LastChangeAwareServiceManager<>(avTransport, new AVTransportLastChangeParser()) {
                    @Override
                    protected AbstractAVTransportService createServiceInstance() {
                        return new AVTransport();
                    }
                };
        avTransport.setManager(avTransportManager);

        LocalService<AbstractAudioRenderingControl> renderingControl =
                new AnnotationLocalServiceBinder().read(AbstractAudioRenderingControl.class);
        LastChangeAwareServiceManager<AbstractAudioRenderingControl> renderingControlManager =
                new LastChangeAwareServiceManager<>(renderingControl, new RenderingControlLastChangeParser()) {
                    @Override
                    protected AbstractAudioRenderingControl createServiceInstance() {
                        return new RenderingControl();
                    }
                };
        renderingControl.setManager(renderingControlManager);

        LocalService<ConnectionManagerService> connectionManager =
                new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        connectionManager.setManager(new DefaultServiceManager<>(connectionManager) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), new ProtocolInfos(SINK_PROTOCOLS));
            }
        });

        LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(name)),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(name, new ManufacturerDetails("SimpleCast"), new ModelDetails("Stand-in renderer")),
                new LocalService[] {avTransport, renderingControl, connectionManager});

        UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration());
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        System.out.println("Renderer " + name + " started: " + device.getIdentity().getUdn());

        // jUPnP drops a LastChange sent within 200 ms of the previous one, so the changes gather in
        // each service's LastChange and go out from this timer: at once, as a renderer sends them,
        // unless that service sent one less than 250 ms ago.
        long[] sent = new long[2];
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            try {
                ((AVTransport) avTransportManager.getImplementation()).checkEnd();
                sent[0] = fireLastChange(avTransportManager, sent[0]);
                sent[1] = fireLastChange(renderingControlManager, sent[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 20, 20, TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            upnpService.getRegistry().removeAllLocalDevices();
            upnpService.shutdown();
        }));
    }

    /** Sends the gathered changes if there are any and the last went out 250 ms ago; answers when it last sent. */
    private static long fireLastChange(LastChangeAwareServiceManager<? extends LastChangeDelegator> manager, long sent) {
        long now = System.currentTimeMillis();
        if (now - sent < 250 || manager.getImplementation().getLastChange().toString().isEmpty()) {
            return sent;
        }
        manager.fireLastChange();
        return now;
    }

    static class AVTransport extends AbstractAVTransportService {

        private TransportState mState = TransportState.NO_MEDIA_PRESENT;
        private String mUri = "";
        private String mMetadata = "";
        private long mDuration;
        /** The position in ms when playing last started, and when that was. */
        private long mPosition;
        private long mStartedAt;

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
        }

        @Override
        public synchronized void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String uri, String metadata)
                throws AVTransportException {
            URI location;
            try {
                location = new URI(uri);
                HttpURLConnection connection = (HttpURLConnection) location.toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, uri + ": HTTP " + code);
                }
            } catch (AVTransportException e) {
                throw e;
            } catch (Exception e) {
                throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, uri + ": " + e);
            }
            mUri = uri;
            mMetadata = metadata == null ? "" : metadata;
            mDuration = 0;
            try {
                String duration = new DIDLParser().parse(mMetadata).getItems().get(0).getFirstResource().getDuration();
                mDuration = ModelUtil.fromTimeString(duration) * 1000;
            } catch (Exception e) {
                // no metadata or no duration (an image): the media does not end by itself
            }
            mPosition = 0;
            mStartedAt = System.currentTimeMillis();
            getLastChange().setEventedValue(instanceId,
                    new AVTransportVariable.AVTransportURI(location),
                    new AVTransportVariable.CurrentTrackURI(location),
                    new AVTransportVariable.AVTransportURIMetaData(mMetadata),
                    new AVTransportVariable.CurrentTrackDuration(ModelUtil.toTimeString(mDuration / 1000)));
            if (mState == TransportState.NO_MEDIA_PRESENT) {
                setState(instanceId, TransportState.STOPPED);
            }
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            if (mState == TransportState.NO_MEDIA_PRESENT) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
            }
            if (mState != TransportState.PLAYING) {
                mStartedAt = System.currentTimeMillis();
                setState(instanceId, TransportState.PLAYING);
            }
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            if (mState != TransportState.PLAYING) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
            }
            mPosition = position();
            setState(instanceId, TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            if (mState == TransportState.NO_MEDIA_PRESENT) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
            }
            mPosition = 0;
            setState(instanceId, TransportState.STOPPED);
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
                throws AVTransportException {
            if (!SeekMode.REL_TIME.name().equals(unit) && !SeekMode.ABS_TIME.name().equals(unit)) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
            if (mState == TransportState.NO_MEDIA_PRESENT) {
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
            }
            long to = ModelUtil.fromTimeString(target) * 1000;
            if (to < 0 || (mDuration > 0 && to > mDuration)) {
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            }
            mPosition = to;
            mStartedAt = System.currentTimeMillis();
            getLastChange().setEventedValue(instanceId,
                    new AVTransportVariable.RelativeTimePosition(ModelUtil.toTimeString(to / 1000)));
        }

        /** Ends a playing media whose duration is known once the position reaches it. */
        synchronized void checkEnd() {
            if (mState == TransportState.PLAYING && mDuration > 0 && position() >= mDuration) {
                mPosition = 0;
                setState(getDefaultInstanceID(), TransportState.STOPPED);
            }
        }

        private long position() {
            return mState == TransportState.PLAYING ? mPosition + System.currentTimeMillis() - mStartedAt : mPosition;
        }

        private void setState(UnsignedIntegerFourBytes instanceId, TransportState state) {
            mState = state;
            getLastChange().setEventedValue(instanceId, new AVTransportVariable.TransportState(state),
                    new AVTransportVariable.TransportStatus(TransportStatus.OK),
                    new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(instanceId)));
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(mState, TransportStatus.OK);
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String time = ModelUtil.toTimeString(position() / 1000);
            return new PositionInfo(1, ModelUtil.toTimeString(mDuration / 1000), mMetadata, mUri, time, time,
                    Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(mUri, mMetadata);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (mState) {
                case PLAYING:
                    return new TransportAction[] {TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                case PAUSED_PLAYBACK:
                    return new TransportAction[] {TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
                case STOPPED:
                    return new TransportAction[] {TransportAction.Play, TransportAction.Seek};
                default:
                    return new TransportAction[0];
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String uri, String metadata)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No next media");
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No recording");
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String mode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, mode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String mode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, mode);
        }
    }

    static class RenderingControl extends AbstractAudioRenderingControl {

        private boolean mMute;
        private UnsignedIntegerTwoBytes mVolume = new UnsignedIntegerTwoBytes(50);

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }

        @Override
        public synchronized boolean getMute(UnsignedIntegerFourBytes instanceId, String channel) {
            return mMute;
        }

        @Override
        public synchronized void setMute(UnsignedIntegerFourBytes instanceId, String channel, boolean mute) {
            mMute = mute;
            getLastChange().setEventedValue(instanceId,
                    new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        }

        @Override
        public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channel) {
            return mVolume;
        }

        @Override
        public synchronized void setVolume(UnsignedIntegerFourBytes instanceId, String channel,
                UnsignedIntegerTwoBytes volume) {
            mVolume = volume;
            getLastChange().setEventedValue(instanceId, new RenderingControlVariable.Volume(
                    new ChannelVolume(Channel.Master, volume.getValue().intValue())));
        }
    }
}
