/*
 * Unlike Android's MediaStore, which keeps its rows in an SQLite database, this provider walks the
 * folder on every query and builds the rows anew. Selections and sort orders are parsed by hand
 * here instead of being passed to SQLite.
 */
package com.nordeto.simplecast.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stands in for Android's MediaStore (the content provider of the "media" authority) on the
 * Robolectric host: it answers the image, video and thumbnail queries from the files under one
 * folder, read when asked. Sizes and dates come from the file system, image width and height from
 * the PNG or JPEG header, video duration and size from the MP4 boxes (moov/mvhd, moov/trak/tkhd).
 * Selections of "column = ?" and "column LIKE ?" terms joined by AND and orders of "column ASC"
 * or "column DESC" terms are understood. The host makes no thumbnails: an image is its own
 * thumbnail, and a video has none.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String[] IMAGE_COLUMNS = {Images.Media._ID, Images.Media.DATA, Images.Media.TITLE,
            Images.Media.DISPLAY_NAME, Images.Media.MIME_TYPE, Images.Media.SIZE, Images.Media.WIDTH,
            Images.Media.HEIGHT, Images.Media.DATE_MODIFIED};

    private static final String[] VIDEO_COLUMNS = {Video.Media._ID, Video.Media.DATA, Video.Media.TITLE,
            Video.Media.DISPLAY_NAME, Video.Media.MIME_TYPE, Video.Media.SIZE, Video.Media.DURATION,
            Video.Media.RESOLUTION, Video.Media.DATE_MODIFIED};

    private static final String[] IMAGE_THUMB_COLUMNS = {Images.Thumbnails._ID, Images.Thumbnails.DATA,
            Images.Thumbnails.WIDTH, Images.Thumbnails.HEIGHT, Images.Thumbnails.IMAGE_ID};

    private static final String[] VIDEO_THUMB_COLUMNS = {Video.Thumbnails._ID, Video.Thumbnails.DATA,
            Video.Thumbnails.WIDTH, Video.Thumbnails.HEIGHT, Video.Thumbnails.VIDEO_ID};

    private static final Pattern SELECTION_TERM =
            Pattern.compile("\\s*(\\w+)\\s*(=|LIKE)\\s*\\?\\s*(?:AND\\b|$)", Pattern.CASE_INSENSITIVE);

    private File mFolder;

    /**
     * Ids are given in path order the first time a file is seen and kept while the file stays.
     */
    private final Map<String, Long> mIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    public void setFolder(File folder) {
        mFolder = folder.getAbsoluteFile();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // <volume>/(images|video)/(media|thumbnails)[/<id>]
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !segments.get(1).matches("images|video")
                || !segments.get(2).matches("media|thumbnails")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        boolean images = "images".equals(segments.get(1));
        boolean thumbnails = "thumbnails".equals(segments.get(2));
        String[] columns = images ? (thumbnails ? IMAGE_THUMB_COLUMNS : IMAGE_COLUMNS)
                : (thumbnails ? VIDEO_THUMB_COLUMNS : VIDEO_COLUMNS);

        List<Map<String, Object>> rows = new ArrayList<>();
        if (!(thumbnails && !images)) {
            for (Map.Entry<Long, File> file : scan(images ? "image/" : "video/").entrySet()) {
                Map<String, Object> row = images ? imageRow(file.getKey(), file.getValue())
                        : videoRow(file.getKey(), file.getValue());
                if (thumbnails) {
                    row.put(Images.Thumbnails.IMAGE_ID, file.getKey());
                }
                rows.add(row);
            }
        }
        if (segments.size() > 3) {
            selection = (selection == null ? "" : selection + " AND ") + "_id = ?";
            selectionArgs = append(selectionArgs, segments.get(3));
        }
        rows = select(rows, columns, selection, selectionArgs);
        if (sortOrder != null) {
            rows.sort(order(columns, sortOrder));
        }

        String[] names = projection != null ? projection : columns;
        for (String name : names) {
            checkColumn(columns, name);
        }
        MatrixCursor cursor = new MatrixCursor(names, rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The MIME type of the file a "…/<id>" uri names, null for other uris.
     */
    @Override
    public String getType(Uri uri) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            // A collection uri such as …/images/media gets null here, whereas Android's media
            // provider answers a directory MIME type for it.
            return null;
        }
        File file = scan("").get(Long.parseLong(last));
        return file != null ? mimeType(file) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's MediaStore accepts inserts, deletes and updates. Here all three throw.
        throw new UnsupportedOperationException("The host's media store is read from its folder");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The host's media store is read from its folder");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The host's media store is read from its folder");
    }

    /**
     * The files under the folder whose MIME type starts with the prefix, by id. Every image and
     * video gets its id here, so ids follow the paths whichever table is asked first.
     */
    private synchronized Map<Long, File> scan(String mimePrefix) {
        List<File> files;
        try (Stream<Path> paths = Files.walk(mFolder.toPath())) {
            files = paths.filter(Files::isRegularFile).map(Path::toFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<Long, File> found = new LinkedHashMap<>();
        for (File file : files) {
            String mimeType = mimeType(file);
            if (mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                Long id = mIds.computeIfAbsent(file.getPath(), path -> (long) mIds.size() + 1);
                if (mimeType.startsWith(mimePrefix)) {
                    found.put(id, file);
                }
            }
        }
        return found;
    }

    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static Map<String, Object> fileRow(long id, File file) {
        Map<String, Object> row = new HashMap<>();
        String name = file.getName();
        row.put(Images.Media._ID, id);
        row.put(Images.Media.DATA, file.getPath());
        row.put(Images.Media.DISPLAY_NAME, name);
        row.put(Images.Media.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put(Images.Media.MIME_TYPE, mimeType(file));
        row.put(Images.Media.SIZE, file.length());
        row.put(Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        return row;
    }

    private static Map<String, Object> imageRow(long id, File file) {
        Map<String, Object> row = fileRow(id, file);
        long[] size = readImageSize(file);
        row.put(Images.Media.WIDTH, size[0]);
        row.put(Images.Media.HEIGHT, size[1]);
        return row;
    }

    private static Map<String, Object> videoRow(long id, File file) {
        Map<String, Object> row = fileRow(id, file);
        long[] video = readVideo(file);
        row.put(Video.Media.DURATION, video[0]);
        row.put(Video.Media.RESOLUTION, video[1] > 0 ? video[1] + "x" + video[2] : null);
        return row;
    }

    /**
     * Width and height from a PNG's IHDR chunk or a JPEG's start-of-frame segment; 0 and 0 for
     * other files.
     */
    static long[] readImageSize(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            int magic = in.readUnsignedShort();
            if (magic == 0x8950) {
                // 8 bytes of signature, then the IHDR chunk's length and type
                in.seek(16);
                return new long[] {in.readInt(), in.readInt()};
            }
            if (magic == 0xFFD8) {
                while (true) {
                    int marker = in.readUnsignedShort();
                    int length = in.readUnsignedShort();
                    // SOF0..SOF15, except DHT (C4), JPG (C8) and DAC (CC)
                    if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8
                            && marker != 0xFFCC) {
                        in.skipBytes(1);
                        int height = in.readUnsignedShort();
                        return new long[] {in.readUnsignedShort(), height};
                    }
                    in.skipBytes(length - 2);
                }
            }
        } catch (IOException e) {
            // an unreadable or truncated file has no size
        }
        return new long[] {0, 0};
    }

    /**
     * Duration in milliseconds, width and height of an MP4 (ISO base media) file; zeros for other
     * files.
     */
    static long[] readVideo(File file) {
        long[] video = new long[3];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readBoxes(in, 0, in.length(), video);
        } catch (IOException e) {
            // what was read so far stands
        }
        return video;
    }

    private static void readBoxes(RandomAccessFile in, long start, long end, long[] video) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return;
            }
            if (name.equals("moov") || name.equals("trak")) {
                readBoxes(in, position + header, position + size, video);
            } else if (name.equals("mvhd")) {
                int version = in.readUnsignedByte();
                // flags, creation and modification times
                in.skipBytes(version == 1 ? 3 + 16 : 3 + 8);
                long timescale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                video[0] = timescale > 0 ? duration * 1000 / timescale : 0;
            } else if (name.equals("tkhd") && video[1] == 0) {
                int version = in.readUnsignedByte();
                // flags, times, track id, reserved and duration, then reserved, layer, alternate
                // group, volume, reserved and the matrix; width and height are 16.16 fixed point
                in.skipBytes((version == 1 ? 3 + 32 : 3 + 20) + 52);
                video[1] = in.readInt() >>> 16;
                video[2] = in.readInt() >>> 16;
            }
            position += size;
        }
    }

    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String[] columns,
                                                    String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) {
            return rows;
        }
        List<String> names = new ArrayList<>();
        List<Pattern> likes = new ArrayList<>();
        Matcher term = SELECTION_TERM.matcher(selection);
        int end = 0;
        while (term.lookingAt()) {
            String column = checkColumn(columns, term.group(1));
            String arg = args[names.size()];
            names.add(column);
            likes.add("=".equals(term.group(2)) ? Pattern.compile(Pattern.quote(arg)) : like(arg));
            end = term.end();
            term.region(end, selection.length());
        }
        if (end != selection.length()) {
            // Anything beyond these terms is refused here, such as OR, parentheses, literal values
            // or other operators. The real provider would hand them to SQLite.
            throw new IllegalArgumentException("Selection not understood by the host: " + selection);
        }
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean match = true;
            for (int i = 0; i < names.size() && match; i++) {
                Object value = row.get(names.get(i));
                match = value != null && likes.get(i).matcher(value.toString()).matches();
            }
            if (match) {
                selected.add(row);
            }
        }
        return selected;
    }

    /**
     * SQLite's LIKE: % is any run of characters, _ one character, ASCII letters match either case.
     */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("(?<=[%_])|(?=[%_])")) {
            regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Map<String, Object>> order(String[] columns, String sortOrder) {
        Comparator<Map<String, Object>> order = null;
        for (String term : sortOrder.split(",")) {
            // Only a second word of DESC is read. Any other word is ignored, so "title COLLATE
            // NOCASE DESC" sorts ascending by natural order, where SQLite would apply both the
            // collation and DESC.
            String[] words = term.trim().split("\\s+");
            String column = checkColumn(columns, words[0]);
            // NULL sorts first, as in SQLite
            Comparator<Map<String, Object>> next = Comparator.comparing(row -> (Comparable) row.get(column),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && words[1].equalsIgnoreCase("DESC")) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    private static String checkColumn(String[] columns, String name) {
        if (!Arrays.asList(columns).contains(name)) {
            throw new IllegalArgumentException("no such column: " + name);
        }
        return name;
    }

    private static String[] append(String[] args, String arg) {
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = arg;
        return all;
    }
}
