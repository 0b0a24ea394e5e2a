/*
 * Serves the currently selected local media file over HTTP on port 8080 so a receiver device can
 * fetch it. The constructor builds an AsyncHttpServer whose request hook adds an
 * Access-Control-Allow-Origin header to each response before normal routing runs. setMediaItem
 * registers a route at the encoded path of the item's media URI: GET for images, and GET plus HEAD
 * for videos. Each route's callback streams the file from the item's data path or answers 404.
 * start begins listening and stop shuts the server down; setMediaItem only adds routes and removes
 * none.
 */
package com.nordeto.simplecast.server;

import android.content.Context;
import android.net.Uri;

import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaUtils;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.lang.ref.WeakReference;

public class MediaServer {

  private static final String TAG = LogHelper.makeLogTag(MediaServer.class);

  public static final String DEFAULT_SCHEME = "http";

  public static final int DEFAULT_PORT = 8080;

  private final AsyncHttpServer mAsyncHttpServer;

  /**
   * Held weakly so the server does not keep the Context from being collected; getContext returns
   * null once it has been.
   */
  private final WeakReference<Context> mWeakContext;

  private MediaItem mMediaItem;

  public MediaServer(Context context) {
    mWeakContext = new WeakReference<>(context);
    // The anonymous subclass sets the CORS header on every request, matched route or not, and then
    // defers to the default routing.
    mAsyncHttpServer = new AsyncHttpServer() {
      @Override
      protected boolean onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Make the client allow Cross-Origin Resource Sharing.
        response.getHeaders().set("Access-Control-Allow-Origin", "*");
        return super.onRequest(request, response);
      }
    };
  }

  private Context getContext() {
    return mWeakContext.get();
  }

  /**
   * Bound to one item at registration. The file is resolved from getData on every request, so a
   * file deleted afterwards yields 404 rather than an error.
   */
  private class MediaFileRequestCallback implements HttpServerRequestCallback {

    private final MediaItem mediaItem;

    private MediaFileRequestCallback(MediaItem mediaItem) {
      this.mediaItem = mediaItem;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
      File file = new File(mediaItem.getData());
      if (file.exists()) {
        // Only videos get Content-Type and Content-Length taken from the item's own metadata;
        // images go out with whatever headers sendFile supplies.
        if (mediaItem instanceof VideoItem) {
          response.getHeaders().set("Content-Type", mediaItem.getMimeType());
          response.getHeaders().set("Content-Length", Long.toString(mediaItem.getSize()));
        }
        response.sendFile(file);
      } else {
        response.code(404);
        response.send("Not found");
      }
    }
  }

  public void setMediaItem(MediaItem mediaItem) {
    mMediaItem = mediaItem;

    if (mMediaItem instanceof ImageItem) {
      ImageItem imageItem = (ImageItem) mMediaItem;
      // The route path is the encoded path of the item's media URI, so a receiver must request
      // exactly that path on this host and port.
      Uri imageUri = MediaUtils.getMediaUri(getContext(), imageItem);
      String imagePath = imageUri.getEncodedPath();
      MediaFileRequestCallback imageFileRequestCallback = new MediaFileRequestCallback(imageItem);
      mAsyncHttpServer.get(imagePath, imageFileRequestCallback);
    } else if (mMediaItem instanceof VideoItem) {
      VideoItem videoItem = (VideoItem) mMediaItem;
      Uri videoUri = MediaUtils.getMediaUri(getContext(), videoItem);
      String videoPath = videoUri.getEncodedPath();
      MediaFileRequestCallback videoFileRequestCallback = new MediaFileRequestCallback(mMediaItem);
      mAsyncHttpServer.get(videoPath, videoFileRequestCallback);
      // HEAD on the video path runs the same callback, so it sees the same explicit type and
      // length headers as GET.
      mAsyncHttpServer.addAction("HEAD", videoPath, videoFileRequestCallback);
    }
  }

  public void start() {
    // Listens on DEFAULT_PORT 8080; URLs given to receivers must use DEFAULT_SCHEME with this port
    // to reach the routes.
    mAsyncHttpServer.listen(DEFAULT_PORT);
    LogHelper.d(TAG, "Started Media server");
  }

  public void stop() {
    if (mAsyncHttpServer != null) {
      mAsyncHttpServer.stop();
      LogHelper.d(TAG, "Stopped Media server");
    }
  }
}
