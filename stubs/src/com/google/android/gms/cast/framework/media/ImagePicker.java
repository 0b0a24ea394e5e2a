/*
 * Stand-in for Google Play services' ImagePicker (com.google.android.gms.cast.framework.media):
 * chooses which image of the media metadata to show for a kind of image.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {

    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints hints);
}
