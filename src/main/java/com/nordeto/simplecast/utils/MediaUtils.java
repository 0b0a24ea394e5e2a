/*
 * Builds MediaStore queries for the images or videos under the chosen library folder and turns
 * result rows into ImageItem and VideoItem objects. It also looks up an item's thumbnail rows and
 * builds the HTTP URL under which the local media server serves an item.
 * newCursorLoaderForMediaItems picks a projection, a path selection and a sort column by media
 * type. getImageItem and getVideoItem then read the current row by column name, so each column
 * they read must stay in the matching projection. getMediaUri joins the Wi-Fi address from
 * NetworkUtils, MediaServer.DEFAULT_PORT and an id-based path encoded by UriUtils.
 */
package com.nordeto.simplecast.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.webkit.MimeTypeMap;

import androidx.loader.content.CursorLoader;

import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.Kind;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.server.MediaServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MediaUtils {

    static private final String TAG = LogHelper.makeLogTag(MediaUtils.class);

    /**
     * Columns loaded for image rows; getImageItem reads every one of them back by name, so a
     * column dropped here leaves that reader without it.
     */
    static private final String[] PROJECTION_IMAGES =
            new String[] {
                    Images.Media._ID,
                    Images.Media.DATA,
                    Images.Media.TITLE,
                    Images.Media.DISPLAY_NAME,
                    Images.Media.MIME_TYPE,
                    Images.Media.SIZE,
                    Images.Media.HEIGHT,
                    Images.Media.WIDTH,
                    Images.Media.DATE_MODIFIED
            };

    /**
     * Columns loaded for video rows and read back by getVideoItem; unlike images it carries
     * DURATION and the RESOLUTION text instead of height and width.
     */
    static private final String[] PROJECTION_VIDEO =
            new String[] {
                    Video.Media._ID,
                    Video.Media.DATA,
                    Video.Media.TITLE,
                    Video.Media.DISPLAY_NAME,
                    Video.Media.DURATION,
                    Video.Media.MIME_TYPE,
                    Video.Media.SIZE,
                    Video.Media.RESOLUTION,
                    Video.Media.DATE_MODIFIED
            };

    /**
     * Thumbnail columns queried by getMiniThumbnail, which reads the same four names back from the
     * first row.
     */
    static private final String[] PROJECTION_IMAGES_THUMB =
            new String[] {
                    Images.Thumbnails._ID,
                    Images.Thumbnails.DATA,
                    Images.Thumbnails.HEIGHT,
                    Images.Thumbnails.WIDTH
            };

    static private final String[] PROJECTION_VIDEO_THUMB =
            new String[] {
                    Video.Thumbnails._ID,
                    Video.Thumbnails.DATA,
                    Video.Thumbnails.HEIGHT,
                    Video.Thumbnails.WIDTH
            };

    /**
     * Path prefix filter: newCursorLoaderForMediaItems binds folder + "/%", so "/sdcard/DCIM"
     * matches "/sdcard/DCIM/Camera/a.jpg", subfolders included, but not "/sdcard/DCIM2/a.jpg".
     */
    static private final String SELECTION_IMAGES = Images.Media.DATA + " LIKE ?";
    static private final String SELECTION_VIDEO = Video.Media.DATA + " LIKE ?";
    /**
     * Thumbnail rows are found by the id of the media row they belong to, bound from
     * MediaItem.getId().
     */
    static private final String SELECTION_IMAGES_THUMB = Images.Thumbnails.IMAGE_ID + " = ?";
    static private final String SELECTION_VIDEO_THUMB = Video.Thumbnails.VIDEO_ID + " = ?";

    /**
     * Maps a key made of the SortType name followed directly by the SortOrder, such as "DATEDESC",
     * to the ORDER BY clause passed to the loader; only the video map has DURATION entries.
     */
    static private final Map<String, String> IMAGE_SORT_ORDERS = new HashMap<>(4);
    static private final Map<String, String> VIDEO_SORT_ORDERS = new HashMap<>(6);

    static {
        IMAGE_SORT_ORDERS.put(SortType.NAME.name() + SortOrder.ASC, Images.Media.DISPLAY_NAME + " ASC");
        IMAGE_SORT_ORDERS.put(SortType.NAME.name() + SortOrder.DESC, Images.Media.DISPLAY_NAME + " DESC");
        IMAGE_SORT_ORDERS.put(SortType.DATE.name() + SortOrder.ASC, Images.Media.DATE_MODIFIED + " ASC");
        IMAGE_SORT_ORDERS.put(SortType.DATE.name() + SortOrder.DESC, Images.Media.DATE_MODIFIED + " DESC");

        VIDEO_SORT_ORDERS.put(SortType.NAME.name() + SortOrder.ASC, Video.Media.DISPLAY_NAME + " ASC");
        VIDEO_SORT_ORDERS.put(SortType.NAME.name() + SortOrder.DESC, Video.Media.DISPLAY_NAME + " DESC");
        VIDEO_SORT_ORDERS.put(SortType.DATE.name() + SortOrder.ASC, Video.Media.DATE_MODIFIED + " ASC");
        VIDEO_SORT_ORDERS.put(SortType.DATE.name() + SortOrder.DESC, Video.Media.DATE_MODIFIED + " DESC");
        VIDEO_SORT_ORDERS.put(SortType.DURATION.name() + SortOrder.ASC, Video.Media.DURATION + " ASC");
        VIDEO_SORT_ORDERS.put(SortType.DURATION.name() + SortOrder.DESC, Video.Media.DURATION + " DESC");
    }

    /**
     * Returns an unstarted CursorLoader over the external image or video table, limited to paths
     * under mediaLibFolder and ordered by sortMode. Callers must pass IMAGE or VIDEO, because any
     * other type leaves sortMap null for the lookup below.
     */
    public static CursorLoader newCursorLoaderForMediaItems(final Context context,
                                                            final SortMode sortMode,
                                                            final String mediaLibFolder,
                                                            final MediaType mediaType) {
        LogHelper.d(TAG, "mediaLibFolder: " + mediaLibFolder);
        LogHelper.d(TAG, "mediaType: " + mediaType);

        Uri contentUri = null;
        String[] projection = null;
        String selection = null;
        final Map<String, String> sortMap;

        // The trailing "/%" makes the LIKE a prefix match on the folder, and the slash keeps out
        // sibling folders whose names share the same prefix.
        String[] selectionArgs = new String[] {
                mediaLibFolder + "/%"
        };

        if (MediaType.IMAGE.equals(mediaType)) {
            sortMap = new HashMap<>(IMAGE_SORT_ORDERS);
            contentUri = Images.Media.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_IMAGES;
            selection = SELECTION_IMAGES;
        } else if (MediaType.VIDEO.equals(mediaType)) {
            sortMap = new HashMap<>(VIDEO_SORT_ORDERS);
            contentUri = Video.Media.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_VIDEO;
            selection = SELECTION_VIDEO;
        } else {
            sortMap = null;
        }

        // The key repeats the static maps' format: DATE and DESC give "DATEDESC" and so
        // DATE_MODIFIED DESC. An image query sorted by DURATION finds no entry, so the loader gets
        // a null sort order and the provider's default order.
        String sortOrder = sortMap.get(sortMode.getSortType().name() + sortMode.getSortOrder().name());

        return new CursorLoader(context, contentUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Full-media URL: the same as the three-argument form with no Kind.
     */
    public static Uri getMediaUri(Context context, MediaItem item){
        return getMediaUri(context, item, null);
    }

    public static Uri getMediaUri(Context context, MediaItem item, Kind kind) {
        String extension = null;

        if (item instanceof VideoItem && "video/x-mkv".equals(item.getMimeType())) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType("video/x-matroska");
        }

        if(extension == null) {
            if(kind == null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(item.getMimeType());
            }else {
                extension = "jpg";
            }
        }

        String path = null;
        if(kind == null) {
            // Example: id "42" with image/jpeg gives "/42.jpg", and with a Kind named k gives
            // "/42-k.jpg"; UriUtils then percent-encodes everything between the slashes.
            path = UriUtils.encodeUri("/" + item.getId() + "." + extension);
        }else {
            path = UriUtils.encodeUri("/" + item.getId() + "-" + kind.getName() + "." + extension);
        }

        // The encoded setters keep the path exactly as UriUtils produced it, so its %XX escapes
        // are not escaped a second time.
        return new Uri.Builder()
                .scheme("http")
                .encodedAuthority(NetworkUtils.getWifiIPAddress(context) + ":" + MediaServer.DEFAULT_PORT)
                .encodedPath(path)
                .build();
    }

    /**
     * Reads the cursor's current row, which the caller must already have positioned, into a new
     * ImageItem; the numeric _ID becomes a decimal string id. A null cursor returns null.
     */
    public static ImageItem getImageItem(final Cursor cursor) {
        if(cursor == null) return null;

        ImageItem imageItem =  new ImageItem();
        imageItem.setId(Long.toString(cursor.getLong(cursor.getColumnIndex(Images.Media._ID))));
        imageItem.setData(cursor.getString(cursor.getColumnIndex(Images.Media.DATA)));
        imageItem.setDisplayName(cursor.getString(cursor.getColumnIndex(Images.Media.DISPLAY_NAME)));
        imageItem.setMimeType(cursor.getString(cursor.getColumnIndex(Images.Media.MIME_TYPE)));
        imageItem.setSize(cursor.getLong(cursor.getColumnIndex(Images.Media.SIZE)));
        imageItem.setTitle(cursor.getString(cursor.getColumnIndex(Images.Media.TITLE)));
        imageItem.setHeight(cursor.getLong(cursor.getColumnIndex(Images.Media.HEIGHT)));
        imageItem.setWidth(cursor.getLong(cursor.getColumnIndex(Images.Media.WIDTH)));
        imageItem.setDateModified(cursor.getLong(cursor.getColumnIndex(Images.Media.DATE_MODIFIED)));

        return imageItem;
    }

    /**
     * Same as getImageItem for a video row; duration is kept as the stored long and resolution as
     * the stored text.
     */
    public static VideoItem getVideoItem(final Cursor cursor) {
        if(cursor == null) return null;

        VideoItem videoItem = new VideoItem();
        videoItem.setId(Long.toString(cursor.getLong(cursor.getColumnIndex(Video.Media._ID))));
        videoItem.setData(cursor.getString(cursor.getColumnIndex(Video.Media.DATA)));
        videoItem.setDisplayName(cursor.getString(cursor.getColumnIndex(Video.Media.DISPLAY_NAME)));
        videoItem.setDuration(cursor.getLong(cursor.getColumnIndex(Video.Media.DURATION)));
        videoItem.setMimeType(cursor.getString(cursor.getColumnIndex(Video.Media.MIME_TYPE)));
        videoItem.setSize(cursor.getLong(cursor.getColumnIndex(Video.Media.SIZE)));
        videoItem.setTitle(cursor.getString(cursor.getColumnIndex(Video.Media.TITLE)));
        videoItem.setResolution(cursor.getString(cursor.getColumnIndex(Video.Media.RESOLUTION)));
        videoItem.setDateModified(cursor.getLong(cursor.getColumnIndex(Video.Media.DATE_MODIFIED)));

        return videoItem;
    }

    /**
     * Finds the first thumbnail row whose media id equals the item's id and describes that
     * thumbnail file as a new ImageItem, or returns null when there is none. The item must be an
     * ImageItem or a VideoItem, since only those choose a table.
     */
    public static ImageItem getMiniThumbnail(final Context context, MediaItem item) {
        Uri uri = null;
        String[] projection = null;
        String selection = null;

        ContentResolver cr = context.getContentResolver();

        if (item instanceof ImageItem) {
            uri = Images.Thumbnails.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_IMAGES_THUMB;
            selection = SELECTION_IMAGES_THUMB;
        } else if (item instanceof VideoItem) {
            uri = Video.Thumbnails.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_VIDEO_THUMB;
            selection = SELECTION_VIDEO_THUMB;
        }

        ImageItem result = null;

        // try-with-resources closes the cursor on every exit; a null cursor from the query is
        // allowed here and is simply skipped at close.
        try (Cursor cur = cr.query(uri, projection, selection, new String[]{item.getId()}, null)) {
            String idColumn = null;
            String dataColumn = null;
            String heightColumn = null;
            String widthColumn = null;

            // Only the first matching row is used; any further thumbnails for the same item are
            // ignored.
            if (cur != null && cur.moveToFirst()) {
                // These column names must mirror the projection chosen above for the same item
                // type.
                if (item instanceof ImageItem) {
                    idColumn = Images.Thumbnails._ID;
                    dataColumn = Images.Thumbnails.DATA;
                    heightColumn = Images.Thumbnails.HEIGHT;
                    widthColumn = Images.Thumbnails.WIDTH;
                } else if (item instanceof VideoItem) {
                    idColumn = Video.Thumbnails._ID;
                    dataColumn = Video.Thumbnails.DATA;
                    heightColumn = Video.Thumbnails.HEIGHT;
                    widthColumn = Video.Thumbnails.WIDTH;
                }

                long imageId = cur.getLong(cur.getColumnIndex(idColumn));
                String data = cur.getString(cur.getColumnIndex(dataColumn));
                long height = cur.getLong(cur.getColumnIndex(heightColumn));
                long width = cur.getLong(cur.getColumnIndex(widthColumn));
                // The MIME type is asked of the item's thumbnail table for the thumbnail row's own
                // id, not the media item's.
                String mimeType = cr.getType(uri.buildUpon().appendEncodedPath(File.separator + imageId).build());

                // The result's id is the thumbnail row's _ID, not the media item's, and only path,
                // pixel size and MIME type are set.
                result = new ImageItem();
                result.setId(Long.toString(imageId));
                result.setData(data);
                result.setHeight(height);
                result.setWidth(width);
                result.setMimeType(mimeType);
            }
        }

        return result;
    }

    /**
     * Describes a thumbnail file on disk: the id comes from the file's base name and the path from
     * the file. Width and height are taken from kind rather than from the image itself. The MIME
     * type is fixed to image/jpeg, the same format as the jpg extension getMediaUri picks for a
     * Kind.
     */
    public static ImageItem getThumbnail(File thumbNail, Kind kind){
        ImageItem item = new ImageItem();
        item.setId(FilenameUtils.getBaseName(thumbNail.getName()));
        item.setData(thumbNail.getPath());
        item.setHeight(kind.getHeight());
        item.setWidth(kind.getWidth());
        item.setMimeType("image/jpeg");

        return item;
    }
}
