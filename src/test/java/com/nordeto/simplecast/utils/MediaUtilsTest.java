/*
 * Builds a small library in a temporary folder from the files under src/test/resources/media.
 * Host.install then points external storage and the media provider at that folder. The tests check
 * that MediaUtils' cursor loaders return only the library folder's images or videos, sorted by
 * name, date or duration, and that getImageItem and getVideoItem map the columns into items. load
 * runs a loader synchronously for the current mLibrary. names reads a cursor's display names in
 * order and closes it.
 */
package com.nordeto.simplecast.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.model.VideoItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mLibrary;

    @Before
    public void setUp() throws Exception {
        // the test data, in a library folder with a sibling folder the selection must leave out
        mLibrary = mFolder.newFolder("library");
        String[] names = {"beach.png", "garden.jpg", "clip.mp4", "walk.mp4"};
        // The index sets each file's age: beach.png gets 1_700_000_000_000 ms, garden.jpg 60 s
        // less, clip.mp4 120 s less and walk.mp4 180 s less.
        for (int i = 0; i < names.length; i++) {
            File file = new File(mLibrary, names[i]);
            Files.copy(new File("src/test/resources/media", names[i]).toPath(), file.toPath());
            // the later name is the older file
            file.setLastModified(1_700_000_000_000L - i * 60_000L);
        }
        // The sibling's path starts with the library's path, so a path prefix match without the
        // separator would wrongly include other.mp4.
        Files.copy(new File("src/test/resources/media/clip.mp4").toPath(), new File(mFolder.newFolder("library2"), "other.mp4").toPath());
        Host.install(mFolder.getRoot());
    }

    @Test
    public void imagesOfTheFolderWithSizesAndDatesByNameAndDate() {
        List<ImageItem> images = new ArrayList<>();
        // NAME DESC puts garden.jpg before beach.png.
        try (Cursor cursor = load(MediaType.IMAGE, SortType.NAME, SortOrder.DESC)) {
            while (cursor.moveToNext()) {
                images.add(MediaUtils.getImageItem(cursor));
            }
        }
        assertEquals(2, images.size());
        ImageItem garden = images.get(0);
        assertEquals("garden.jpg", garden.getDisplayName());
        assertEquals("garden", garden.getTitle());
        assertEquals("image/jpeg", garden.getMimeType());
        assertEquals(new File(mLibrary, "garden.jpg").getPath(), garden.getData());
        assertEquals(new File(mLibrary, "garden.jpg").length(), garden.getSize());
        // garden.jpg has index 1: 1_700_000_000_000 − 60_000 = 1_699_999_940_000 ms, which is
        // 1_699_999_940 in seconds.
        assertEquals(1_699_999_940L, garden.getDateModified());
        assertEquals(32, garden.getWidth());
        assertEquals(24, garden.getHeight());
        // Under NAME DESC the second image is beach.png, which is 40 by 30.
        assertEquals(40, images.get(1).getWidth());
        assertEquals(30, images.get(1).getHeight());

        assertEquals("[beach.png, garden.jpg]", names(load(MediaType.IMAGE, SortType.NAME, SortOrder.ASC)));
        // Ascending by date puts garden.jpg (−60 s) before the newer beach.png.
        assertEquals("[garden.jpg, beach.png]", names(load(MediaType.IMAGE, SortType.DATE, SortOrder.ASC)));
        assertEquals("[beach.png, garden.jpg]", names(load(MediaType.IMAGE, SortType.DATE, SortOrder.DESC)));
    }

    @Test
    public void videosOfTheFolderWithDurationsAndResolutionsByDuration() {
        VideoItem clip;
        // DURATION DESC puts clip.mp4 first, so walk.mp4 must be the shorter video.
        try (Cursor cursor = load(MediaType.VIDEO, SortType.DURATION, SortOrder.DESC)) {
            cursor.moveToFirst();
            clip = MediaUtils.getVideoItem(cursor);
        }
        assertEquals("clip.mp4", clip.getDisplayName());
        assertEquals("video/mp4", clip.getMimeType());
        assertEquals(2000, clip.getDuration());
        assertEquals("64x48", clip.getResolution());
        assertEquals(new File(mLibrary, "clip.mp4").length(), clip.getSize());
        // clip.mp4 has index 2: 1_700_000_000_000 − 120_000 ms gives 1_699_999_880 seconds.
        assertEquals(1_699_999_880L, clip.getDateModified());

        assertEquals("[walk.mp4, clip.mp4]", names(load(MediaType.VIDEO, SortType.DURATION, SortOrder.ASC)));
        assertEquals("[clip.mp4, walk.mp4]", names(load(MediaType.VIDEO, SortType.NAME, SortOrder.ASC)));
        assertEquals("[walk.mp4, clip.mp4]", names(load(MediaType.VIDEO, SortType.NAME, SortOrder.DESC)));
        // walk.mp4 is the oldest file (−180 s), so it comes first when sorted ascending by date.
        assertEquals("[walk.mp4, clip.mp4]", names(load(MediaType.VIDEO, SortType.DATE, SortOrder.ASC)));
        assertEquals("[clip.mp4, walk.mp4]", names(load(MediaType.VIDEO, SortType.DATE, SortOrder.DESC)));
    }

    @Test
    public void anEmptyFolderGivesNoRows() throws Exception {
        // load reads mLibrary at call time, so re-pointing it makes both queries target the new
        // empty folder. The files from setUp stay in their own folders.
        mLibrary = mFolder.newFolder("empty");
        try (Cursor images = load(MediaType.IMAGE, SortType.NAME, SortOrder.ASC);
             Cursor videos = load(MediaType.VIDEO, SortType.DURATION, SortOrder.ASC)) {
            assertEquals(0, images.getCount());
            assertEquals(0, videos.getCount());
        }
    }

    private Cursor load(MediaType mediaType, SortType sortType, SortOrder sortOrder) {
        // loadInBackground runs the query on the calling thread and hands back the open cursor,
        // which the caller must close.
        return MediaUtils.newCursorLoaderForMediaItems(RuntimeEnvironment.getApplication(),
                new SortMode(sortType, sortOrder), mLibrary.getPath(), mediaType).loadInBackground();
    }

    private static String names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        // Java 9 resource form: closes the passed cursor even when reading fails.
        try (cursor) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("_display_name")));
            }
        }
        return names.toString();
    }
}
