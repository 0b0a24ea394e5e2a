package com.nordeto.simplecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.Wifi;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.utils.PreferencesHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * App start, browsing the library and the Wi-Fi fault, as the user meets them on the launcher
 * screen of a phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MediaLibraryTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActivityController<MediaBrowserActivity> mController;

    @Before
    public void setUp() {
        Singletons.reset();
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        UpnpCoreHelper.getInstance(mContext).release();
        MediaRouter.resetGlobalRouter();
    }

    /** The launcher opens as stubs/start opens it and shows the folder's images. */
    @Test
    public void launcherShowsTheItemsOfTheFolder() {
        Host.install(new File("src/test/resources/media").getAbsoluteFile());
        MediaBrowserActivity activity = open();

        assertEquals("Media library", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        assertTrue(tabs.getTabAt(0).isSelected());
        assertTrue(await(() -> rows(activity).size() == 2));
        assertEquals("[beach, garden]", rows(activity).stream().map(row -> row.get(0)).sorted().toList().toString());
    }

    /**
     * The storage permission is asked; once granted the images show in a grid with titles
     * and dates, the videos with durations, and in a list when that display mode is set.
     */
    @Test
    public void imagesAndVideosInGridAndListWithTitlesDatesAndDurations() throws Exception {
        File library = mFolder.newFolder("library");
        String[] names = {"beach.png", "garden.jpg", "clip.mp4", "walk.mp4"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(library, names[i]);
            Files.copy(new File("src/test/resources/media", names[i]).toPath(), file.toPath());
            // about noon UTC, the same day in every time zone; newest first, as the default sorts
            file.setLastModified(1_700_049_600_000L - i * 60_000L);
        }
        // walk.mp4 made 1 h 5 min 5 s long: the duration in its mvhd box, at a time scale of 1000
        File walk = new File(library, "walk.mp4");
        byte[] video = Files.readAllBytes(walk.toPath());
        ByteBuffer.wrap(video).putInt(new String(video, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 20, 3_905_000);
        Files.write(walk.toPath(), video);
        walk.setLastModified(1_700_049_600_000L - 3 * 60_000L);
        Host.install(library);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaBrowserActivity activity = open();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the permission dialog covers the screen while the user answers
        mController.pause();
        Host.answerPermissions(activity, true);
        mController.resume();

        assertTrue(await(() -> rows(activity).size() == 2));
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("beach", rows(activity).get(0).get(0));
        assertTrue(rows(activity).get(0).get(1).startsWith("2023-11-15"));

        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        assertTrue(await(() -> rows(activity).size() == 2 && rows(activity).get(0).size() == 3));
        assertEquals("[clip, walk]", "[" + rows(activity).get(0).get(0) + ", " + rows(activity).get(1).get(0) + "]");
        assertEquals("0:02", rows(activity).get(0).get(2));
        assertEquals("1:05:05", rows(activity).get(1).get(2));

        mController.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(PreferencesHelper.PREF_KEY_DISPLAY_MODE, DisplayMode.LIST.name()).commit();
        MediaBrowserActivity listed = open();
        assertTrue(await(() -> rows(listed).size() == 2));
        assertTrue(list(listed).getLayoutManager() instanceof LinearLayoutManager
                && !(list(listed).getLayoutManager() instanceof GridLayoutManager));
        assertEquals("garden", rows(listed).get(1).get(0));
    }

    /** An empty folder shows "no images found" and "no videos found". */
    @Test
    public void emptyFolderShowsNoImagesAndNoVideosFound() throws Exception {
        Host.install(mFolder.newFolder("empty"));
        MediaBrowserActivity activity = open();
        assertTrue(await(() -> "No images found".equals(placeholder(activity))));
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        assertTrue(await(() -> "No videos found".equals(placeholder(activity))));
    }

    /** Fault: with Wi-Fi off, clicking an item says casting needs Wi-Fi and offers its settings. */
    @Test
    public void wifiOffClickShowsTheWifiMessageWithItsSettingsAction() {
        Host.install(new File("src/test/resources/media").getAbsoluteFile());
        Wifi.disconnect(mContext);
        MediaBrowserActivity activity = open();
        assertTrue(await(() -> rows(activity).size() == 2));

        list(activity).getChildAt(0).performClick();
        Host.idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(mContext.getString(R.string.dialog_wifi_connection), message.getText().toString());
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(mContext.getString(R.string.wifi_settings), action.getText().toString());
        action.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
    }

    /**
     * Host.idleUntil with the phone's clock running along, so that what the app delays (the
     * pager's scrolling, the playback service's short waits) comes due.
     */
    static boolean await(BooleanSupplier condition) {
        return Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, 20000);
    }

    private MediaBrowserActivity open() {
        mController = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        Host.idle();
        return mController.get();
    }

    /** The list of the open tab: only its page is resumed. */
    static RecyclerView list(MediaBrowserActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MediaItemsFragment && fragment.isResumed()) {
                return fragment.getView().findViewById(R.id.media_items);
            }
        }
        throw new AssertionError("no open tab");
    }

    private static String placeholder(MediaBrowserActivity activity) {
        View placeholder = ((View) list(activity).getParent()).findViewById(R.id.placeholder);
        return placeholder.isShown() ? ((TextView) placeholder).getText().toString() : null;
    }

    /** The texts each shown row of the open tab shows: title, date and, for videos, duration. */
    static List<List<String>> rows(MediaBrowserActivity activity) {
        List<List<String>> rows = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new ArrayList<>()));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}
