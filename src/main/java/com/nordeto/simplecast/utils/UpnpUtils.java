/*
 * Bridges UPnP AV renderers and the app. It maps transport state names to MediaPlayerState and
 * picks, from a renderer's supported ProtocolInfos, the one to use for a MIME type. It writes the
 * DIDL-Lite metadata XML that describes an item and its URL, and forwards LastChange event text to
 * MediaPlaybackService. buildMetadata takes a ProtocolInfo of the kind findProtocolInfoByMimeType
 * returns and puts it on the res element.
 */
package com.nordeto.simplecast.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.service.MediaPlaybackService;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.TransportState;
import org.xmlpull.v1.XmlSerializer;

public class UpnpUtils {
    static private final String TAG = LogHelper.makeLogTag(UpnpUtils.class);

    /**
     * Compares against TransportState constant names exactly; any other value, including null,
     * gives UNKNOWN.
     */
    public static MediaPlayerState toMediaPlayerState(String upnpTransportState) {
        MediaPlayerState result = MediaPlayerState.UNKNOWN;
        if(TransportState.PAUSED_PLAYBACK.name().equals(upnpTransportState)) {
            result = MediaPlayerState.PAUSED;
        }else if(TransportState.STOPPED.name().equals(upnpTransportState)) {
            result = MediaPlayerState.STOPPED;
        }else if(TransportState.PLAYING.name().equals(upnpTransportState)) {
            result = MediaPlayerState.PLAYING;
        }else if(TransportState.NO_MEDIA_PRESENT.name().equals(upnpTransportState)) {
            result = MediaPlayerState.NONE;
        }else if(TransportState.TRANSITIONING.name().equals(upnpTransportState)) {
            result = MediaPlayerState.TRANSITIONING;
        }

        return result;
    }

    /**
     * Keeps entries whose content format equals mimeType, also accepting video/x-mkv entries for
     * video/x-matroska. It returns the first kept entry whose additional info is "*" at once,
     * otherwise the first match in renderer order, or null when nothing matches or the list is
     * null. Example: for video/mp4 with entries [video/mp4 with DLNA flags, video/mp4 with *], the
     * second is returned.
     */
    public static ProtocolInfo findProtocolInfoByMimeType(final ProtocolInfos supportedProtocols,
                                                           final String mimeType){
        if(supportedProtocols == null) return null;

        final List<ProtocolInfo> validProtocolInfos = new ArrayList<>();
        
        for(ProtocolInfo protocolInfo : supportedProtocols) {
            ProtocolInfo validProtocolInfo = protocolInfo;

            // Exact, case-sensitive equality, so "Video/MP4" would not match "video/mp4".
            if(!protocolInfo.getContentFormat().equals(mimeType)) {
                // ContentFormat from device is 'video/x-mkv' for the Mimetype 'video/x-matroska'
                if("video/x-mkv".equals(protocolInfo.getContentFormat())
                        && "video/x-matroska".equals(mimeType)) {
                    validProtocolInfos.add(protocolInfo);
                }else {
                    validProtocolInfo = null;
                }
            }

            if(validProtocolInfo != null) {
                validProtocolInfos.add(validProtocolInfo);

                if("*".equals(validProtocolInfo.getAdditionalInfo())) {
                    return validProtocolInfo;
                }
            }
        }

        if(validProtocolInfos.size() > 0) {
            return validProtocolInfos.get(0);
        }else {
            return null;
        }
    }

    public static String buildMetadata(final MediaItem mediaItem,
                                       final String uri,
                                       final ProtocolInfo protocolInfo) {

        // Writes one DIDL-Lite item with a title, a upnp:class and a res element. The res element
        // carries protocolInfo, size, and resolution or duration, with the URL as its text. On an
        // IOException it logs and returns whatever the writer already holds.
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // Declares UTF-8 in the XML header; the null standalone flag leaves that attribute
            // out.
            serializer.startDocument("UTF-8", null);

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "DIDL-Lite");

            // Namespaces are written as plain attributes and tags use literal prefixes such as
            // "dc:title", so the serializer does no namespace handling of its own.
            serializer.attribute(null, "xmlns:dc", "http://purl.org/dc/elements/1.1/");
            serializer.attribute(null, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            serializer.attribute(null, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");

            serializer.startTag(null, "item");
            serializer.attribute(null, "id", mediaItem.getId());
            // parentID and restricted are fixed values; only the id comes from the item.
            serializer.attribute(null, "parentID", "0");
            serializer.attribute(null, "restricted", "1");

            serializer.startTag(null, "dc:title");
            serializer.text(mediaItem.getTitle());
            serializer.endTag(null, "dc:title");

            serializer.startTag(null, "upnp:class");
            // A MediaItem that is neither an image nor a video gets an empty upnp:class.
            if(mediaItem instanceof ImageItem) {
                serializer.text("object.item.imageItem");
            }else if(mediaItem instanceof  VideoItem){
                serializer.text("object.item.videoItem");
            }
            serializer.endTag(null, "upnp:class");

            serializer.startTag(null, "res");
            serializer.attribute(null, "protocolInfo", protocolInfo.toString());
            serializer.attribute(null, "size", Long.toString(mediaItem.getSize()));
            // Images state resolution as width x height, such as "1920x1080"; videos use
            // MediaStore's resolution text as stored.
            if(mediaItem instanceof ImageItem) {
                serializer.attribute(null, "resolution", mediaItem.getWidth() + "x" + mediaItem.getHeight());
            }else if(mediaItem instanceof VideoItem){
                VideoItem videoItem = (VideoItem)mediaItem;

                serializer.attribute(null, "duration", toResDuration(videoItem.getDuration()));
                serializer.attribute(null, "resolution", videoItem.getResolution());
            }
            // The element text is the URL the renderer fetches.
            serializer.text(uri);
            serializer.endTag(null, "res");
            serializer.endTag(null, "item");

            serializer.endTag(null, "DIDL-Lite");
            serializer.endDocument();
            serializer.flush();

            LogHelper.d(TAG, "xmlMetaData=" + writer.toString());
        }
        catch (IOException e) {
            LogHelper.e(TAG, "An I/O error occurred: " + e.getMessage());
        }

        return writer.toString();
    }

    /*
     * Formats a duration in milliseconds as H:MM:SS.F for the duration attribute of the res element.
     */
    private static String toResDuration(long duration) {
        // Negative durations are rejected; zero formats as "0:00:00.000".
        if (duration < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        // Example: 3723456 ms gives hh 1, mm 62 % 60 = 2, ss 3723 % 60 = 3 and ms 456, so
        // "1:02:03.456". Hours are not wrapped, so a 25-hour duration starts with 25.
        final long hh = TimeUnit.MILLISECONDS.toHours(duration);
        final long mm = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        final long ss = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
        final long ms = duration % 1000;

        return String.format(Locale.getDefault(), "%d:%02d:%02d.%03d", hh, mm, ss, ms);
    }

    /**
     * Passes the LastChange XML to MediaPlaybackService as an intent extra only while that service
     * runs in the foreground; otherwise the event is dropped.
     */
    public static void handleLastChangeEvent(final Context context, final String lastChangeEvent) {
        if(ServiceUtils.isRunningInForeground(context,
                MediaPlaybackService.class.getName())) {
            Intent intent = new Intent(context, MediaPlaybackService.class);
            intent.setAction("com.nordeto.simplecast.ACTION_HANDLE_UPNP_SERVICE_EVENT");
            intent.putExtra("com.nordeto.simplecast.EXTRA_LASTCHANGE_STRING", lastChangeEvent);
            context.startService(intent);
        }
    }
}
