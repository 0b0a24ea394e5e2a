/*
 * Classifies a media item as either an image or a video.
 */
package com.nordeto.simplecast.model;

public enum MediaType {
    IMAGE,
    VIDEO
}
