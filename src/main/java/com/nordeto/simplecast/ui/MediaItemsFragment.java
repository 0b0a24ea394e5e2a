/*
 * Shows the device's images or videos as a grid or a list, one media type per instance, and
 * switches to a text-and-icon placeholder when a query returns no rows. The media type comes from
 * the argument bundle built by newInstance. The host activity must implement Listener, which
 * supplies the display mode, sort modes, library folder, permission check and click handling. Each
 * resume, and each display-mode or sort-mode broadcast, restarts a cursor loader on the activity's
 * LoaderManager. onCreateLoader builds the query, and onLoadFinished hands the cursor to the one
 * adapter created for this type, whose view holders bind ImageItem or VideoItem rows and report
 * clicks back to the listener.
 */
package com.nordeto.simplecast.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.adapter.RecyclerViewCursorAdapter;
import com.nordeto.simplecast.model.DisplayMode;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.MediaType;
import com.nordeto.simplecast.model.SortMode;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.ui.widget.SpacingItemDecoration;
import com.nordeto.simplecast.utils.DateTimeUtils;
import com.nordeto.simplecast.utils.DrawableUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Presents a grid or list of image or video items.
 */
public class MediaItemsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogHelper.makeLogTag(MediaItemsFragment.class);

    /**
     * Argument-bundle key under which newInstance stores the MediaType that onCreate reads back.
     */
    private static String KEY_MEDIA_TYPE = "mediaType";

    /**
     * Loader id for the image query; onLoadFinished and onLoaderReset use the id to pick which
     * adapter receives the cursor.
     */
    private static final int IMAGE_LOADER = 1;

    /**
     * Loader id for the video query, kept distinct from IMAGE_LOADER because loaders run on the
     * activity-wide LoaderManager, which an image and a video instance in the same activity would
     * share.
     */
    private static final int VIDEO_LOADER = 2;

    /**
     * Flips between the placeholder and the recycler view; see showPlaceholder and
     * showRecyclerView.
     */
    private ViewSwitcher mViewSwitcher;

    private TextView mPlaceholder;

    private RecyclerView mRecyclerView;

    /**
     * Only the adapter matching mMediaType is created in onCreate; the other one stays null.
     */
    private ImageItemAdapter mImageItemAdapter;

    private VideoItemAdapter mVideoItemAdapter;

    /**
     * Starts as a linear manager in onCreate and is replaced each time
     * setRecyclerViewLayoutManager runs.
     */
    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView.ItemDecoration mDecorator;

    /**
     * Null until onViewCreated maps the listener's display mode onto it.
     */
    private LayoutManagerType mLayoutManagerType;

    private MediaType mMediaType;

    /**
     * Pixel spacing from resources, used both as the gap of the grid decoration and in the
     * column-count division.
     */
    private int mGridSpacing;

    /**
     * Set in onAttach and cleared in onDetach; it is also cast to FragmentActivity to reach the
     * LoaderManager.
     */
    private Context mContext;

    private Listener mListener;

    /**
     * Contract the host activity must implement; onAttach casts the context to it, and the
     * fragment reads display, sort and folder settings from it on every load and layout.
     */
    public interface Listener {

        DisplayMode getDisplayMode();

        SortMode getImagesSortMode();

        SortMode getVideosSortMode();

        void onClickMediaItem(MediaItem mediaItem);

        boolean hasStoragePermissionsGranted();

        String getMediaLibFolder();
    }

    /**
     * Stores the media type as a Serializable argument, so it is restored with the arguments when
     * the framework re-creates the fragment through the empty constructor.
     */
    public static MediaItemsFragment newInstance(MediaType mediaType) {
        MediaItemsFragment fragment = new MediaItemsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_MEDIA_TYPE, mediaType);
        fragment.setArguments(args);
        return fragment;
    }

    public MediaItemsFragment() {
        // Required empty public constructor here
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // A host that doesn't implement Listener fails here, with a message naming the context,
        // rather than later at the first listener call.
        try {
            mListener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Listener interface.");
        }
    }

    @Override
    public void onDetach() {
        // onDestroy has already released the receiver and loaders by this point, so nothing should
        // reach these references after they are cleared.
        mContext = null;
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGridSpacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        mMediaType = (MediaType) getArguments().getSerializable(KEY_MEDIA_TYPE);
        LogHelper.d(TAG, "arg mMediaType: " + mMediaType);
        // The adapter is chosen once; the media type never changes for an instance.
        if (MediaType.IMAGE.equals(mMediaType)) {
            mImageItemAdapter = new ImageItemAdapter(mContext);
        } else if (MediaType.VIDEO.equals(mMediaType)) {
            mVideoItemAdapter = new VideoItemAdapter(mContext);
        }
        mLayoutManager = new LinearLayoutManager(mContext);

        // Registered here and removed in onDestroy, so mode changes reach the fragment for its
        // whole created lifetime, not only while its view exists.
        registerBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        unregisterBroadcastReceivers();

        // The loaders run on the activity's LoaderManager, as restartLoader starts them. Each is
        // destroyed in its own try, so a failure on the first still lets the second be destroyed
        // and super.onDestroy run.
        try {
            LoaderManager.getInstance((FragmentActivity) mContext).destroyLoader(IMAGE_LOADER);
        } catch (Throwable t) {
            LogHelper.e(TAG, t, "An error occurred when destroying loader #1");
        }
        try {
            LoaderManager.getInstance((FragmentActivity) mContext).destroyLoader(VIDEO_LOADER);
        } catch (Throwable t) {
            LogHelper.e(TAG, t, "An error occurred when destroying loader #2");
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up a changed library folder, sort setting or permission
        // state from while the fragment was not in front.
        restartLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_items, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewSwitcher = view.findViewById(R.id.view_switcher);
        mPlaceholder = view.findViewById(R.id.placeholder);
        mRecyclerView = view.findViewById(R.id.media_items);
        // The generic text and image icon are the fallback for a media type that is neither image
        // nor video.
        int resId = R.string.no_media_found;
        int resIconId = R.drawable.ic_image_placeholder_104dp;
        if (MediaType.IMAGE.equals(mMediaType)) {
            resId = R.string.no_image_found;
            resIconId = R.drawable.ic_image_placeholder_104dp;
        } else if (MediaType.VIDEO.equals(mMediaType)) {
            resId = R.string.no_video_found;
            resIconId = R.drawable.ic_movie_placeholder_104dp;
        }
        mPlaceholder.setText(resId);
        DrawableUtils.setCompoundDrawableTop(mContext, mPlaceholder, resIconId, 0);

        /*
         * Determine the proper layout to use based on display mode
         */
        if (DisplayMode.LIST.equals(mListener.getDisplayMode())) {
            mLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        } else if (DisplayMode.GRID.equals(mListener.getDisplayMode())) {
            mLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
        }
        // Runs after the type is set, because the layout manager and decoration are both chosen
        // from it.
        setupRecyclerView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for a media type that is neither image nor video.
        SortMode sortMode = null;
        if (MediaType.IMAGE.equals(mMediaType)) {
            sortMode = mListener.getImagesSortMode();
        } else if (MediaType.VIDEO.equals(mMediaType)) {
            sortMode = mListener.getVideosSortMode();
        }
        // The query is built from the current sort mode and library folder, so a changed setting
        // only takes effect through restartLoader.
        return MediaUtils.newCursorLoaderForMediaItems(mContext,
                sortMode, mListener.getMediaLibFolder(), mMediaType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // With no rows, for example a library folder holding no matching media, the placeholder is
        // shown instead of the list.
        if (cursor.getCount() == 0) {
            showPlaceholder();
        } else {
            // The loader id selects the adapter; each instance only starts the loader for its own
            // type, so the matching adapter is the non-null one.
            if (IMAGE_LOADER == loader.getId()) {
                mImageItemAdapter.swapCursor(cursor);
            } else if (VIDEO_LOADER == loader.getId()) {
                mVideoItemAdapter.swapCursor(cursor);
            }
            showRecyclerView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to become unusable, so the adapter is given null to drop
        // its reference.
        if (IMAGE_LOADER == loader.getId()) {
            mImageItemAdapter.swapCursor(null);
        } else if (VIDEO_LOADER == loader.getId()) {
            mVideoItemAdapter.swapCursor(null);
        }
    }

    private void onDisplayModeChanged(DisplayMode displayMode) {
        /*
         * Determine the proper layout to use based on display mode
         */
        if (DisplayMode.LIST.equals(displayMode)) {
            mLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        } else if (DisplayMode.GRID.equals(displayMode)) {
            mLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
        }
        // Rebuilds the layout manager, decoration and adapter before reloading, so rows are
        // created again with the item layout for the new mode.
        setupRecyclerView();

        restartLoader();

        // Returns to the first row, since the old scroll offset has no meaning in a new layout or
        // ordering.
        mRecyclerView.scrollToPosition(0);
    }

    private void onSortModeChanged() {
        restartLoader();

        mRecyclerView.scrollToPosition(0);
    }

    private void restartLoader() {
        // Without storage permission no loader starts, and the switcher keeps whichever view it
        // already shows.
        if (mListener.hasStoragePermissionsGranted()) {
            if (MediaType.IMAGE.equals(mMediaType)) {
                // restartLoader drops any earlier loader with this id and calls onCreateLoader
                // again, so the query reflects current settings; initLoader would reuse the old
                // one.
                LoaderManager.getInstance((FragmentActivity) mContext)
                        .restartLoader(IMAGE_LOADER, null, this);
            } else if (MediaType.VIDEO.equals(mMediaType)) {
                LoaderManager.getInstance((FragmentActivity) mContext)
                        .restartLoader(VIDEO_LOADER, null, this);
            }
        }
    }

    private void showPlaceholder() {
        /*
         * Show placeholder view if positioned over recycler view
         */
        if (mViewSwitcher.getCurrentView().getId() == mRecyclerView.getId()) {
            // ViewSwitcher cycles between its two children, so flipping only when the recycler
            // view is current keeps repeated empty results from toggling back to the list.
            mViewSwitcher.showPrevious();
        }
    }

    private void showRecyclerView() {
        /*
         * Show recycler view if positioned over placeholder view
         */
        if (mViewSwitcher.getCurrentView().getId() == mPlaceholder.getId()) {
            // Same guard in reverse: repeated non-empty results leave the list in place instead of
            // cycling to the placeholder.
            mViewSwitcher.showNext();
        }
    }

    /**
     * Set up RecyclerView's LayoutManager, item decorator and adapter.
     */
    private void setupRecyclerView() {
        /*
         * Use helper methods to set:
         * - RecyclerView layout manager
         * - custom item decorator
         * - and adapter
         */
        setRecyclerViewLayoutManager(mLayoutManagerType);
        // The decoration must match the manager type: spacing for the grid, dividers for the list.
        addDecoratorToRecyclerView(mLayoutManagerType);
        if (MediaType.IMAGE.equals(mMediaType)) {
            mRecyclerView.setAdapter(mImageItemAdapter);
        } else if (MediaType.VIDEO.equals(mMediaType)) {
            mRecyclerView.setAdapter(mVideoItemAdapter);
        }
    }

    /**
     * Set the proper RecyclerView.LayoutManager.
     *
     * @param layoutManagerType Layout Manager used by the RecyclerView.
     */
    private void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        /*
         * Set the proper layout used by the RecyclerView
         */
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Column count is how many item widths plus one spacing fit across the screen, rounded
        // down by integer division; for example 1080 px with 300 px items and 12 px spacing gives
        // 1080 / 312 = 3 columns. It is computed in list mode too, where it goes unused.
        int gridColumns = displayMetrics.widthPixels
                / (getResources().getDimensionPixelSize(R.dimen.grid_item_width) + mGridSpacing);
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(mContext, gridColumns);
                // Re-assigns the type passed in, which the field already holds when called from
                // setupRecyclerView.
                mLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(mContext);
                mLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                break;
        }

        // Replacing the layout manager removes the current item views, which the reload that
        // follows fills again.
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Set RecyclerView's item decorator.
     *
     * @param layoutManagerType Layout Manager used by the RecyclerView.
     */
    private void addDecoratorToRecyclerView(LayoutManagerType layoutManagerType) {
        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mDecorator = new SpacingItemDecoration(mGridSpacing, true);
                break;
            case LINEAR_LAYOUT_MANAGER:
                mDecorator = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
                break;
            default:
                break;
        }

        // Removes the decoration added by an earlier call, so switching modes doesn't stack grid
        // spacing and list dividers; only this method adds decorations, so at most one is present.
        for (int i = 0; i < mRecyclerView.getItemDecorationCount(); ++i) {
            mRecyclerView.removeItemDecorationAt(i);
        }

        mRecyclerView.addItemDecoration(mDecorator);
    }

    /**
     * Registers a broadcast receiver to receive important UI class intents.
     */
    private void registerBroadcastReceivers() {
        // Both actions arrive through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach the receiver.
        IntentFilter filter = new IntentFilter("com.nordeto.simplecast.ACTION_DISPLAYMODE_CHANGED");
        filter.addAction("com.nordeto.simplecast.ACTION_SORTMODE_CHANGED");
        // mUIActionReceiver is declared further down, but as an instance field it is initialised
        // at construction, before onCreate calls this.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mUIActionReceiver, filter);
    }

    /**
     * Un-registers UI broadcast receivers.
     */
    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mUIActionReceiver);
    }

    /**
     * Broadcast receiver to receive intents from various UI components.
     */
    private final BroadcastReceiver mUIActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);
            // Any other action, or a null intent, is ignored.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.nordeto.simplecast.ACTION_DISPLAYMODE_CHANGED".equals(action)) {
                    // The new display mode is read back from the listener rather than from the
                    // intent's extras.
                    onDisplayModeChanged(mListener.getDisplayMode());
                } else if ("com.nordeto.simplecast.ACTION_SORTMODE_CHANGED".equals(action)) {
                    onSortModeChanged();
                }
            }
        }
    };

    /**
     * Caches the row's views and remembers the bound item so a tap reports the row the user sees.
     */
    private class MediaItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView mItemTitle;

        private final TextView mItemDateModified;

        private final ImageView mItemThumbnail;

        private MediaItem mMediaItem;

        private MediaItemHolder(View v) {
            super(v);
            mItemTitle = v.findViewById(R.id.item_title);
            mItemDateModified = v.findViewById(R.id.item_date_modified);
            mItemThumbnail = v.findViewById(R.id.item_thumbnail);
            // The whole row is clickable, not just the thumbnail.
            v.setOnClickListener(this);
        }

        private void bindItem(MediaItem mediaItem) {
            mMediaItem = mediaItem;
            mItemTitle.setText(mMediaItem.getTitle());
            // The modification time from the item is formatted by DateTimeUtils for display.
            mItemDateModified.setText(DateTimeUtils.toDateTimeString(mMediaItem.getDateModified()));
            // Image placeholder by default; a VideoItem gets the movie placeholder while its
            // thumbnail loads.
            int defPlaceholder = R.drawable.ic_image_placeholder_48dp;
            if (mMediaItem instanceof VideoItem) {
                defPlaceholder = R.drawable.ic_movie_placeholder_48dp;
            }
            // Glide decodes the thumbnail straight from the file path in getData, cropped to fill
            // the view, showing the placeholder until it is ready.
            Glide.with(mContext).load(Uri.fromFile(new File(mMediaItem.getData())))
                    .centerCrop().placeholder(defPlaceholder).into(mItemThumbnail);
        }

        @Override
        public void onClick(View view) {
            // Hands the bound item to the host activity, which decides what a click does.
            mListener.onClickMediaItem(mMediaItem);
        }
    }

    private class VideoItemHolder extends MediaItemHolder {

        private final TextView mItemDuration;

        private VideoItemHolder(View v) {
            super(v);
            mItemDuration = v.findViewById(R.id.item_duration);
        }

        /**
         * Overloads rather than overrides the parent bindItem, as the parameter type differs;
         * VideoItemAdapter passes a VideoItem-typed value, so this version, which also fills the
         * duration, is the one called.
         */
        private void bindItem(VideoItem mediaItem) {
            super.bindItem(mediaItem);
            mItemDuration.setText(DateTimeUtils.toDurationString(mediaItem.getDuration()));
        }
    }

    private class ImageItemAdapter extends RecyclerViewCursorAdapter<MediaItemHolder> {

        /**
         * Held weakly so the adapter, which lives as long as the fragment, does not keep the
         * context alive by itself.
         */
        private final WeakReference<Context> mWeakContext;

        private ImageItemAdapter(Context context) {
            mWeakContext = new WeakReference<>(context);
        }

        private Context getContext() {
            return mWeakContext.get();
        }

        @Override
        public MediaItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v;
            // The item layout is chosen when a holder is created, from the display mode at that
            // moment; any mode other than GRID falls back to the list layout.
            if (DisplayMode.GRID.equals(mListener.getDisplayMode())) {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.grid_image_item, parent, false);
            } else if (DisplayMode.LIST.equals(mListener.getDisplayMode())) {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_image_item, parent, false);
            } else {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_image_item, parent, false);
            }
            return new MediaItemHolder(v);
        }

        @Override
        public void onBindViewHolder(MediaItemHolder holder, Cursor cursor) {
            // Converts the row at the cursor's current position into an ImageItem; when that
            // yields null, binding is skipped.
            ImageItem imageItem = MediaUtils.getImageItem(getItem(cursor.getPosition()));
            if (imageItem != null) {
                LogHelper.d(TAG, "onBindViewHolder - " + imageItem.toString());
                holder.bindItem(imageItem);
            }
        }
    }

    private class VideoItemAdapter extends RecyclerViewCursorAdapter<VideoItemHolder> {

        private final WeakReference<Context> mWeakContext;

        private VideoItemAdapter(Context context) {
            mWeakContext = new WeakReference<>(context);
        }

        private Context getContext() {
            return mWeakContext.get();
        }

        @Override
        public VideoItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v;
            // Same choice as the image adapter, with the video layouts that also carry a duration
            // field.
            if (DisplayMode.GRID.equals(mListener.getDisplayMode())) {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.grid_video_item, parent, false);
            } else if (DisplayMode.LIST.equals(mListener.getDisplayMode())) {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_video_item, parent, false);
            } else {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.list_video_item, parent, false);
            }
            return new VideoItemHolder(v);
        }

        @Override
        public void onBindViewHolder(VideoItemHolder holder, Cursor cursor) {
            // Converts the row at the cursor's position into a VideoItem; binding is skipped when
            // that yields null.
            VideoItem videoItem = MediaUtils.getVideoItem(getItem(cursor.getPosition()));
            if (videoItem != null) {
                LogHelper.d(TAG, "onBindViewHolder - " + videoItem.toString());
                holder.bindItem(videoItem);
            }
        }
    }

    /**
     * Internal layout choice, mapped from DisplayMode in onViewCreated and onDisplayModeChanged.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }
}
