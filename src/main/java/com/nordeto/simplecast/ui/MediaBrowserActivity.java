/*
 * Shows local images and videos in two tabs and sends a tapped item to a Cast or UPnP receiver
 * picked with the media route button. When Play Services are available, onCreate sets up the
 * views, the media router with a UPnP route provider, permission requests, local broadcast
 * receivers and a network callback; onResume and onPause add and remove the route, cast-state and
 * session listeners as a pair. Route and session callbacks keep mSelectedDevice, mCastSession and
 * mUpnpSession current, and getSelectedDevice reads the sessions, UPnP first. A tapped item starts
 * the media server, is broadcast and has its playback set up; results return as local broadcasts
 * that hide the loading indicator, show a toast or update mMediaPlayerState. Display and per-tab
 * sort choices made in a popup are announced by one broadcast when the popup closes.
 */
package com.nordeto.simplecast.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.ui.view.DisplayModeView;
import com.nordeto.simplecast.ui.view.SortModeView;
import com.nordeto.simplecast.ui.widget.MiniControllerFragment;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpRouteProvider;
import com.nordeto.simplecast.upnp.UpnpSession;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.ModelUtils;
import com.nordeto.simplecast.utils.NetworkUtils;
import com.nordeto.simplecast.utils.PermissionUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;
import com.nordeto.simplecast.utils.ResoucesUtils;
import com.obsez.android.lib.filechooser.ChooserDialog;

import java.lang.ref.WeakReference;

/**
 * Besides the two option-view callbacks, the overridden getters and onClickMediaItem below serve
 * the item fragments and the mini controller: they read the display mode, both sort modes, the
 * library folder, the storage permission flag and the selected device and item from this activity.
 */
public class MediaBrowserActivity extends BaseNavDrawerActivity implements DisplayModeView.Callback,
        SortModeView.Callback, MediaItemsFragment.Listener, MiniControllerFragment.Listener {

    /**
     * Local broadcast actions. The item-selected one is sent by startMediaController with the item
     * as an extra; the display-mode and sort-mode ones carry no extras and are sent from the
     * popup's dismiss listener, at most one per popup.
     */
    public static final String ACTION_MEDIA_ITEM_SELECTED = "com.nordeto.simplecast.ACTION_MEDIA_ITEM_SELECTED";
    public static final String ACTION_DISPLAYMODE_CHANGED = "com.nordeto.simplecast.ACTION_DISPLAYMODE_CHANGED";
    public static final String ACTION_SORTMODE_CHANGED = "com.nordeto.simplecast.ACTION_SORTMODE_CHANGED";

    private static final String TAG = LogHelper.makeLogTag(MediaBrowserActivity.class);

    /**
     * Request codes given to requestPermissions and matched in onRequestPermissionsResult; they
     * must differ from each other so the switch can tell the two answers apart.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_ACCESS_LOCATION = 2;

    /**
     * One storage permission and two location permissions; onRequestPermissionsResult depends on
     * these counts, 1 and 2, when it checks the length of grantResults before showing a denial
     * dialog.
     */
    private static final String[] PERMISSIONS_EXTERNAL_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The order here decides which dialog appears when both are denied: permissions come back in
     * request order, so coarse location is found first.
     */
    private static final String[] PERMISSIONS_ACCESS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                 Manifest.permission.ACCESS_FINE_LOCATION};

    // Code used to resolve Google Play Services errors.
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Kept as final fields so the very instance added in onResume is the one removed in onPause; a
     * new instance would not match and the old one would stay registered.
     */
    private final SessionManagerListener<CastSession> mCastSessionManagerListener =
            new CastSessionManagerListenerImpl();

    private final SessionManagerListener<UpnpSession> mUpnpSessionManagerListener =
            new UpnpSessionManagerListenerImpl();

    /**
     * Current sessions, set by checkCurrentSession and the session listeners; onSessionEnded
     * clears a field only when the ended session is the one it holds.
     */
    private CastSession mCastSession;
    private UpnpSession mUpnpSession;
    private MediaRouteSelector mMediaRouteSelector;
    private MenuItem mMediaRouteMenuItem;
    private MediaItem mSelectedMediaItem;
    /**
     * Device of the last route chosen in onRouteSelected, or restored from saved state;
     * onRouteUnselected compares it with the stopped UPnP route. getSelectedDevice does not read
     * it.
     */
    private Device mSelectedDevice;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaRouter mMediaRouter;
    /**
     * Last player state seen by mMediaEventReceiver, NONE at first; onRouteUnselected uses it to
     * decide whether a stopped route needs playback stopped.
     */
    private MediaPlayerState mMediaPlayerState;
    private UpnpRouteProvider mUpnpRouteProvider;
    private CastStateListener mCastStateListener;
    private View mRootLayout;
    private ConnectivityManager mConnectivityManager;
    private Snackbar mRouteSelectorSnackbar;
    private Snackbar mWifiConnectionSnackbar;
    /**
     * Set true once storage read permission is found or granted; nothing in this class sets it
     * back to false.
     */
    private boolean mStoragePermissionsGranted;
    /**
     * Held so onStop can dismiss whichever permission dialog is still showing.
     */
    private AlertDialog mAccessExternalStoragePermissionsDialog;
    private AlertDialog mAccessLocationPermissionsDialog;
    /**
     * Null until restored from saved state, read from preferences in onResume, or picked in the
     * folder chooser; a picked folder is kept here and in instance state, and this class writes it
     * nowhere else.
     */
    private String mMediaLibFolder;
    /**
     * Built once by checkPlayServices for a resolvable error, shown again on every onResume while
     * services are missing, and dismissed in onStop.
     */
    private Dialog mApiAvailabilityDialog;
    private ViewPager mViewPager;
    private ProgressBar mLoadingIndicator;
    /**
     * Mirrors the pager: page 0 is IMAGE and page 1 is VIDEO; the popup picks its sort options
     * from this value.
     */
    private MediaType mSelectedMediaType;
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastContext mCastContext;

    /**
     * Loaded from preferences in onCreate and replaced by saved state when there is any; images
     * and videos keep separate sort modes.
     */
    private DisplayMode mDisplayMode;
    private SortMode mImagesSortMode;
    private SortMode mVideosSortMode;
    /**
     * Raised by the view callbacks while the popup is open and cleared by its dismiss listener,
     * which turns them into one broadcast.
     */
    private boolean mDisplayModeChanged;
    private boolean mSortModeChanged;

    /**
     * Captured in onPause because onDestroy must know whether the activity is only being rebuilt
     * for a configuration change; in that case the route provider is left registered and not
     * released.
     */
    private boolean mChangingConfigurations;

    /**
     * Defaults before any saved state: no playback yet, and the images tab, which is page 0.
     */
    public MediaBrowserActivity() {
        mMediaPlayerState = MediaPlayerState.NONE;
        mSelectedMediaType = MediaType.IMAGE;
    }

    /**
     * A new adapter is made on each setupViewPager call; it holds the activity only through a weak
     * reference.
     */
    private FragmentPagerAdapter newFragmentPagerAdapter() {
        return new MediaItemsPagerAdapter(getSupportFragmentManager(), this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to every view this activity
        // inflates afterwards.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.media_lib));

        // Preference values act as defaults; a saved instance state below overrides them.
        mDisplayMode = PreferencesHelper.getInstance(this).getDisplayMode();
        mImagesSortMode = PreferencesHelper.getInstance(this).getImagesSortMode();
        mVideosSortMode = PreferencesHelper.getInstance(this).getVideosSortMode();

        // restore display mode, sort order, media library folder etc
        if (savedInstanceState != null) {

            // Keys must match those written in onSaveInstanceState; a missing key leaves the field
            // null rather than the preference default.
            mDisplayMode = (DisplayMode) savedInstanceState.getSerializable("com.nordeto.simplecast.EXTRA_DISPLAY_MODE");
            mImagesSortMode = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_IMAGES_SORT_MODE");
            mVideosSortMode = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_VIDEOS_SORT_MODE");
            mSelectedDevice = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
            mSelectedMediaItem = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_MEDIA_ITEM");
            mMediaPlayerState = (MediaPlayerState) savedInstanceState.getSerializable("com.nordeto.simplecast.EXTRA_PLAYER_STATE");
            mMediaLibFolder = savedInstanceState.getString("com.nordeto.simplecast.EXTRA_MEDIA_LIB_FOLDER");

        }

        // All views, the media router, the cast context and the network callback are set up only
        // when Play Services are available. Otherwise those fields stay null: onResume repeats the
        // check and creates the activity again once they are, and onPause and onDestroy touch
        // them only when mCastContext is set.
        if (checkPlayServices()) {
            // Layout first, because every findViewById below and in the setup helpers depends on
            // it.
            setContentView(R.layout.activity_media_browser);

            setupNavDrawer();
            setupActionBar();

            // Found before checkPermissions, since the permission rationale snackbars use it as
            // their anchor.
            mRootLayout = findViewById(R.id.root_layout);
            mLoadingIndicator = findViewById(R.id.loading_indicator);

            setupViewPager();
            checkPermissions();
            // Builds the selector that onCreateOptionsMenu hands to the route button and the
            // router callback that onResume registers.
            setupMediaRouter();

            // Any state other than no devices, such as devices available or connecting, triggers
            // the overlay; the listener is only added to the cast context in onResume.
            mCastStateListener = newState -> {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            };

            // Setting this field also marks that setup ran; onResume, onPause and onDestroy test
            // it for null before using the other objects made here.
            mCastContext = CastContext.getSharedInstance(this);

            // Registered in onCreate and removed in onDestroy, so result broadcasts are still
            // handled while the activity is paused or stopped.
            registerBroadcastReceivers();

            // Must be set before checkWiFiConnectivity, which registers the network callback
            // through it.
            mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            checkWiFiConnectivity();

        }
    }

    /**
     * Binds the pager to a fresh adapter, keeps mSelectedMediaType in step with the shown page and
     * links the tab strip; runs in onCreate and again after a new folder is picked.
     */
    private void setupViewPager() {
        LogHelper.d(TAG, "setupViewPager");
        mViewPager = findViewById(R.id.pager);
        final FragmentPagerAdapter adapter = newFragmentPagerAdapter();
        mViewPager.setAdapter(adapter);
        // setAdapter shows page 0, images, without calling onPageSelected.
        mSelectedMediaType = MediaType.IMAGE;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only two pages exist, so any other position leaves the type unchanged.
                if (position == 0) {
                    mSelectedMediaType = MediaType.IMAGE;
                } else if (position == 1) {
                    mSelectedMediaType = MediaType.VIDEO;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The tabs take their labels from the adapter's getPageTitle.
        final TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Registers everything onPause removes, after making sure the folder and the Play Services
     * setup are in place.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // get current media lib folder from preferences
        if (mMediaLibFolder == null) {
            // Only fills a missing folder, so one restored from state or picked in the chooser is
            // kept.
            mMediaLibFolder = PreferencesHelper.getInstance(this).getMediaLibFolder();
        }

        // check if google play services (cast sdk) is available
        if (checkPlayServices()) {
            LogHelper.d(TAG, "checkPlayServices: true");
            // Services became available after onCreate skipped setup, so all setup fields are
            // null; recreate runs onCreate again and the return avoids touching those nulls.
            if (mCastContext == null) {
                recreate();
                return;
            }
            mCastContext.getSessionManager().addSessionManagerListener(
                    mCastSessionManagerListener, CastSession.class);
            mCastContext.getSessionManager().addSessionManagerListener(
                    mUpnpSessionManagerListener, UpnpSession.class);
            // With the selector, the callback only reports routes that support the Cast app
            // category or the UPnP category.
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);
            mCastContext.addCastStateListener(mCastStateListener);

            // Session listeners are removed while paused, so a session that started meanwhile is
            // read directly here.
            checkCurrentSession();

            // Pairs with pauseRegistry in onPause.
            UpnpCoreHelper.getInstance(this).resumeRegistry();

        } else {
            LogHelper.d(TAG, "checkPlayServices: false");
            // The dialog exists only for a resolvable error; for an unsupported device
            // checkPlayServices has already finished the activity.
            if (mApiAvailabilityDialog != null) {
                mApiAvailabilityDialog.show();
            }
        }
    }

    @Override
    protected void onPause() {

        // Read before super.onPause; onDestroy relies on this value.
        mChangingConfigurations = isChangingConfigurations();

        // Mirrors the registrations in onResume; without setup in onCreate there is nothing to
        // remove.
        if (mCastContext != null) {
            // stop listening for upnp devices
            UpnpCoreHelper.getInstance(this).pauseRegistry();

            mMediaRouter.removeCallback(mMediaRouterCallback);
            mCastContext.removeCastStateListener(mCastStateListener);

            mCastContext.getSessionManager().removeSessionManagerListener(
                    mCastSessionManagerListener, CastSession.class);
            mCastContext.getSessionManager().removeSessionManagerListener(
                    mUpnpSessionManagerListener, UpnpSession.class);

        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        // Dismissed on stop so no window outlives a visible activity; the fields are kept, which
        // lets onResume show the availability dialog again.
        if (mApiAvailabilityDialog != null) {
            mApiAvailabilityDialog.dismiss();
        }

        if (mAccessExternalStoragePermissionsDialog != null) {
            mAccessExternalStoragePermissionsDialog.dismiss();
        }

        if (mAccessLocationPermissionsDialog != null) {
            mAccessLocationPermissionsDialog.dismiss();
        }

        if (mRouteSelectorSnackbar != null) {
            mRouteSelectorSnackbar.dismiss();
        }

        if (mWifiConnectionSnackbar != null) {
            mWifiConnectionSnackbar.dismiss();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mCastContext != null) {
            // Pairs with the registration in checkWiFiConnectivity. Both happen only when Play
            // Services were available in onCreate, which set mCastContext before both.
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            unregisterBroadcastReceivers();

            // The shared router keeps the provider across a configuration change, and the new
            // instance adds it again in setupMediaRouter; only a real finish removes and releases
            // it.
            if (!mChangingConfigurations) {
                mMediaRouter.removeProvider(mUpnpRouteProvider);
                mUpnpRouteProvider.release();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Everything restored in onCreate; display mode and player state are written as
        // Serializable, the sort modes, device and item as Parcelable, and the keys must stay the
        // same in both places.
        outState.putSerializable("com.nordeto.simplecast.EXTRA_DISPLAY_MODE", mDisplayMode);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_IMAGES_SORT_MODE", mImagesSortMode);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_VIDEOS_SORT_MODE", mVideosSortMode);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_DEVICE", mSelectedDevice);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mSelectedMediaItem);
        outState.putSerializable("com.nordeto.simplecast.EXTRA_PLAYER_STATE", mMediaPlayerState);
        outState.putString("com.nordeto.simplecast.EXTRA_MEDIA_LIB_FOLDER", mMediaLibFolder);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The route item's action provider receives the selector, limiting the chooser to Cast and
        // UPnP routes; the cast assumes the menu declares a MediaRouteActionProvider for this
        // item.
        getMenuInflater().inflate(R.menu.media_browser_menu, menu);
        mMediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(mMediaRouteMenuItem))
                .setRouteSelector(mMediaRouteSelector);
        // The overlay needs mMediaRouteMenuItem, which exists only from this point;
        // invalidateOptionsMenu in the session listeners brings control back here.
        showIntroductoryOverlay();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        
        // show the display options popup or the media library folder picker
        if (R.id.display_options_menu_item == id) {
            // Looks up the toolbar view for the menu item to anchor the popup; when the item has
            // no view on screen this is null, and the popup method only logs.
            View v = findViewById(id);
            createPopupWindowForDisplayOptions(v);
            return true;
        } else if (R.id.media_lib_folder_menu_item == id) {
            showMediaLibFolderPicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a folder chooser starting at the current folder; a confirmed choice replaces
     * mMediaLibFolder and rebuilds the pager so the tabs list the new folder.
     */
    private void showMediaLibFolderPicker() {

        ChooserDialog dialog = new ChooserDialog(this);
        dialog.titleFollowsDir(true)
                .withFilter(true, false)
                .withStartFile(mMediaLibFolder)
                .displayPath(true)
                .withResources(R.string.dialog_title_pick_folder, android.R.string.ok, android.R.string.cancel)
                .withChosenListener((path, pathFile) -> {

                    LogHelper.d(TAG, "Chosen folder path: " + path);
                    // The path stays in the field and the saved instance state; it is not written
                    // to preferences here.
                    mMediaLibFolder = path;

                    // refresh media view pager with new data coming from new picked folder
                    setupViewPager();
                })
                .build()
                .show();
    }

    /**
     * Storage and location are asked one after the other: checkPermissions stops after asking for
     * storage, so the storage answer is where location is asked next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                LogHelper.d(TAG, "Received response for external storage permissions request.");
                // Location is asked whatever the storage answer was, as long as either location
                // permission is still missing.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestAccessLocationPermissions();
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // All required permissions have been granted.
                    LogHelper.d(TAG, "External Storage permissions granted.");
                    // getMediaLibFolder and hasStoragePermissionsGranted let the item fragments
                    // read this flag.
                    mStoragePermissionsGranted = true;
                } else {

                    // A failed check with a length other than one, such as the empty arrays of an
                    // interrupted request, returns without a dialog.
                    if (grantResults.length != 1) {
                        return;
                    }

                    // The one entry is matched by name, so only a denied storage read permission
                    // shows the storage dialog.
                    for (int i = 0; i < grantResults.length; i++) {
                        // check if the only requested permission has been denied
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                                LogHelper.d(TAG, "Read External Storage permission denied.");
                                mAccessExternalStoragePermissionsDialog = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                        .setTitle(R.string.dialog_permission_issue)
                                        .setMessage(R.string.no_read_external_storage_permission)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        }).show();
                            }
                        }
                    }
                }
                break;
            case REQUEST_ACCESS_LOCATION:
                // This answer comes from checkPermissions or from the storage branch above.
                LogHelper.d(TAG, "Received response for access location permissions request.");
                // We have requested multiple permissions, so all of them need to be checked.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // All required permissions have been granted.
                    LogHelper.d(TAG, "Access Coarse/Fine Location permissions granted.");
                } else {

                    // Same guard for the two-entry location request: an interrupted request
                    // returns without a dialog.
                    if (grantResults.length != 2) {
                        return;
                    }

                    // Stops at the first denied entry. Example: both denied; permissions[0] is
                    // coarse location, in the order of PERMISSIONS_ACCESS_LOCATION, so only the
                    // coarse message is shown.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {

                                LogHelper.d(TAG, "Access Coarse Location permission denied.");

                                mAccessLocationPermissionsDialog = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                        .setTitle(R.string.dialog_permission_issue)
                                        .setMessage(R.string.no_access_coarse_location_permission)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        }).show();
                            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {

                                LogHelper.d(TAG, "Access Fine Location permission denied");

                                mAccessLocationPermissionsDialog = new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                        .setTitle(R.string.dialog_permission_issue)
                                        .setMessage(R.string.no_access_fine_location_permission)
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        }).show();
                            }
                            // One dialog is enough, and it is the one the field keeps for onStop.
                            break;
                        }
                    }
                }
                break;
            default:
                // Codes not issued by this activity go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Only records the choice; the broadcast is sent once the popup closes.
     */
    @Override
    public void onDisplayModeSelected(DisplayMode displayMode) {
        this.mDisplayMode = displayMode;
        this.mDisplayModeChanged = true;
    }

    /**
     * The sort mode goes to the tab now showing: page 0 sets the images mode, page 1 the videos
     * mode, and the flag is raised either way.
     */
    @Override
    public void onSortModeSelected(SortMode sortMode) {
        if (mViewPager.getCurrentItem() == 0) {
            mImagesSortMode = sortMode;
        } else if (mViewPager.getCurrentItem() == 1) {
            mVideosSortMode = sortMode;
        }
        this.mSortModeChanged = true;
    }

    /**
     * Reads the sessions, not mSelectedDevice: a UPnP session's device comes first, then the Cast
     * session's device converted to the app model, else null. On the UI thread runOnUiThread runs
     * the lambda at once, so device[0] is filled before it is returned.
     */
    @Override
    public Device getSelectedDevice() {
        if (mUpnpSession != null) {
            return mUpnpSession.getDevice();
        } else if (mCastSession != null) {
            Device[] device = {null};
            runOnUiThread(() -> device[0] = ModelUtils.toDevice(mCastSession.getCastDevice()));
            return device[0];
        }
        return null;
    }

    @Override
    public MediaItem getSelectedMediaItem() {
        // Set only in onClickMediaItem or from saved state.
        return mSelectedMediaItem;
    }

    /**
     * Takes whichever session the session manager holds now and stores it by type; with no current
     * session both fields keep their values.
     */
    private void checkCurrentSession() {
        Session currentSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentSession();
        if (currentSession != null) {
            if (currentSession instanceof CastSession) {
                mCastSession = (CastSession) currentSession;
            } else if (currentSession instanceof UpnpSession) {
                mUpnpSession = (UpnpSession) currentSession;
            }
        }
    }

    /**
     * Returns true only for SUCCESS. A resolvable error builds the dialog once and keeps it for
     * onResume to show; any other error finishes the activity. Both failures return false, so
     * callers skip setup.
     */
    private boolean checkPlayServices() {
        // check the device to make sure it has the Google Play Services APK. If
        // it doesn't, display a dialog that allows users to download the APK from
        // the Google Play Store or enable it in the device's system settings.

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                if (mApiAvailabilityDialog == null) {
                    mApiAvailabilityDialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);

                }
            } else {
                LogHelper.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The toolbar becomes the action bar, which the options menu and the popup anchor both use.
     */
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_hamburger_menu_24dp);
        setSupportActionBar(toolbar);
    }

    /**
     * One receiver gets every UPnP action result listed here, the other gets player-state changes;
     * the action strings must match those tested in mEventReceiver.
     */
    private void registerBroadcastReceivers() {

        IntentFilter filter = new IntentFilter("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI");
        filter.addAction("com.nordeto.simplecast.ACTION_INIT");
        filter.addAction("com.nordeto.simplecast.ACTION_SETUP");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_GETPOSITIONINFO");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_STOP");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_PLAY");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_PAUSE");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_SEEK");
        filter.addAction("com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE");

        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMediaEventReceiver,
                new IntentFilter("com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_CHANGED"));
    }

    /**
     * Called from onDestroy only, pairing with the registration in onCreate.
     */
    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaEventReceiver);
    }

    /**
     * The Wi-Fi prompt is dropped first. With no device in a session, a UPnP search starts; a UPnP
     * device is initialized again; a Cast device needs nothing here.
     */
    private void onWiFiConnected() {

        if (mWifiConnectionSnackbar != null) {
            mWifiConnectionSnackbar.dismiss();
        }

        // start searching for upnp devices
        final Device device = getSelectedDevice();
        if (device == null) {
            searchUpnpDevices();
        } else if (DeviceType.UPNP.equals(device.getDeviceType())) {
            UpnpCoreHelper.getInstance(this).initialize(device);
        }
    }

    /**
     * The direct check covers a Wi-Fi network that is already up; the callback then reports later
     * changes.
     */
    private void checkWiFiConnectivity() {
        if (NetworkUtils.isWiFiNetworkConnected(this)) {
            LogHelper.d(TAG, "Connected to Wi-Fi network.");
            onWiFiConnected();
        } else {
            LogHelper.d(TAG, "The active network is not Wi-Fi.");
        }

        // The request matches any network with internet capability; the callback itself filters
        // for the Wi-Fi transport.
        mConnectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                mNetworkCallback);
    }

    private void searchUpnpDevices() {
        LogHelper.d(TAG, "Searching UPnP control points.");
        UpnpCoreHelper.getInstance(this).searchControlPoints();
    }

    /**
     * Runs on a ConnectivityManager thread, so onWiFiConnected is moved to the UI thread; it can
     * fire again whenever capabilities change, and each Wi-Fi report repeats onWiFiConnected.
     */
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            LogHelper.d(TAG, networkCapabilities);

            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LogHelper.d(TAG, "Connected to Wi-Fi network.");
                runOnUiThread(() -> onWiFiConnected());
            } else {
                LogHelper.d(TAG, "The active network is not Wi-Fi.");
            }
        }
    };

    /**
     * Adds the UPnP provider to the shared router and builds a selector that accepts this app's
     * Cast receiver and the UPnP category that onRouteSelected tests for.
     */
    private void setupMediaRouter() {

        mMediaRouter = MediaRouter.getInstance(this);
        mUpnpRouteProvider = UpnpRouteProvider.getInstance(this);
        mMediaRouter.addProvider(mUpnpRouteProvider);

        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.cast_app_id)))
                .addControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")
                .build();

        mMediaRouterCallback = new MediaRouterCallback();

    }

    /**
     * Storage is checked first; when it is missing, the method returns after asking, so only one
     * request is ever in flight.
     */
    private void checkPermissions() {

        // Check if the Read External Storage permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.d(TAG, "Read External Storage permission granted.");
            mStoragePermissionsGranted = true;
        } else {
            requestExternalStoragePermissions();
            // A request made while another is pending is cancelled, so the location permissions
            // are asked once this one is answered, in onRequestPermissionsResult.
            return;
        }

        // Reached only with storage already granted; location is then asked only if either of its
        // two permissions is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.d(TAG, "Access Coarse and Fine Location permissions granted.");
        } else {
            requestAccessLocationPermissions();
        }
    }

    /**
     * When the system says a rationale is due, an indefinite snackbar explains the need and the
     * request is sent from its OK action; otherwise the request goes out at once.
     */
    private void requestAccessLocationPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.d(TAG, "Displaying external storage permission rationale to provide additional context.");
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the user has previously denied the permission.
            Snackbar.make(mRootLayout, R.string.permission_access_location_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(this, PERMISSIONS_ACCESS_LOCATION,
                            REQUEST_ACCESS_LOCATION)).show();
        } else {
            // Location permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, PERMISSIONS_ACCESS_LOCATION, REQUEST_ACCESS_LOCATION);
        }
    }

    /**
     * Same pattern for storage; the answer arrives in onRequestPermissionsResult under
     * REQUEST_EXTERNAL_STORAGE.
     */
    private void requestExternalStoragePermissions() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            LogHelper.d(TAG, "Displaying external storage permission rationale to provide additional context.");
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // For example, if the user has previously denied the permission.
            Snackbar.make(mRootLayout, R.string.permission_external_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(this, PERMISSIONS_EXTERNAL_STORAGE,
                            REQUEST_EXTERNAL_STORAGE)).show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, PERMISSIONS_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Builds a popup with a display-mode row and the sort options of the tab now showing. Each
     * sort option either carries the tab's current mode, keeping its order, or a new ascending
     * one. Example: images sorted by date descending give a NAME ASC row unchecked and a DATE DESC
     * row checked.
     */
    private void createPopupWindowForDisplayOptions(View anchor) {

        if (anchor != null) {

            LayoutInflater layoutInflater = getLayoutInflater();
            // The toolbar only supplies layout parameters; attachToRoot is false, so the popup
            // owns the view.
            View popupView = layoutInflater.inflate(R.layout.popup_display_options, findViewById(R.id.toolbar), false);

            // Exactly one of the two list entries is checked, the one matching the current mode.
            final boolean setListMode = mDisplayMode.name().equals(DisplayMode.LIST.name());
            final boolean setGridMode = mDisplayMode.name().equals(DisplayMode.GRID.name());

            DisplayModeView displayModeView = popupView.findViewById(R.id.display_mode);
            displayModeView.addChild(DisplayMode.LIST, setListMode);
            displayModeView.addChild(DisplayMode.GRID, setGridMode);
            displayModeView.setCallback(this);

            final SortModeView sortModeView = popupView.findViewById(R.id.sort_mode);

            // Sort options follow the tab that is showing. mSelectedMediaType is kept in step with
            // the pager by the page listener and by setupViewPager.
            if (MediaType.IMAGE.equals(mSelectedMediaType)) {

                final boolean setSortImagesByName = mImagesSortMode.getSortType().name().equals(SortType.NAME.name());
                final boolean setSortImagesByDate = mImagesSortMode.getSortType().name().equals(SortType.DATE.name());

                sortModeView.addChild(setSortImagesByName ? mImagesSortMode : new SortMode(SortType.NAME, SortOrder.ASC), setSortImagesByName);
                sortModeView.addChild(setSortImagesByDate ? mImagesSortMode : new SortMode(SortType.DATE, SortOrder.ASC), setSortImagesByDate);

            } else if (MediaType.VIDEO.equals(mSelectedMediaType)) {

                // Videos get a third option, duration, which images do not have.
                final boolean setSortVideosByName = mVideosSortMode.getSortType().name().equals(SortType.NAME.name());
                final boolean setSortVideosByDate = mVideosSortMode.getSortType().name().equals(SortType.DATE.name());
                final boolean setSortVideosByDuration = mVideosSortMode.getSortType().name().equals(SortType.DURATION.name());

                sortModeView.addChild(setSortVideosByName ? mVideosSortMode : new SortMode(SortType.NAME, SortOrder.ASC), setSortVideosByName);
                sortModeView.addChild(setSortVideosByDate ? mVideosSortMode : new SortMode(SortType.DATE, SortOrder.ASC), setSortVideosByDate);
                sortModeView.addChild(setSortVideosByDuration ? mVideosSortMode : new SortMode(SortType.DURATION, SortOrder.ASC), setSortVideosByDuration);
            }
            sortModeView.setCallback(this);

            // Creating the PopupWindow
            PopupWindow popup = new PopupWindow(this);
            popup.setContentView(popupView);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width of 256 dp, converted to pixels for the current screen density.
            popup.setWidth(ResoucesUtils.dipToPixels(this, 256));
            // Outside touches and the back key then dismiss the popup, which runs the dismiss
            // listener.
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            // Clear the default translucent background
            popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_material_light)));

            // apply elevation
            popup.setElevation(ResoucesUtils.dipToPixels(this, 6));

            // Turns the flags into at most one broadcast: a display change wins and clears both
            // flags, otherwise a sort change is sent; with no change nothing is sent.
            popup.setOnDismissListener(() -> {

                String action = null;

                if (mDisplayModeChanged) {
                    mDisplayModeChanged = false;
                    // the reload for the display mode reads the sort mode too
                    mSortModeChanged = false;
                    action = ACTION_DISPLAYMODE_CHANGED;
                } else if (mSortModeChanged) {
                    mSortModeChanged = false;
                    action = ACTION_SORTMODE_CHANGED;
                }

                if (action != null) {
                    Intent intent = new Intent();
                    intent.setAction(action);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            });

            // Displaying the popup below the anchor view.
            popup.showAsDropDown(anchor);

        } else {
            LogHelper.d(TAG, "anchor view is null");
        }
    }

    /**
     * Does nothing without a selected device. Otherwise it broadcasts the item, then either warns
     * that the Cast device is not connected yet or shows the loading indicator and starts playback
     * setup.
     */
    private void startMediaController() {
        Device selectedDevice = getSelectedDevice();
        LogHelper.d(TAG, "startMediaController - " + selectedDevice);

        if (selectedDevice != null) {

            Intent intent = new Intent();
            intent.setAction(ACTION_MEDIA_ITEM_SELECTED);
            intent.putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mSelectedMediaItem);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            if (DeviceType.CAST.equals(selectedDevice.getDeviceType()) && mCastSession == null) {
                Snackbar.make(mRootLayout, String.format(getString(R.string.not_yet_connected_to_device), selectedDevice.getName()),
                        Snackbar.LENGTH_SHORT)
                        .show();

            } else {
                // The indicator stays until mEventReceiver gets a Setup or SetAVTransportURI
                // result, which hides it whether the result is success or failure.
                mLoadingIndicator.setVisibility(View.VISIBLE);
                MediaPlaybackUtils.setupPlayback(this, selectedDevice, mSelectedMediaItem);
            }
        }
    }

    /**
     * Removes any overlay already up, then, if the route button is visible, builds a new one in a
     * posted task so the menu item's view exists when the overlay measures it. setSingleTime
     * limits the overlay to one showing.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }

        if ((mMediaRouteMenuItem != null) && mMediaRouteMenuItem.isVisible()) {
            // The Handler is tied to the calling thread's looper; both callers,
            // onCreateOptionsMenu and the cast state listener, run on the UI thread.
            new Handler().post(() -> {

                mIntroductoryOverlay = new IntroductoryOverlay.Builder(this, mMediaRouteMenuItem)
                        .setTitleText(getString(R.string.introducing_cast))
                        .setOverlayColor(R.color.colorAccent)
                        .setSingleTime()
                        .setOnOverlayDismissedListener(
                                () -> mIntroductoryOverlay = null)
                        .build();
                mIntroductoryOverlay.show();
            });
        }
    }

    @Override
    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    public SortMode getImagesSortMode() {
        return mImagesSortMode;
    }

    @Override
    public SortMode getVideosSortMode() {
        return mVideosSortMode;
    }

    /**
     * The default route means no receiver is chosen: with Wi-Fi the user is asked to pick one,
     * without it an indefinite snackbar links to Wi-Fi settings. With a receiver chosen, the item
     * is stored, the media server is started, and the controller step follows.
     */
    @Override
    public void onClickMediaItem(MediaItem mediaItem) {

        if (mMediaRouter.getSelectedRoute().isDefault()) {

            LogHelper.d(TAG, "Selected route is default route: " + mMediaRouter.getDefaultRoute());

            if (NetworkUtils.isWiFiNetworkConnected(this)) {

                LogHelper.d(TAG, "Wi-Fi network is enabled but no media receiver is selected.");
                mRouteSelectorSnackbar = Snackbar.make(mRootLayout, R.string.dialog_choose_media_receiver,
                        Snackbar.LENGTH_SHORT);
                mRouteSelectorSnackbar.show();

            } else {
                LogHelper.d(TAG, "Wi-Fi network is not enabled.");

                mWifiConnectionSnackbar = Snackbar.make(mRootLayout, R.string.dialog_wifi_connection,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.wifi_settings, (view) -> startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)));

                mWifiConnectionSnackbar.show();
            }

        } else {
            LogHelper.d(TAG, "Selected route is not default route: " + mMediaRouter.getSelectedRoute());
            mSelectedMediaItem = mediaItem;
            MediaServerHelper.getInstance(this).startMediaServer();
            startMediaController();
        }
    }

    @Override
    public boolean hasStoragePermissionsGranted() {
        return mStoragePermissionsGranted;
    }

    @Override
    public String getMediaLibFolder() {
        // Falls back to preferences when the field is still null, for example if a fragment asks
        // before onResume has run.
        return mMediaLibFolder != null ? mMediaLibFolder : PreferencesHelper.getInstance(this).getMediaLibFolder();
    }

    /**
     * Keeps mSelectedDevice in step with the router and reacts when a route stops or a known UPnP
     * device comes back.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            LogHelper.d(TAG, "Selected route: id=" + info.getId() + ", name=" + info.getName());

            Bundle extras = info.getExtras();

            // UPnP routes carry the app's Device in their extras, and the UPnP core is initialized
            // for it; Cast routes carry a CastDevice that is converted to the same model.
            if (info.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {

                mSelectedDevice = extras.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                UpnpCoreHelper.getInstance(MediaBrowserActivity.this).initialize(mSelectedDevice);

            } else {
                CastDevice castDevice = CastDevice.getFromBundle(extras);
                mSelectedDevice = ModelUtils.toDevice(castDevice);
            }

            LogHelper.d(TAG, mSelectedDevice);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info, int reason) {

            LogHelper.d(TAG, "Unselected route: id=" + info.getId() + ", name=" + info.getName() + ", reason=" + reason);

            // Acts only when the route stopped and playback had started. For UPnP, only the route
            // of mSelectedDevice counts: if the provider still lists the device, playback is
            // stopped, otherwise a STOPPED state is broadcast. A Cast route broadcasts STOPPED
            // with the CAST type, which mMediaEventReceiver answers with a state request.
            if (MediaRouter.UNSELECT_REASON_STOPPED == reason && MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {

                if (info.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                    Device device = info.getExtras().getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                    if (mSelectedDevice.getIdentifier().equals(device.getIdentifier())) {

                        if (mUpnpRouteProvider.providesDevice(mSelectedDevice)) {
                            MediaPlaybackUtils.stopPlayback(MediaBrowserActivity.this);
                        } else {
                            MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(MediaBrowserActivity.this,
                                    MediaPlayerState.STOPPED, DeviceType.UPNP);
                        }
                    }
                } else {
                    MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(MediaBrowserActivity.this,
                            MediaPlayerState.STOPPED, DeviceType.CAST);
                }
            }
            // Passes the event on to the two-argument overload as well.
            onRouteUnselected(router, info);
        }

        /**
         * When a UPnP route appears whose device equals the device of the current session, that
         * route is selected again so the router matches the session.
         */
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            LogHelper.d(TAG, "Added route: id=" + info.getId() + ", name=" + info.getName());

            Device device = getSelectedDevice();
            if (info.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP") && device != null) {
                Device routeDevice = info.getExtras().getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                if (device.equals(routeDevice)) {

                    LogHelper.d(TAG, "Found selected device " + routeDevice.getName());

                    LogHelper.d(TAG, "Selecting route " + info.getName() + " to device " + routeDevice.getName());
                    mMediaRouter.selectRoute(info);
                }
            }
        }
    }

    /**
     * Two pages, images at 0 and videos at 1; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only
     * the visible page's fragment.
     */
    private static class MediaItemsPagerAdapter extends FragmentPagerAdapter {

        private static final int NUM_ITEMS = 2;

        private final WeakReference<Context> mWeakContext;

        private MediaItemsPagerAdapter(FragmentManager fm, Context context) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.mWeakContext = new WeakReference<>(context);
        }

        @Override
        public Fragment getItem(int position) {
            LogHelper.d(TAG, "position: " + position);
            // Any position other than 1 yields the images fragment.
            if (position == 1) {
                return MediaItemsFragment.newInstance(MediaType.VIDEO);
            } else {
                return MediaItemsFragment.newInstance(MediaType.IMAGE);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get a null title.
            switch (position) {
                case 0:
                    return getContext().getString(R.string.images_pager_tab_title);
                case 1:
                    return getContext().getString(R.string.videos_pager_tab_title);
            }
            return null;
        }

        /**
         * Reads the activity through the weak reference, so the adapter does not keep it alive on
         * its own.
         */
        private Context getContext() {
            return mWeakContext.get();
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
    }

    /**
     * Tracks the current UPnP session; each change invalidates the options menu, which calls
     * onCreateOptionsMenu again and so the overlay check.
     */
    private class UpnpSessionManagerListenerImpl implements SessionManagerListener<UpnpSession> {

        @Override
        public void onSessionEnded(UpnpSession session, int error) {
            // An end event for some other session leaves the held one in place.
            if (session == mUpnpSession) {
                mUpnpSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(UpnpSession session, boolean wasSuspended) {
            mUpnpSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(UpnpSession session, String sessionId) {
            mUpnpSession = session;
            invalidateOptionsMenu();
        }

        /**
         * The remaining callbacks leave the field unchanged, so a session that fails to start or
         * resume never replaces the held one.
         */
        @Override
        public void onSessionStarting(UpnpSession session) {
        }

        @Override
        public void onSessionStartFailed(UpnpSession session, int error) {
        }

        @Override
        public void onSessionEnding(UpnpSession session) {
        }

        @Override
        public void onSessionResuming(UpnpSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(UpnpSession session, int error) {
        }

        @Override
        public void onSessionSuspended(UpnpSession session, int reason) {
        }
    }

    /**
     * Same tracking for Cast sessions; startMediaController and getSelectedDevice read
     * mCastSession.
     */
    private class CastSessionManagerListenerImpl implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Cleared only when the ended session is the one held.
            if (session == mCastSession) {
                mCastSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        /**
         * Start, failure, ending, resume and suspend events change nothing here.
         */
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }

    /**
     * Each action carries an ActionInvocationResult extra. Setup and SetAVTransportURI hide the
     * loading indicator shown by startMediaController; failures of mime-type support, setup,
     * transport commands and init show a toast, while GetPositionInfo is only logged.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            if (intent != null) {

                final String action = intent.getAction();

                if ("com.nordeto.simplecast.ACTION_SUPPORT_MIMETYPE".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received SupportMimeType action invocation result: " + result.name());

                    if (ActionInvocationResult.FAILURE.equals(result)) {

                        String message = intent.getStringExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT_MESSAGE");
                        // The failure message sent with the result is put into the localized text.
                        Toast.makeText(context, String.format(getString(R.string.upnp_support_mimetype_error), message), Toast.LENGTH_LONG).show();
                    }

                } else if ("com.nordeto.simplecast.ACTION_SETUP".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received Setup action invocation result: " + result.name());

                    // Hidden before the result is checked, so the spinner ends on success and on
                    // failure alike.
                    mLoadingIndicator.setVisibility(View.GONE);

                    if (ActionInvocationResult.FAILURE.equals(result)) {

                        Toast.makeText(context, R.string.setup_playback_error, Toast.LENGTH_LONG).show();
                    }

                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received SetAVTransportURI action invocation result: " + result.name());

                    mLoadingIndicator.setVisibility(View.GONE);

                    if (ActionInvocationResult.FAILURE.equals(result)) {

                        Toast.makeText(context, R.string.setup_playback_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_GETPOSITIONINFO".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received GetPositionInfo action invocation result: " + result.name());

                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_STOP".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received Stop action invocation result: " + result.name());

                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(context, R.string.upnp_avtransport_stop_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_PLAY".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received Play action invocation result: " + result.name());

                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(context, R.string.upnp_avtransport_play_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_PAUSE".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received Pause action invocation result: " + result.name());

                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(context, R.string.upnp_avtransport_pause_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_SEEK".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    LogHelper.d(TAG, "Received Seek action invocation result: " + result.name());

                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(context, R.string.upnp_avtransport_seek_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_INIT".equals(action)) {

                    ActionInvocationResult result = (ActionInvocationResult) intent
                            .getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");

                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        // The device text comes from getSelectedDevice at the time the broadcast
                        // arrives, which may be null.
                        Toast.makeText(context, String.format(getString(R.string.upnp_init_connection_error), getSelectedDevice()), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Records player-state changes; a repeated state is dropped before anything else. Example:
     * held PLAYING, a Cast STOPPED arrives, a state request is sent and STOPPED is stored; a
     * second STOPPED is then ignored, so no second request goes out.
     */
    private final BroadcastReceiver mMediaEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);

            MediaPlayerState playerState = (MediaPlayerState) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_PLAYER_STATE");
            if (mMediaPlayerState.equals(playerState)) {
                LogHelper.d(TAG, "Ignoring identical change of media player state: " + playerState);
                return;
            }
            DeviceType deviceType = (DeviceType) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_DEVICE_TYPE");
            // Only the Cast type with STOPPED asks the device for its state; UPnP changes are only
            // recorded.
            if (DeviceType.CAST.equals(deviceType) && MediaPlayerState.STOPPED.equals(playerState)) {
                // a stopped Cast device is asked for its current media player state
                LogHelper.d(TAG, "Requesting media player state");
                MediaPlaybackUtils.requestMediaPlayerState(MediaBrowserActivity.this);
            }

            mMediaPlayerState = playerState;

            LogHelper.d(TAG, "Changed media player state: " + mMediaPlayerState);
        }
    };
}
