/*
 * Stand-in for Google Play services' MediaInfo (com.google.android.gms.cast): what a Cast receiver
 * is asked to load (content URL, type, metadata, stream type and duration in milliseconds).
 */
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    /**
     * Content type, metadata and stream type are stored but, unlike the real MediaInfo, have no
     * getters here.
     */
    private String mContentType;
    private MediaMetadata mMetadata;
    private int mStreamType;
    private long mStreamDuration;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public long getStreamDuration() {
        return mStreamDuration;
    }

    public static class Builder {

        private final MediaInfo mMediaInfo;

        public Builder(String contentId) {
            mMediaInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mMediaInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMediaInfo.mMetadata = metadata;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mMediaInfo.mStreamType = streamType;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            mMediaInfo.mStreamDuration = duration;
            return this;
        }

        public MediaInfo build() {
            return mMediaInfo;
        }
    }
}
