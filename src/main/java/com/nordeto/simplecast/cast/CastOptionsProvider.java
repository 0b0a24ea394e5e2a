/*
 * Configures the Cast framework for the app: getCastOptions builds options with a receiver
 * application ID from string resources and media options that use a custom image picker, while
 * getAdditionalSessionProviders registers a UPnP session provider next to the Cast sessions. The
 * picker chooses among the images in a media item's metadata according to the requested hint type.
 */
package com.nordeto.simplecast.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.common.images.WebImage;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.upnp.UpnpSessionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * <P>A utility class to customize Cast integration.</P>
 */
public class CastOptionsProvider implements OptionsProvider {

    private static class ImagePickerImpl extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints) {
            // Without metadata or images there is nothing to pick, so null is returned.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // A single image is returned for every hint type; the else branch runs only with two
            // or more images, so index 1 exists there.
            if (images.size() == 1) {
                return mediaMetadata.getImages().get(0);
            } else {
                // The hints are read only when there is more than one image to choose from.
                int type = hints.getType();
                // image types 0, 1 and 2 use the first image, all others the second one
                if (type == 0
                        || type == 1
                        || type == 2) {
                    return mediaMetadata.getImages().get(0);
                }
                return mediaMetadata.getImages().get(1);
            }
        }
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().
                setImagePicker(new ImagePickerImpl()).
                build();
        return new CastOptions.Builder().
                setReceiverApplicationId(context.getString(R.string.cast_app_id)).
                setCastMediaOptions(mediaOptions).
                build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        List<SessionProvider> sessionProviders = new ArrayList<>();
        // The returned list holds exactly one provider, the UPnP one.
        sessionProviders.add(new UpnpSessionProvider(context));
        return sessionProviders;
    }
}
