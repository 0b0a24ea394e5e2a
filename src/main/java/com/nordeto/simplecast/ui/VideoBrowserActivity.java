/*
 * Shows the device's video files in a list or grid and starts playing a tapped one on a selected
 * Cast or UPnP receiver. A cursor loader feeds the adapter. Its query follows the sort mode chosen
 * in a popup, the list layout follows the display mode chosen there, and a ViewSwitcher swaps in a
 * placeholder when the cursor is empty. A MediaRouter with the UPnP route provider, together with
 * the Cast context, tracks the chosen receiver in mSelectedDevice, while session listeners keep
 * mCastSession and mUpnpSession current. Tapping an item starts the media server, then either
 * drives UPnP playback, which continues through local broadcast results, or builds thumbnails on
 * background tasks before loading the item on the Cast session. Router and session listeners are
 * added in onResume and removed in onPause; receivers and the network callback last from onCreate
 * to onDestroy.
 */
package com.nordeto.simplecast.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.snackbar.Snackbar;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.adapter.RecyclerViewCursorAdapter;
import com.nordeto.simplecast.cache.DiskBasedCache;
import com.nordeto.simplecast.model.ActionInvocationResult;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.Kind;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.SortOrder;
import com.nordeto.simplecast.model.SortType;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.PlaybackState;
import com.nordeto.simplecast.playback.UpnpPlaybackUtils;
import com.nordeto.simplecast.server.MediaServerHelper;
import com.nordeto.simplecast.ui.view.DisplayModeView;
import com.nordeto.simplecast.ui.view.SortModeView;
import com.nordeto.simplecast.ui.widget.SpacingItemDecoration;
import com.nordeto.simplecast.ui.widget.UpnpMiniControllerFragment;
import com.nordeto.simplecast.upnp.UpnpCoreHelper;
import com.nordeto.simplecast.upnp.UpnpRouteProvider;
import com.nordeto.simplecast.upnp.UpnpSession;
import com.nordeto.simplecast.utils.BitmapUtils;
import com.nordeto.simplecast.utils.CastMediaUtils;
import com.nordeto.simplecast.utils.DateTimeUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaUtils;
import com.nordeto.simplecast.utils.ModelUtils;
import com.nordeto.simplecast.utils.NetworkUtils;
import com.nordeto.simplecast.utils.PermissionUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;
import com.nordeto.simplecast.utils.ResoucesUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Main activity of the application.
 * It lists the video items found under the configured root directory
 * and plays the selected one on a Cast or UPnP receiver.
 */
public class VideoBrowserActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        DisplayModeView.Callback, SortModeView.Callback, UpnpMiniControllerFragment.Listener {

    /**
     * Log tag passed to each LogHelper call in this class and its inner classes.
     */
    private static final String TAG = LogHelper.makeLogTag(VideoBrowserActivity.class);

    /**
     * Id of the single cursor loader. The same id is used to init, restart and destroy it, so
     * restartLoader replaces the running query instead of adding a second one.
     */
    private static final int VIDEO_LOADER = 1;

    /**
     * Request codes told apart in onRequestPermissionsResult, so the two must stay distinct.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_ACCESS_LOCATION = 2;

    /**
     * Requested together in this order. onRequestPermissionsResult compares the length of the
     * results with this array's length, two, before it looks at each entry.
     */
    private static String[] PERMISSIONS_EXTERNAL_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Location pair, asked under REQUEST_ACCESS_LOCATION; the same length check applies to its
     * results.
     */
    private static String[] PERMISSIONS_ACCESS_LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Which RecyclerView layout manager is in use. LIST display mode maps to LINEAR_LAYOUT_MANAGER
     * and any other mode maps to GRID_LAYOUT_MANAGER.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    /**
     * Replaced by setupRecyclerView each time it runs, so a fresh adapter has no cursor until the
     * loader delivers one.
     */
    private VideoItemAdapter mAdapter;

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Kept in step with mLayoutManager by setRecyclerViewLayoutManager; it also picks the
     * decoration in addDecoratorToRecyclerview.
     */
    private LayoutManagerType mCurrentLayoutManagerType;

    /**
     * Holds the placeholder and the recycler view; showPlaceholder and showRecyclerView flip
     * between them.
     */
    private ViewSwitcher mViewSwitcher;
    private TextView mPlaceholder;
    private RecyclerView mRecyclerView;
    /**
     * The decoration currently added. It is kept so the popup's dismiss listener can remove it
     * before setupRecyclerView adds a new one; otherwise spacing and dividers would pile up.
     */
    private RecyclerView.ItemDecoration mDecorator;

    /**
     * Item last tapped. It is shared with the mini controller and saved across recreation, and its
     * thumbnails are filled in during a Cast load.
     */
    private VideoItem mSelectedVideoItem;
    private SortMode mSortMode;
    private DisplayMode mDisplayMode;

    /**
     * Set by onDisplayModeSelected and cleared by the popup dismiss listener after the list is
     * rebuilt.
     */
    private boolean mDisplayModeChanged;
    /**
     * Pixel spacing used both by the grid decoration and in the column count calculation.
     */
    private int mGridSpacing;

    /**
     * Kept so onStop can dismiss them. Each field holds the most recent dialog of its kind.
     */
    private AlertDialog mReadExternalStoragePermissionDialog;
    private AlertDialog mWriteExternalStoragePermissionDialog;
    private AlertDialog mAccessLocationPermissionDialog;
    /**
     * Kept for dismissal in onStop. The Wi-Fi one is also dismissed when Wi-Fi comes up.
     */
    private Snackbar mRouteSelectorSnackbar;
    private Snackbar mWifiConnectionSnackbar;

    /**
     * Parent view for every Snackbar. It is found in onCreate before checkPermissions, which may
     * show one.
     */
    private View mRootLayout;
    
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;

    /**
     * Supplies UPnP renderers as media routes. onDestroy removes and releases it unless the
     * activity is being recreated.
     */
    private UpnpRouteProvider mUpnpRouteProvider;

    private CastContext mCastContext;
    private CastStateListener mCastStateListener;
    /**
     * Current Cast session, set by the session listener or adopted in onResume. While it is null,
     * Cast playback is refused in startMediaController.
     */
    private CastSession mCastSession;
    private IntroductoryOverlay mIntroductoryOverlay;
    private MenuItem mMediaRouteMenuItem;

    /**
     * Both listeners are final, so the same instances can be added in onResume and removed in
     * onPause.
     */
    private final SessionManagerListener<CastSession> mCastSessionManagerListener = new CastSessionManagerListenerImpl();

    private final SessionManagerListener<UpnpSession> mUpnpSessionManagerListener = new UpnpSessionManagerListenerImpl();
    /**
     * Current UPnP session, tracked the same way as mCastSession.
     */
    private UpnpSession mUpnpSession;

    /**
     * Receiver chosen through the route button. It is either converted from a CastDevice or read
     * from a UPnP route's extras, and it is null until one is selected.
     */
    private Device mSelectedDevice;
    /**
     * Last state received through the playback broadcast. It starts as NONE and survives
     * recreation through the saved bundle.
     */
    private PlaybackState mPlaybackState = PlaybackState.NONE;
    /**
     * Captured in onPause because onDestroy needs it to decide whether to release the UPnP route
     * provider.
     */
    private boolean mChangingConfigurations;

    /**
     * Used to register and unregister mNetworkCallback.
     */
    private ConnectivityManager mConnectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences give the starting display and sort modes. A saved bundle below overrides
        // them, so a rotation keeps choices made in the popup.
        mDisplayMode = PreferencesHelper.getInstance(this).getDisplayMode();
        mSortMode = PreferencesHelper.getInstance(this).getVideosSortMode();
        // Temporary manager; setupRecyclerView replaces it with the one that matches
        // mCurrentLayoutManagerType.
        mLayoutManager = new LinearLayoutManager(this);
        mGridSpacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mDisplayMode = (DisplayMode) savedInstanceState.getSerializable("com.nordeto.simplecast.EXTRA_DISPLAY_MODE");
            mSortMode = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_SORT_MODE");
            mSelectedDevice = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
            mSelectedVideoItem = savedInstanceState.getParcelable("com.nordeto.simplecast.EXTRA_MEDIA_ITEM");
            mPlaybackState = (PlaybackState) savedInstanceState.getSerializable("com.nordeto.simplecast.EXTRA_PLAYBACK_STATE");
        }

        // LIST selects the linear manager; GRID and any other mode fall through to the grid
        // manager.
        switch (mDisplayMode) {
            case LIST: {
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            }
            default: {
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
            }
        }

        // The views looked up below exist only after this call.
        setContentView(R.layout.activity_video_browser);

        setupActionBar();

        mRootLayout = findViewById(R.id.root_layout);

        mRecyclerView = findViewById(R.id.media_items);
        // Needs mRecyclerView, mGridSpacing and mCurrentLayoutManagerType, all set by this point.
        setupRecyclerView();

        mViewSwitcher = findViewById(R.id.view_switcher);
        mPlaceholder = findViewById(R.id.placeholder);

        // Runs after mRootLayout is found because a rationale Snackbar may be shown. When storage
        // access is already granted, it also starts the loader.
        checkPermissions();

        // Must come before onResume, which adds the router callback with mMediaRouteSelector.
        setupMediaRouter();

        // Shows the Cast introduction once receivers may be present. The listener is created here,
        // added in onResume and removed in onPause.
        mCastStateListener = newState -> {
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                showIntroductoryOverlay();
            }
        };

        mCastContext = CastContext.getSharedInstance(this);

        // Receivers stay registered until onDestroy, so UPnP results and playback state arrive
        // even while the activity is paused.
        registerBroadcastReceivers();

        // Must be set before checkWiFiConnectivity, which registers the callback on it.
        mConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        checkWiFiConnectivity();
    }

    /**
     * Runs at start-up and on each Wi-Fi capability change. Without a chosen receiver it starts a
     * UPnP search. With one, for example a device restored from the saved bundle, it initializes
     * the UPnP helper for that device instead.
     */
    private void handleWiFiIsConnected() {
        if (mWifiConnectionSnackbar != null) {
            mWifiConnectionSnackbar.dismiss();
        }

        if (mSelectedDevice == null) {
            searchUpnpDevices();
        } else {
            UpnpCoreHelper.getInstance(this).initialize(mSelectedDevice);
        }
    }

    /**
     * Checks Wi-Fi once now, then registers mNetworkCallback for networks with Internet
     * capability. The callback calls handleWiFiIsConnected again whenever such a network reports
     * Wi-Fi transport. It is called only from onCreate, and onDestroy unregisters the callback.
     */
    private void checkWiFiConnectivity() {
        if (NetworkUtils.isWiFiNetworkConnected(this)) {
            LogHelper.d(TAG, "Connected to Wi-Fi network.");
            handleWiFiIsConnected();
        } else {
            LogHelper.d(TAG, "The active network is not Wi-Fi.");
        }

        mConnectivityManager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mNetworkCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Local night mode is applied on each resume, so a change made in the settings screen
        // takes effect on return.
        if (PreferencesHelper.getInstance(this).isNightModeEnabled()) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Restarting, rather than initializing, reruns the query, so a media folder changed in
        // settings is picked up. Without read permission the loader is left to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).restartLoader(VIDEO_LOADER, null, this);
        }

        // Each addition here has a matching removal in onPause.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);
        mCastContext.addCastStateListener(mCastStateListener);
        mCastContext.getSessionManager().addSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        mCastContext.getSessionManager().addSessionManagerListener(mUpnpSessionManagerListener, UpnpSession.class);

        // A session that started while this activity was paused produced no callback here, so the
        // current one is read directly. The same session manager holds both Cast and UPnP
        // sessions.
        Session session = CastContext.getSharedInstance(this).getSessionManager().getCurrentSession();
        if (session != null) {
            if (session instanceof CastSession) {
                mCastSession = (CastSession) session;
            } else if (session instanceof UpnpSession) {
                mUpnpSession = (UpnpSession) session;
            }
        }

        // Paired with pauseRegistry in onPause.
        UpnpCoreHelper.getInstance(this).resumeRegistry();
    }

    @Override
    protected void onPause() {
        // Read at the start of onPause so the value is available to onDestroy.
        mChangingConfigurations = isChangingConfigurations();

        UpnpCoreHelper.getInstance(this).pauseRegistry();

        mMediaRouter.removeCallback(mMediaRouterCallback);
        mCastContext.removeCastStateListener(mCastStateListener);

        mCastContext.getSessionManager().removeSessionManagerListener(mCastSessionManagerListener, CastSession.class);
        mCastContext.getSessionManager().removeSessionManagerListener(mUpnpSessionManagerListener, UpnpSession.class);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps dialogs and Snackbars from staying attached to a stopped
        // activity's window. Only the most recent one of each kind can be reached through its
        // field.
        if (mReadExternalStoragePermissionDialog != null) {
            mReadExternalStoragePermissionDialog.dismiss();
        }
        if (mWriteExternalStoragePermissionDialog != null) {
            mWriteExternalStoragePermissionDialog.dismiss();
        }
        if (mAccessLocationPermissionDialog != null) {
            mAccessLocationPermissionDialog.dismiss();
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
        // Undoes the registration made in checkWiFiConnectivity.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);

        unregisterBroadcastReceivers();

        // During a configuration change the UPnP provider is kept, since the next instance gets it
        // again from getInstance. Otherwise it is detached from the router and released.
        if (!mChangingConfigurations) {
            mMediaRouter.removeProvider(mUpnpRouteProvider);
            mUpnpRouteProvider.release();
        }

        // Any failure while destroying the loader is logged rather than thrown, so super.onDestroy
        // still runs.
        try {
            LoaderManager.getInstance(this).destroyLoader(VIDEO_LOADER);
        } catch (Throwable t) {
            LogHelper.e(TAG, t, "An error occurred when destroying loader #" + VIDEO_LOADER);
        }

        super.onDestroy();
    }

    /**
     * Back sends the task to the background instead of finishing the activity, so its sessions,
     * receivers and selection stay in place.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(false);
    }

    /**
     * Stores the five values that onCreate restores, under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("com.nordeto.simplecast.EXTRA_DISPLAY_MODE", mDisplayMode);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_SORT_MODE", mSortMode);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_DEVICE", mSelectedDevice);
        outState.putParcelable("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mSelectedVideoItem);
        outState.putSerializable("com.nordeto.simplecast.EXTRA_PLAYBACK_STATE", mPlaybackState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Hooks the route button to mMediaRouteSelector so its chooser lists both Cast and UPnP
     * receivers. It then tries the introductory overlay, now that the menu item exists. The
     * session listeners call invalidateOptionsMenu, which runs this method again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_browser_menu, menu);
        mMediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mMediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

        showIntroductoryOverlay();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The display options popup is anchored to the toolbar view of its own menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.display_options_menu_item: {
                createPopupWindowForDisplayOptions(findViewById(R.id.display_options_menu_item));
                return true;
            }
            case R.id.settings_menu_item: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.about_menu_item: {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Id and args are ignored. The query reads mSortMode and the media folder when the loader is
     * created, which is why changes to either take effect through restartLoader.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        return MediaUtils.newCursorLoaderForMediaItems(this, mSortMode, PreferencesHelper.getInstance(this).getMediaLibFolder(), MediaType.VIDEO);
    }

    /**
     * Switches the visible child first, then hands the cursor to the adapter. An empty cursor
     * still goes to the adapter, which then has no rows behind the placeholder.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (data.getCount() == 0) {
            showPlaceholder();
        } else {
            showRecyclerView();
        }
        mAdapter.swapCursor(data);
    }

    /**
     * Drops the adapter's cursor when the loader resets it.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Handles the answers to both permission requests. Anything else goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                LogHelper.d(TAG, "Received response for external storage permissions request.");
                // checkPermissions left the location request until storage was answered, so it is
                // made here if either location permission is still missing.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestAccessLocationPermissions();
                }
                // When all are granted, initLoader starts the video query, or reuses a loader that
                // already has this id.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    LogHelper.d(TAG, "Read/Write External Storage permissions granted");
                    LoaderManager.getInstance(this).initLoader(VIDEO_LOADER, null, this);
                } else {
                    // An interrupted request can deliver result arrays whose length differs from
                    // the request; no dialog is shown then.
                    if (grantResults.length != PERMISSIONS_EXTERNAL_STORAGE.length) {
                        return;
                    }

                    // Each denied entry gets its own dialog, so denying both storage permissions
                    // shows two.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            String deniedPermission = permissions[i];
                            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(deniedPermission)) {
                                LogHelper.d(TAG, "Read External Storage permission denied");
                                mReadExternalStoragePermissionDialog =
                                        new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                                .setTitle(R.string.dialog_permission_issue)
                                                .setMessage(R.string.no_read_external_storage_permission)
                                                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                                                }).show();
                            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(deniedPermission)) {
                                LogHelper.d(TAG, "Write External Storage permission denied");
                                mWriteExternalStoragePermissionDialog =
                                        new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                                .setTitle(R.string.dialog_permission_issue)
                                                .setMessage(R.string.no_write_external_storage_permission)
                                                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                                                }).show();
                            }
                        }
                    }
                }
                break;
            }
            case REQUEST_ACCESS_LOCATION: {
                LogHelper.d(TAG, "Received response for access location permissions request.");
                // Granting location needs no further action here.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    LogHelper.d(TAG, "Access Coarse/Fine Location permissions granted");
                } else {
                    // Same length check as in the storage case.
                    if (grantResults.length != PERMISSIONS_ACCESS_LOCATION.length) {
                        return;
                    }

                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            String deniedPermission = permissions[i];
                            if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(deniedPermission)) {
                                LogHelper.d(TAG, "Access Coarse Location permission denied");
                                mAccessLocationPermissionDialog =
                                        new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                                .setTitle(R.string.dialog_permission_issue)
                                                .setMessage(R.string.no_access_coarse_location_permission)
                                                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                                                }).show();
                            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(deniedPermission)) {
                                LogHelper.d(TAG, "Access Fine Location permission denied");
                                mAccessLocationPermissionDialog =
                                        new AlertDialog.Builder(this, R.style.AppAlertDialogTheme)
                                                .setTitle(R.string.dialog_permission_issue)
                                                .setMessage(R.string.no_access_fine_location_permission)
                                                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                                                }).show();
                            }
                            // One dialog is enough, and it is the one the field keeps for onStop.
                            break;
                        }
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDisplayModeSelected(DisplayMode displayMode) {
        // Only records the choice; the popup's dismiss listener rebuilds the list.
        mDisplayMode = displayMode;
        mDisplayModeChanged = true;
    }

    @Override
    public void onSortModeSelected(SortMode sortMode) {
        // Applied when the popup is dismissed, which restarts the loader with this mode.
        mSortMode = sortMode;
    }

    @Override
    public Device getSelectedDevice() {
        // Lets the mini controller fragment read the chosen receiver.
        return mSelectedDevice;
    }

    @Override
    public MediaItem getSelectedMediaItem() {
        // Lets the mini controller fragment read the item being played.
        return mSelectedVideoItem;
    }

    private void setupActionBar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }

    /**
     * Seven action results share one receiver, and playback state changes go to a separate one.
     * Both use LocalBroadcastManager, so only broadcasts sent inside this app reach them.
     */
    private void registerBroadcastReceivers() {
        IntentFilter filter = new IntentFilter("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_GETPOSITIONINFO");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_STOP");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_PLAY");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_PAUSE");
        filter.addAction("com.nordeto.simplecast.ACTION_AVTRANSPORT_SEEK");
        filter.addAction("com.nordeto.simplecast.ACTION_SUPPORTMIMETYPE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mActionInvocationResultReceiver, filter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackStateChangedReceiver, new IntentFilter("com.nordeto.simplecast.ACTION_PLAYBACK_STATE_CHANGED"));
    }

    private void unregisterBroadcastReceivers() {
        // Unregisters the same receiver instances that registerBroadcastReceivers added.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mActionInvocationResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaybackStateChangedReceiver);
    }

    private void searchUpnpDevices() {
        LogHelper.d(TAG, "Searching UPnP control points.");
        // Called only while no receiver has been chosen yet; see handleWiFiIsConnected.
        UpnpCoreHelper.getInstance(this).searchControlPoints();
    }

    /**
     * The UPnP provider is added before the selector is built. The selector combines the Cast
     * category for this app's receiver id with the UPnP category, and routes that match either one
     * show up in the chooser. The callback is created here but added only in onResume.
     */
    private void setupMediaRouter() {
        mMediaRouter = MediaRouter.getInstance(this);

        mUpnpRouteProvider = UpnpRouteProvider.getInstance(this);
        mMediaRouter.addProvider(mUpnpRouteProvider);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.app_id)))
                .addControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")
                .build();

        mMediaRouterCallback = new MediaRouterCallback();
    }

    /**
     * The placeholder comes before the recycler view in the switcher, so showPrevious reveals it.
     * The id check avoids a flip when the placeholder is already showing.
     */
    private void showPlaceholder() {
        if (mViewSwitcher.getCurrentView().getId() == mRecyclerView.getId()) {
            mViewSwitcher.showPrevious();
        }
    }

    /**
     * Mirrors showPlaceholder: showNext is called only while the placeholder is visible.
     */
    private void showRecyclerView() {
        if (mViewSwitcher.getCurrentView().getId() == mPlaceholder.getId()) {
            mViewSwitcher.showNext();
        }
    }

    /**
     * Creates a new adapter on each call because onCreateViewHolder inflates its layout from
     * mDisplayMode. The new adapter stays empty until the loader, restarted by the popup dismiss
     * listener, delivers a cursor.
     */
    private void setupRecyclerView() {
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);
        addDecoratorToRecyclerview(mCurrentLayoutManagerType);
        mAdapter = new VideoItemAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * A grid gets spacing and a list gets vertical dividers. The result is saved in mDecorator so
     * it can be removed when the mode changes; callers must remove the previous decoration first.
     */
    private void addDecoratorToRecyclerview(LayoutManagerType layoutManagerType) {
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mDecorator = new SpacingItemDecoration(mGridSpacing, true);
                break;
            case LINEAR_LAYOUT_MANAGER:
                mDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                break;
            default:
                break;
        }
        mRecyclerView.addItemDecoration(mDecorator);
    }

    private void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        // Columns are the number of item widths plus spacing that fit across the screen, rounded
        // down. For example, a 1080 px screen with 300 px items and 16 px spacing gives 1080 / 316
        // = 3. The value is used only for the grid manager.
        int span = (getResources().getDisplayMetrics().widthPixels / (getResources().getDimensionPixelSize(R.dimen.grid_item_width) + mGridSpacing));
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(this, span);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(this);
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                break;
        }
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Storage comes first. When it is granted, the loader starts and location is checked next;
     * when it is not, the storage request is made and location waits for its answer.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.d(TAG, "Read/Write External Storage permissions granted.");
            LoaderManager.getInstance(this).initLoader(VIDEO_LOADER, null, this);
        } else {
            requestExternalStoragePermissions();
            // A request made while another is pending is cancelled, so the location permissions
            // are asked once this one is answered, in onRequestPermissionsResult.
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogHelper.d(TAG, "Access Coarse and Fine Location permissions granted.");
        } else {
            requestAccessLocationPermissions();
        }
    }

    /**
     * If the user has declined before, a persistent Snackbar explains why, and its OK action
     * repeats the request. Otherwise the system prompt is shown directly. In both cases the answer
     * arrives in onRequestPermissionsResult under REQUEST_ACCESS_LOCATION.
     */
    private void requestAccessLocationPermissions() {
        if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_ACCESS_LOCATION, REQUEST_ACCESS_LOCATION);
        } else {
            LogHelper.d(TAG, "Displaying external storage permission rationale to provide additional context.");
            final Activity activity = this;
            Snackbar.make(mRootLayout, R.string.permission_access_location_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.dialog_ok, view -> ActivityCompat.requestPermissions(activity, PERMISSIONS_ACCESS_LOCATION,
                            REQUEST_ACCESS_LOCATION)).show();
        }
    }

    /**
     * Same flow as the location request, for the storage pair and REQUEST_EXTERNAL_STORAGE.
     */
    private void requestExternalStoragePermissions() {
        if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_EXTERNAL_STORAGE, REQUEST_EXTERNAL_STORAGE);
        } else {
            LogHelper.d(TAG, "Displaying external storage permission rationale to provide additional context.");
            final Activity activity = this;
            Snackbar.make(mRootLayout, R.string.permission_external_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.dialog_ok, view -> ActivityCompat.requestPermissions(activity, PERMISSIONS_EXTERNAL_STORAGE,
                            REQUEST_EXTERNAL_STORAGE)).show();
        }
    }

    /**
     * Builds the display options popup from the current modes, and applies the user's choices when
     * it closes.
     */
    private void createPopupWindowForDisplayOptions(View anchor) {
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupContentView = layoutInflater.inflate(R.layout.popup_display_options, findViewById(R.id.toolbar), false);

        DisplayModeView displayModeView = popupContentView.findViewById(R.id.display_mode);
        // Modes are compared by name; exactly one display child is marked selected, the one
        // matching mDisplayMode.
        boolean isListMode = mDisplayMode.name().equals(DisplayMode.LIST.name());
        boolean isGridMode = mDisplayMode.name().equals(DisplayMode.GRID.name());
        displayModeView.addChild(DisplayMode.LIST, isListMode);
        displayModeView.addChild(DisplayMode.GRID, isGridMode);
        displayModeView.setCallback(this);

        SortModeView sortModeView = popupContentView.findViewById(R.id.sort_mode);
        // The active sort type keeps its current SortMode, order included, while the other two are
        // offered in ascending order. Picking one reports back through onSortModeSelected.
        boolean sortedByName = mSortMode.getSortType().name().equals(SortType.NAME.name());
        boolean sortedByDate = mSortMode.getSortType().name().equals(SortType.DATE.name());
        boolean sortedByDuration = mSortMode.getSortType().name().equals(SortType.DURATION.name());
        sortModeView.addChild(sortedByName ? mSortMode : new SortMode(SortType.NAME, SortOrder.ASC), sortedByName);
        sortModeView.addChild(sortedByDate ? mSortMode : new SortMode(SortType.DATE, SortOrder.ASC), sortedByDate);
        sortModeView.addChild(sortedByDuration ? mSortMode : new SortMode(SortType.DURATION, SortOrder.ASC), sortedByDuration);
        sortModeView.setCallback(this);

        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setContentView(popupContentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 256 dp wide with 6 dp elevation, both converted to pixels.
        popupWindow.setWidth(ResoucesUtils.dipToPixels(this, 256));
        // Outside touches and focus let a tap elsewhere or the back key dismiss the popup, which
        // triggers the listener below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.background_material_light)));
        popupWindow.setElevation(ResoucesUtils.dipToPixels(this, 6));
        // On close, if the display mode changed, the old decoration is removed and
        // setupRecyclerView rebuilds the manager, decoration and adapter. The loader is then
        // restarted in every case, which applies any new sort mode and fills a new adapter, and
        // the list scrolls back to the top.
        popupWindow.setOnDismissListener(() -> {
            if (mDisplayModeChanged) {
                mRecyclerView.removeItemDecoration(mDecorator);
                if (DisplayMode.LIST == mDisplayMode) {
                    mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                } else if (DisplayMode.GRID == mDisplayMode) {
                    mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                }
                setupRecyclerView();
                mDisplayModeChanged = false;
            }
            LoaderManager.getInstance(VideoBrowserActivity.this).restartLoader(VIDEO_LOADER, null, VideoBrowserActivity.this);
            mRecyclerView.scrollToPosition(0);
        });
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Plays mSelectedVideoItem on mSelectedDevice, and does nothing while no receiver is chosen.
     */
    private void startMediaController() {
        LogHelper.d(TAG, "startMediaController - " + mSelectedDevice);
        if (mSelectedDevice == null) {
            return;
        }

        // For UPnP, the helper is pointed at the device and playback is set up. The
        // SetAVTransportURI result broadcast then triggers startPlayback.
        if (DeviceType.UPNP.equals(mSelectedDevice.getDeviceType())) {
            UpnpCoreHelper.getInstance(this).initialize(mSelectedDevice);
            UpnpPlaybackUtils.setupPlayback(this, mSelectedVideoItem);
        } else if (DeviceType.CAST.equals(mSelectedDevice.getDeviceType())) {
            // Cast needs a live session. If the route is chosen but not connected yet, the user is
            // told and nothing loads.
            if (mCastSession == null) {
                Snackbar.make(mRootLayout, String.format(getString(R.string.not_yet_connected_to_device), mSelectedDevice.getName()), Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Stays visible until a MediaItemLoader hides it in onPostExecute.
            View loadingIndicator = findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.VISIBLE);

            // A Cast load needs both a mini and a full thumbnail. The mini one comes from
            // MediaUtils when it exists; otherwise Glide decodes it from the video file at MINI
            // size and a MediaItemLoader caches it.
            ImageItem miniThumb = MediaUtils.getMiniThumbnail(this, mSelectedVideoItem);
            if (miniThumb != null) {
                mSelectedVideoItem.setMiniThumb(miniThumb);
            } else {
                SimpleTarget<Bitmap> miniTarget = new SimpleTarget<Bitmap>(Kind.MINI.getWidth(), Kind.MINI.getHeight()) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        new MediaItemLoader(VideoBrowserActivity.this, mCastSession, mSelectedVideoItem, Kind.MINI).execute(resource);
                    }
                };
                Glide.with(getApplicationContext()).asBitmap().load(Uri.fromFile(new File(mSelectedVideoItem.getData()))).apply(RequestOptions.fitCenterTransform()).into(miniTarget);
            }
            // The full thumbnail is always produced through Glide at FULL size. Each loader sets
            // its own field on the shared item and loads only when both fields are set, so the
            // load waits for the slower of the two.
            SimpleTarget<Bitmap> fullTarget = new SimpleTarget<Bitmap>(Kind.FULL.getWidth(), Kind.FULL.getHeight()) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new MediaItemLoader(VideoBrowserActivity.this, mCastSession, mSelectedVideoItem, Kind.FULL).execute(resource);
                }
            };
            Glide.with(getApplicationContext()).asBitmap().load(Uri.fromFile(new File(mSelectedVideoItem.getData()))).apply(RequestOptions.fitCenterTransform()).into(fullTarget);
        }
    }

    /**
     * Removes any overlay already shown. Then, if the route button is visible, it builds a new
     * overlay inside a posted message, so the work runs after the current call returns.
     * setSingleTime has the Cast framework show it only once, and the dismiss listener clears the
     * field.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mMediaRouteMenuItem != null) && mMediaRouteMenuItem.isVisible()) {
            final Activity activity = this;
            new Handler().post(() -> {
                mIntroductoryOverlay = new IntroductoryOverlay.Builder(activity, mMediaRouteMenuItem)
                        .setTitleText(getString(R.string.introducing_cast))
                        .setOverlayColor(R.color.colorAccent)
                        .setSingleTime()
                        .setOnOverlayDismissedListener(() -> mIntroductoryOverlay = null)
                        .build();
                mIntroductoryOverlay.show();
            });
        }
    }

    /**
     * MediaRouterCallback.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {

        /**
         * Records the chosen receiver. A UPnP route carries a Device in its extras, and the UPnP
         * helper is initialized for it at once. Any other route is treated as Cast and its
         * CastDevice is converted. The Cast session itself arrives through the session listener.
         */
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            LogHelper.d(TAG, "Selected route: id=" + route.getId() + ", name=" + route.getName());
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                Bundle extras = route.getExtras();
                mSelectedDevice = extras.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                UpnpCoreHelper.getInstance(VideoBrowserActivity.this).initialize(mSelectedDevice);
            } else {
                CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                mSelectedDevice = ModelUtils.toDevice(castDevice);
            }
        }

        /**
         * Acts only on UPnP routes. Playback is stopped when all three hold: the unselected device
         * is the chosen one, playback has started, and the unselect did not follow a return from
         * the controller activity.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            LogHelper.d(TAG, "Unselected route: id=" + route.getId() + ", name=" + route.getName());
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                Bundle extras = route.getExtras();
                Device unselectedDevice = extras.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                if (mSelectedDevice.getIdentifier().equals(unselectedDevice.getIdentifier())
                        && UpnpPlaybackUtils.isPlaybackStarted(mPlaybackState)
                        && !UpnpPlaybackUtils.isBackFromControllerActivity()) {
                    Device remoteDevice = UpnpCoreHelper.getInstance(VideoBrowserActivity.this).getDevice();
                    // A device the provider still offers can take a Stop action; a device that is
                    // gone is treated as lost.
                    if (mUpnpRouteProvider.providesDevice(remoteDevice)) {
                        UpnpPlaybackUtils.stopPlayback(VideoBrowserActivity.this);
                    } else {
                        LogHelper.d(TAG, "The device " + remoteDevice.getName() + " was removed so there is no reason to send a STOP action to it.");
                        // With Wi-Fi still up, the device itself vanished, so the notification is
                        // cleared and NONE is broadcast. Without Wi-Fi, only the lost-control
                        // message is shown.
                        if (NetworkUtils.isWiFiNetworkConnected(VideoBrowserActivity.this)) {
                            Toast.makeText(VideoBrowserActivity.this, String.format(getString(R.string.upnp_device_removed), remoteDevice.getName()), Toast.LENGTH_LONG).show();
                            UpnpPlaybackUtils.stopNotification(VideoBrowserActivity.this);
                            UpnpPlaybackUtils.broadcastPlaybackStateChangedIntent(VideoBrowserActivity.this, PlaybackState.NONE);
                        } else {
                            Toast.makeText(VideoBrowserActivity.this, String.format(getString(R.string.wifi_disconnected_remote_control_lost), remoteDevice.getName()), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // In every other case the current state is broadcast again unchanged.
                    UpnpPlaybackUtils.broadcastPlaybackStateChangedIntent(VideoBrowserActivity.this, mPlaybackState);
                }
                // The return-from-controller flag is cleared after each UPnP unselect, so it
                // affects at most one.
                UpnpPlaybackUtils.setBackFromControllerActivity(false);
            }
        }

        /**
         * When a UPnP route appears for the device already chosen, for example one restored after
         * recreation, it is selected again and the helper is initialized. Devices are compared
         * here with equals, while onRouteUnselected compares identifiers.
         */
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            LogHelper.d(TAG, "Added route: id=" + route.getId() + ", name=" + route.getName());
            if (route.supportsControlCategory("com.nordeto.simplecast.CATEGORY_UPNP")) {
                if (mSelectedDevice != null) {
                    Bundle extras = route.getExtras();
                    Device discoveredDevice = extras.getParcelable("com.nordeto.simplecast.EXTRA_DEVICE");
                    if (mSelectedDevice.equals(discoveredDevice)) {
                        LogHelper.d(TAG, "Found selected device " + discoveredDevice.getName());
                        mMediaRouter.selectRoute(route);
                        UpnpCoreHelper.getInstance(VideoBrowserActivity.this).initialize(mSelectedDevice);
                    }
                }
            }
        }
    }

    /**
     * Turns one decoded thumbnail bitmap into a cached file and stores the thumbnail on the video
     * item. If both thumbnails are then present, it starts the Cast load. The context is held
     * through a WeakReference.
     */
    private static class MediaItemLoader extends AsyncTask<Bitmap, Void, VideoItem> {

        private final WeakReference<Context> weakContext;
        private CastSession castSession;
        private VideoItem videoItem;
        private Kind kind;
        private DiskBasedCache diskBasedCache;

        MediaItemLoader(Context context, CastSession castSession, VideoItem videoItem, Kind kind) {
            this.weakContext = new WeakReference<>(context);
            this.castSession = castSession;
            this.videoItem = videoItem;
            this.kind = kind;
            // The cache uses the application context, read through the weak reference right after
            // it is set.
            this.diskBasedCache = new DiskBasedCache(getContext().getApplicationContext(), "media_item_loader");
        }

        @Override
        protected VideoItem doInBackground(Bitmap... params) {
            // Only the first bitmap passed to execute is used.
            Bitmap image = params[0];
            // The key joins the item id and the kind name with a dash, so each item has one cache
            // entry per thumbnail size.
            String key = videoItem.getId() + "-" + kind.getName();
            File thumbnailFile = diskBasedCache.getFileFromCache(key);
            // On a miss the bitmap is compressed to JPEG, stored, and read back, so later loads of
            // the same item reuse the file.
            if (thumbnailFile == null) {
                byte[] data = BitmapUtils.toByteArray(image, Bitmap.CompressFormat.JPEG);
                diskBasedCache.putDataInCache(key, data);
                thumbnailFile = diskBasedCache.getFileFromCache(key);
            }
            // Writes to the shared item from the background thread; the mini and full tasks set
            // different fields.
            if (Kind.MINI.equals(kind)) {
                videoItem.setMiniThumb(MediaUtils.getThumbnail(thumbnailFile, kind));
            } else if (Kind.FULL.equals(kind)) {
                videoItem.setFullThumb(MediaUtils.getThumbnail(thumbnailFile, kind));
            }
            return videoItem;
        }

        /**
         * Runs on the main thread. It returns without loading when no Cast session was captured at
         * construction, or when the other thumbnail is still missing.
         */
        @Override
        protected void onPostExecute(VideoItem videoItem) {
            if (castSession == null) {
                return;
            }
            // Loading starts only once both thumbnails are available.
            if (videoItem.getMiniThumb() == null || videoItem.getFullThumb() == null) {
                return;
            }
            // Hides the loading indicator, prepares the media server for this item, then loads its
            // media info on the session's remote client if there is one.
            RemoteMediaClient remoteMediaClient;
            ((VideoBrowserActivity) getContext()).findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            MediaServerHelper.getInstance(getContext()).setupMediaServer(videoItem);
            remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                return;
            }
            remoteMediaClient.load(CastMediaUtils.getMediaInfo(getContext(), videoItem), new MediaLoadOptions.Builder().build());
        }

        private Context getContext() {
            return weakContext.get();
        }
    }

    /**
     * ViewHolder.
     */
    private class VideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mItemTitle;
        private TextView mItemDateModified;
        private TextView mItemDuration;
        private ImageView mItemThumbnail;
        /**
         * Item bound last; onClick plays this one.
         */
        private VideoItem mVideoItem;

        private VideoItemHolder(View itemView) {
            super(itemView);

            mItemTitle = itemView.findViewById(R.id.item_title);
            mItemDateModified = itemView.findViewById(R.id.item_date_modified);
            mItemDuration = itemView.findViewById(R.id.item_duration);
            mItemThumbnail = itemView.findViewById(R.id.item_thumbnail);

            itemView.setOnClickListener(this);
        }

        /**
         * Fills the row from the item and hands the video file to Glide for a center-cropped
         * thumbnail, with a movie icon shown until it loads.
         */
        private void bindItem(VideoItem videoItem) {
            mVideoItem = videoItem;
            mItemTitle.setText(mVideoItem.getDisplayName());
            mItemDateModified.setText(DateTimeUtils.toDateTimeString(mVideoItem.getDateModified()));
            mItemDuration.setText(DateTimeUtils.toDurationString(mVideoItem.getDuration()));
            Glide.with(VideoBrowserActivity.this).load(Uri.fromFile(new File(mVideoItem.getData())))
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_movie_black_48dp))
                    .into(mItemThumbnail);
        }

        /**
         * Checks run in order. Without Wi-Fi, a Snackbar offers the Wi-Fi settings. With only the
         * default route selected, the user is asked to choose a receiver. Otherwise this item
         * becomes the selection, the media server starts and playback begins.
         */
        @Override
        public void onClick(View v) {
            MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute();

            if (!NetworkUtils.isWiFiNetworkConnected(VideoBrowserActivity.this)) {
                mWifiConnectionSnackbar = Snackbar.make(mRootLayout, R.string.dialog_wifi_connection, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.wifi_settings, actionView -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
                mWifiConnectionSnackbar.show();
            } else if (selectedRoute.isDefault()) {
                mRouteSelectorSnackbar = Snackbar.make(mRootLayout, R.string.dialog_choose_receiver_device,
                        Snackbar.LENGTH_SHORT);
                mRouteSelectorSnackbar.show();
            } else {
                mSelectedVideoItem = mVideoItem;
                MediaServerHelper.getInstance(VideoBrowserActivity.this).startMediaServer();
                startMediaController();
            }
        }
    }

    /**
     * Adapter.
     */
    private class VideoItemAdapter extends RecyclerViewCursorAdapter<VideoItemHolder> {

        /**
         * Context used to inflate the item layouts.
         */
        private WeakReference<Context> weakContext;

        private VideoItemAdapter(Context context) {
            this.weakContext = new WeakReference<>(context);
        }

        private Context getContext() {
            return weakContext.get();
        }

        /**
         * Builds a VideoItem from the row at the cursor's position. A row that yields null is left
         * unbound, so the holder keeps whatever it showed before.
         */
        @Override
        public void onBindViewHolder(VideoItemHolder holder, Cursor cursor) {
            Cursor item = getItem(cursor.getPosition());
            VideoItem videoItem = MediaUtils.getVideoItem(item);
            if (videoItem != null) {
                LogHelper.d(TAG, "onBindViewHolder - " + videoItem.toString());
                holder.bindItem(videoItem);
            }
        }

        @NonNull
        @Override
        public VideoItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            // The layout follows mDisplayMode at inflation time: LIST and any other mode use the
            // list row, and GRID uses the grid cell.
            switch (mDisplayMode) {
                case LIST:
                    itemView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_video_item, parent, false);
                    break;
                case GRID:
                    itemView = LayoutInflater.from(getContext())
                            .inflate(R.layout.grid_video_item, parent, false);
                    break;
                default:
                    itemView = LayoutInflater.from(getContext())
                            .inflate(R.layout.list_video_item, parent, false);
                    break;
            }
            return new VideoItemHolder(itemView);
        }
    }

    /**
     * CastSessionManagerListenerImpl.
     */
    private class CastSessionManagerListenerImpl implements SessionManagerListener<CastSession> {

        /**
         * Started and resumed sessions become current, and the menu is rebuilt, which may show the
         * introductory overlay again.
         */
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The identity check stops the end of some other session from clearing a newer current
            // one.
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

        /**
         * The remaining callbacks need no action here.
         */
        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }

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
    }

    /**
     * UpnpSessionManagerListenerImpl.
     */
    private class UpnpSessionManagerListenerImpl implements SessionManagerListener<UpnpSession> {

        @Override
        public void onSessionStarting(UpnpSession session) {

        }

        @Override
        public void onSessionStarted(UpnpSession session, String sessionId) {
            // Same bookkeeping as the Cast listener, applied to mUpnpSession.
            mUpnpSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionStartFailed(UpnpSession session, int error) {

        }

        @Override
        public void onSessionEnding(UpnpSession session) {

        }

        @Override
        public void onSessionEnded(UpnpSession session, int error) {
            // Cleared only when the ended session is the one being tracked.
            if (session == mUpnpSession) {
                mUpnpSession = null;
            }
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResuming(UpnpSession session, String sessionId) {

        }

        @Override
        public void onSessionResumed(UpnpSession session, boolean wasSuspended) {
            mUpnpSession = session;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(UpnpSession session, int error) {

        }

        @Override
        public void onSessionSuspended(UpnpSession session, int reason) {

        }
    }

    /**
     * Reports the outcome of UPnP actions. Each intent carries an ActionInvocationResult extra.
     * SetAVTransportURI success continues playback with startPlayback, GetPositionInfo is only
     * logged, and the other actions show a message only on failure.
     */
    private BroadcastReceiver mActionInvocationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            if (intent != null) {
                String action = intent.getAction();
                if ("com.nordeto.simplecast.ACTION_SUPPORTMIMETYPE".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received SupportMimeType action invocation result: " + result.name());
                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        // The failure message carried by the intent is formatted into the error
                        // text.
                        String errorMessage = intent.getStringExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT_MESSAGE");
                        Toast.makeText(VideoBrowserActivity.this, String.format(getString(R.string.upnp_support_mimetype_error), errorMessage), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_SETAVTRANSPORTURI".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received SetAVTransportURI action invocation result: " + result.name());
                    if (ActionInvocationResult.SUCCESS.equals(result)) {
                        // Second step of the UPnP playback that setupPlayback began in
                        // startMediaController.
                        UpnpPlaybackUtils.startPlayback(VideoBrowserActivity.this);
                    } else {
                        Toast.makeText(VideoBrowserActivity.this, R.string.upnp_avtransport_setavtransporturi_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_GETPOSITIONINFO".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received GetPositionInfo action invocation result: " + result.name());
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_STOP".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received Stop action invocation result: " + result.name());
                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(VideoBrowserActivity.this, R.string.upnp_avtransport_stop_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_PLAY".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received Play action invocation result: " + result.name());
                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(VideoBrowserActivity.this, R.string.upnp_avtransport_play_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_PAUSE".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received Pause action invocation result: " + result.name());
                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(VideoBrowserActivity.this, R.string.upnp_avtransport_pause_error, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.nordeto.simplecast.ACTION_AVTRANSPORT_SEEK".equals(action)) {
                    ActionInvocationResult result = (ActionInvocationResult) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_ACTION_INVOCATION_RESULT");
                    LogHelper.d(TAG, "Received Seek action invocation result: " + result.name());
                    if (ActionInvocationResult.FAILURE.equals(result)) {
                        Toast.makeText(VideoBrowserActivity.this, R.string.upnp_avtransport_seek_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Keeps mPlaybackState current; onRouteUnselected reads it and onSaveInstanceState saves it.
     */
    private BroadcastReceiver mPlaybackStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            mPlaybackState = (PlaybackState) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_PLAYBACK_STATE");
            LogHelper.d(TAG, "Received playback state: " + mPlaybackState);
        }
    };

    /**
     * Called for networks that match the Internet request made in checkWiFiConnectivity, possibly
     * many times for one network, so handleWiFiIsConnected may repeat its search or
     * initialization.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            LogHelper.d(TAG, networkCapabilities);
            // Only Wi-Fi transport counts; other networks are only logged.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LogHelper.d(TAG, "Connected to Wi-Fi network.");
                handleWiFiIsConnected();
            } else {
                LogHelper.d(TAG, "The active network is not Wi-Fi.");
            }
        }
    };
}
