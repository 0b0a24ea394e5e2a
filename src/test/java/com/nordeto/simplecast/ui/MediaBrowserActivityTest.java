/*
 * Drives MediaBrowserActivity against a temporary library of two images and two videos whose
 * modification times fix the date order. open builds the screen and waits until the Images tab
 * lists titles; helpers read titles from each tab's RecyclerView, pick display options from the
 * toolbar popup, choose folders in the chooser dialog and add a UPnP receiver's route. The mini
 * controller and recreation tests never let the playback service run: they send the broadcasts the
 * service would send and idle only the main looper. tearDown releases the media server and jUPnP
 * and resets the router, so no discovery or server outlives a test.
 */
package com.nordeto.simplecast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouter;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.Singletons;
import com.nordeto.simplecast.host.Host;
import com.nordeto.simplecast.host.Start;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.service.MediaPlaybackService;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpRouteProvider;
import com.nordeto.simplecast.utils.BroadcastUtils;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * The media browser's screen, display options, folder picker, drawer, mini controller, state kept
 * across recreation and faults, with a copy of the test media as the phone's storage: beach.png and
 * clip.mp4 the newest of their kind; makeTrip moves garden.jpg and walk.mp4 into trip/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")  // a phone's screen: two columns of the grid
public class MediaBrowserActivityTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * The temporary folder's root, installed as the phone's storage and the default library
     * folder.
     */
    private File mFolder;
    private ActivityController<MediaBrowserActivity> mController;
    /**
     * Replaced after each recreate, since the controller then holds a new activity.
     */
    private MediaBrowserActivity mActivity;

    @Before
    public void setUp() throws IOException {
        Singletons.reset();
        mFolder = mTemp.getRoot();
        // Ages in seconds: beach and clip get 2000, garden and walk 1000, so the date order,
        // newest first, is beach, garden and clip, walk.
        copy("garden.jpg", mFolder, 1000);
        copy("beach.png", mFolder, 2000);
        copy("walk.mp4", mFolder, 1000);
        copy("clip.mp4", mFolder, 2000);
        Host.install(mFolder);
    }

    @After
    public void tearDown() {
        // Both helpers are singletons, so they are released explicitly; the router is reset so
        // routes do not carry over.
        MediaServerHelper.getInstance(mApp).release();
        UpnpCoreHelper.getInstance(mApp).release();
        MediaRouter.resetGlobalRouter();
    }

    @Test
    public void opensWithToolbarHamburgerTabsAndCastButton() {
        open();
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        assertEquals("Media library", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        TabLayout tabs = mActivity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText());
        assertEquals("Videos", tabs.getTabAt(1).getText());
        MenuItem castButton = toolbar.getMenu().findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(castButton);
        // The cast button's selector includes the UPnP category, so UPnP renderers show in its
        // chooser.
        assertTrue(provider.getRouteSelector().hasControlCategory("com.nordeto.simplecast.CATEGORY_UPNP"));
        // Images sort by date, newest first, by default: beach before garden.
        assertEquals(Arrays.asList("beach", "garden"), titles(0));
    }

    @Test
    public void displayOptionsReloadTheOpenTabInTheChosenLayoutAndOrder() {
        open();
        pager().setCurrentItem(1);
        awaitTitles(1, "clip", "walk");
        // The default layout is the grid.
        assertTrue(list(1).getLayoutManager() instanceof GridLayoutManager);

        // Option 0 of the display_mode group is List.
        pickDisplayOption(R.id.display_mode, 0);  // List
        // The list switches its layout manager on reload, so the wait ends once the grid manager
        // is gone.
        assertTrue(Host.idleUntil(() -> !(list(1).getLayoutManager() instanceof GridLayoutManager), 5000));
        awaitTitles(1, "clip", "walk");

        // Option 2 of sort_mode sorts by duration, shortest first; walk now leads, so it is the
        // shorter clip.
        pickDisplayOption(R.id.sort_mode, 2);  // Duration, shortest first
        awaitTitles(1, "walk", "clip");
    }

    @Test
    public void folderPickedFromTheToolbarReloadsBothTabs() throws IOException {
        // Leaves beach and clip at the root and moves garden and walk into trip/.
        makeTrip();
        open();
        pager().setCurrentItem(1);
        // Picked while the Videos page is shown, so reloading the Images tab proves both tabs
        // follow the folder.
        pickFolder("trip/");
        awaitTitles(0, "garden");
        // the Images page shows again, and so do the image orders: Name and Date
        shadowOf(mActivity).clickMenuItem(R.id.display_options_menu_item);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Two sort orders for images, Name and Date, where videos also offer Duration.
        assertEquals(2, ((ViewGroup) popup.getContentView().findViewById(R.id.sort_mode)).getChildCount());
        popup.dismiss();
        pager().setCurrentItem(1);
        // The Videos tab shows only walk from trip/.
        awaitTitles(1, "walk");
    }

    @Test
    public void drawerOpensSettingsWithEveryPreferenceAndAbout() throws IOException {
        makeTrip();
        open();
        // The first ImageButton in the toolbar is the hamburger.
        Start.find(mActivity.findViewById(R.id.toolbar), ImageButton.class).performClick();  // the hamburger
        DrawerLayout drawerLayout = mActivity.findViewById(R.id.drawer_layout);
        // the drawer slides in from computeScroll, which drawing calls: the host draws nothing
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));

        NavigationView drawer = mActivity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.settings_menu_item, 0);
        // The drawer's Settings item starts an intent; SettingsActivity is built from it, as the
        // system would.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // Each preference key with the summary it must show by default; the folder is the storage
        // root set up above.
        String[][] summaries = {
                {"pref_media_lib_folder", mFolder.getPath()},
                {"pref_display_mode", "Grid"},
                {"pref_images_sort_mode", "Date, newest first"},
                {"pref_videos_sort_mode", "Date, newest first"},
                {"pref_backward_time", "30 seconds"},
                {"pref_forward_time", "30 seconds"},
                {"pref_double_tap_gesture", settings.getString(R.string.pref_summary_double_tap_gesture)},
                {"pref_night_mode", settings.getString(R.string.pref_summary_night_mode)}};
        for (String[] summary : summaries) {
            // The key is the failure message, so a mismatch names the preference.
            assertEquals(summary[0], summary[1], String.valueOf(fragment.findPreference(summary[0]).getSummary()));
        }
        fragment.findPreference("pref_media_lib_folder").performClick();
        // Choosing trip/ through the preference must update both its summary and the stored
        // folder.
        chooseFolder("trip/");
        String trip = new File(mFolder, "trip").getPath();
        assertEquals(trip, fragment.findPreference("pref_media_lib_folder").getSummary());
        assertEquals(trip, PreferencesHelper.getInstance(mApp).getMediaLibFolder());

        drawer.getMenu().performIdentifierAction(R.id.about_menu_item, 0);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        assertEquals("SimpleCast", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void upnpMiniControllerShowsAfterSetupPlaysPausesAndOpensTheController() {
        open();
        // beach is the first image, so clickItem(0, 0) clicks it on the selected receiver.
        Device device = selectReceiver();
        clickItem(0, 0);
        View miniController = mActivity.getSupportFragmentManager().findFragmentById(R.id.upnp_mini_controller).getView();
        // Hidden until setup of the item succeeds.
        assertEquals(View.GONE, miniController.getVisibility());

        // The broadcasts the playback service would send: SetAVTransportURI succeeded, then
        // playback started.
        BroadcastUtils.broadcastActionInvocationResultIntent(mActivity,
                "com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI", ActionInvocationResult.SUCCESS, null);
        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(mActivity, MediaPlayerState.PLAYING, DeviceType.UPNP);
        // Broadcasts are delivered on the main looper, so it is idled before the views are
        // checked.
        idleMain();
        assertTrue(miniController.isShown());
        assertEquals("beach", ((TextView) miniController.findViewById(R.id.mini_controller_title)).getText().toString());
        // a SetAVTransportURI result arriving once it plays leaves no loading indicator
        BroadcastUtils.broadcastActionInvocationResultIntent(mActivity,
                "com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI", ActionInvocationResult.SUCCESS, null);
        idleMain();
        assertEquals(View.GONE, miniController.findViewById(R.id.mini_controller_loading_indicator).getVisibility());
        ImageButton playPause = miniController.findViewById(R.id.mini_controller_play_pause);
        // While playing, the button offers to pause.
        assertEquals(mActivity.getString(R.string.pause_playback), playPause.getContentDescription());

        // Without a foreground service the controls send no command.
        playbackServiceInForeground();
        playPause.performClick();
        // lastStartedService drains every queued start, so only the last one, the pause, is
        // checked.
        assertEquals("com.nordeto.simplecast.ACTION_PAUSE_PLAYBACK", lastStartedService().getAction());
        // After PAUSED arrives the button offers to start, and the next click asks for playback to
        // start.
        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(mActivity, MediaPlayerState.PAUSED, DeviceType.UPNP);
        idleMain();
        assertEquals(mActivity.getString(R.string.start_playback), playPause.getContentDescription());
        playPause.performClick();
        assertEquals("com.nordeto.simplecast.ACTION_START_PLAYBACK", lastStartedService().getAction());

        miniController.performClick();
        Intent controller = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UpnpControllerActivity.class.getName(), controller.getComponent().getClassName());
        // The controller gets the receiver and the item clicked as extras.
        assertEquals(device, controller.getParcelableExtra("com.nordeto.simplecast.EXTRA_DEVICE"));
        assertEquals("beach", ((MediaItem) controller.getParcelableExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM")).getTitle());
    }

    @Test
    public void stateIsKeptWhenRecreated() throws IOException {
        makeTrip();
        open();
        pickFolder("trip/");
        awaitTitles(0, "garden");
        pickDisplayOption(R.id.display_mode, 0);  // List
        pickDisplayOption(R.id.sort_mode, 0);  // Name, A to Z
        Device device = selectReceiver();
        // garden is the only image in trip/, so it becomes the item playing.
        clickItem(0, 0);
        lastStartedService();  // the playback service's setup stays out of this test
        MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(mActivity, MediaPlayerState.PLAYING, DeviceType.UPNP);
        idleMain();

        // After recreation the list layout, folder and items must come back without being picked
        // again.
        mController.recreate();
        mActivity = mController.get();
        awaitTitles(0, "garden");
        assertFalse(list(0).getLayoutManager() instanceof GridLayoutManager);
        Bundle state = new Bundle();
        mController.saveInstanceState(state);
        assertEquals(DisplayMode.LIST, state.getSerializable("com.nordeto.simplecast.EXTRA_DISPLAY_MODE"));
        // Images sort by name ascending as picked; videos keep the default date, newest first.
        assertEquals(new SortMode(SortType.NAME, SortOrder.ASC), state.getParcelable("com.nordeto.simplecast.EXTRA_IMAGES_SORT_MODE"));
        assertEquals(new SortMode(SortType.DATE, SortOrder.DESC), state.getParcelable("com.nordeto.simplecast.EXTRA_VIDEOS_SORT_MODE"));
        assertEquals(device, state.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE"));
        assertEquals("garden", ((MediaItem) state.getParcelable("com.nordeto.simplecast.EXTRA_MEDIA_ITEM")).getTitle());
        assertEquals(MediaPlayerState.PLAYING, state.getSerializable("com.nordeto.simplecast.EXTRA_PLAYER_STATE"));
        assertEquals(new File(mFolder, "trip").getPath(), state.getString("com.nordeto.simplecast.EXTRA_MEDIA_LIB_FOLDER"));
    }

    @Test
    public void storagePermissionDenialShowsItsDialogAndLocationIsAskedOnceStorageIsAnswered() {
        // All three permissions are denied so that both the storage and the location requests can
        // be observed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        mController = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        // Storage is asked alone first; location waits for its answer.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(mController.get()).getLastRequestedPermission().requestedPermissions));
        // The user denies storage.
        Host.answerPermissions(mController.get(), false);
        Host.idle();
        // The dialog shown last explains the storage denial.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mApp.getString(R.string.no_read_external_storage_permission), message.getText().toString());
        // Only after storage was answered does the screen ask for both location permissions.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(mController.get()).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * A screen paused with no session leaves no session listener behind, and once recreated on the
     * Videos tab no loader of the screen that is gone runs for the Images tab.
     */
    @Test
    public void pausedOrRecreatedScreenLeavesNoListenerOrLoaderBehind() throws ReflectiveOperationException {
        open();
        pager().setCurrentItem(1);
        awaitTitles(1, "clip", "walk");
        mController.pause();
        // mListeners is read by reflection; the check needs the field to hold a List, empty once
        // the screen paused.
        Field listeners = SessionManager.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        assertEquals(Collections.emptyList(), listeners.get(CastContext.getSharedInstance(mApp).getSessionManager()));

        // The screen resumes first so recreation goes through a full lifecycle.
        mController.resume().recreate();
        mActivity = mController.get();
        awaitTitles(1, "clip", "walk");
        assertNull(LoaderManager.getInstance(mActivity).getLoader(1));  // MediaItemsFragment.IMAGE_LOADER
    }

    @Test
    public void clickingAnItemWithNoReceiverSelectedAsksToChooseOne() {
        open();
        clickItem(0, 0);
        // The dialog's text must be showing somewhere under the root layout.
        assertTrue(showsText(mActivity.findViewById(R.id.root_layout), mApp.getString(R.string.dialog_choose_media_receiver)));
        // No service may be started when no receiver is chosen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    private void open() {
        mController = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
        mActivity = mController.get();
        // Waits up to 5 seconds for the Images tab to list titles; an empty library would fail
        // here.
        assertTrue(Host.idleUntil(() -> !titles(0).isEmpty(), 5000));
    }

    private static void copy(String name, File folder, long age) throws IOException {
        File file = new File(folder, name);
        Files.copy(new File("src/test/resources/media", name).toPath(), file.toPath());
        // A fixed base plus age seconds makes dates independent of when the test runs; an age of
        // 2000 adds 2,000,000 ms.
        file.setLastModified(1_600_000_000_000L + age * 1000);
    }

    private void makeTrip() throws IOException {
        // The folder sits under the temporary root, beside the remaining beach and clip.
        File trip = mTemp.newFolder("trip");
        copy("garden.jpg", trip, 0);
        copy("walk.mp4", trip, 0);
        // Removing the originals leaves only beach and clip at the root.
        new File(mFolder, "garden.jpg").delete();
        new File(mFolder, "walk.mp4").delete();
    }

    private ViewPager pager() {
        return mActivity.findViewById(R.id.pager);
    }

    private RecyclerView list(int tab) {
        // The tag the pager adapter gives its pages is "android:switcher:" + pager id + ":" +
        // position; null if the page or its view is not created yet.
        Fragment page = mActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.media_items);
    }

    /**
     * The titles the tab's list shows, top to bottom; none while it shows its placeholder.
     */
    private List<String> titles(int tab) {
        RecyclerView list = list(tab);
        // A missing or hidden list, as while its placeholder shows, counts as no titles.
        if (list == null || !list.isShown()) {
            return Collections.emptyList();
        }
        List<String> titles = new ArrayList<>();
        // Only laid-out rows count, so titles off the screen are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private void awaitTitles(int tab, String... titles) {
        // The wait result is ignored; the assertion then reports expected and actual titles on a
        // timeout.
        Host.idleUntil(() -> titles(tab).equals(Arrays.asList(titles)), 5000);
        assertEquals(Arrays.asList(titles), titles(tab));
    }

    private void clickItem(int tab, int position) {
        // The position is a child index, so it must be a row already laid out.
        list(tab).getChildAt(position).performClick();
        idleMain();
    }

    /**
     * Opens the display options popup, taps the option's label, and closes the popup.
     */
    private void pickDisplayOption(int group, int option) {
        shadowOf(mActivity).clickMenuItem(R.id.display_options_menu_item);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) ((ViewGroup) popup.getContentView().findViewById(group)).getChildAt(option)).getChildAt(0).performClick();
        popup.dismiss();
        // Idling lets the reload the option starts run.
        Host.idle();
    }

    private void pickFolder(String folder) {
        shadowOf(mActivity).clickMenuItem(R.id.media_lib_folder_menu_item);
        chooseFolder(folder);
    }

    /**
     * In the chooser dialog shown last: goes into the folder and presses OK.
     */
    private static void chooseFolder(String folder) {
        // Idling first lets the dialog show before it is searched.
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = Start.find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < folders.getCount(); i++) {
            // Clicking the entry goes into that folder; entries are compared as strings such as
            // "trip/".
            if (folder.equals(folders.getItemAtPosition(i))) {
                folders.performItemClick(null, i, i);
            }
        }
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * Adds a UPnP receiver's route and selects it, as the cast button's chooser does.
     */
    private Device selectReceiver() {
        Device device = new Device();
        device.setIdentifier("uuid:receiver-1");
        device.setName("Living Room");
        device.setDeviceType(DeviceType.UPNP);
        // Adding the device gives the router a UPnP route for it; idling lets the router see it.
        UpnpRouteProvider.getInstance(mApp).addDevice(device);
        idleMain();
        // Selects each route of the UPnP category; the device just added is expected to be the
        // only one.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(mApp).getRoutes()) {
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                route.select();
            }
        }
        idleMain();
        // The screen must report this device as selected; it is returned for later comparisons.
        assertEquals(device, mActivity.getSelectedDevice());
        return device;
    }

    /**
     * The host tells the app that the playback service runs in the foreground, as it does once the
     * service shows its notification, so the controls send their commands.
     */
    private void playbackServiceInForeground() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(mApp, MediaPlaybackService.class);
        info.started = true;
        info.foreground = true;
        // The shadow ActivityManager will list this one service as started and in the foreground.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
    }

    private Intent lastStartedService() {
        Intent intent = null;
        Intent next;
        // getNextStartedService removes intents as it returns them, so the loop empties the queue
        // and keeps the last, or null if none.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            intent = next;
        }
        return intent;
    }

    /**
     * Runs the main thread's queue only: the services the app starts stay unstarted.
     */
    private static void idleMain() {
        // Only the main looper runs, so started services stay as queued intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsText(View view, String text) {
        // Depth first: true for a shown TextView with exactly the text, otherwise true if any
        // child view's subtree shows it.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
