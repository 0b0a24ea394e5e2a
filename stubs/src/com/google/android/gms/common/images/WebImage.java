/*
 * Stand-in for Google Play services' WebImage (com.google.android.gms.common.images): an image of
 * media metadata. The app adds none; it only names the type in its image picker.
 */
package com.google.android.gms.common.images;

public final class WebImage {
}
