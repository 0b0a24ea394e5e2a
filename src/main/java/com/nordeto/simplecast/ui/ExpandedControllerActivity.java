/*
 * An abstract Android screen that remotely controls media playing on a cast device. It reads the
 * target device and media item from the launching intent, shows a backdrop image, play, pause,
 * mute and stop controls and a seek bar, and sends each user action through MediaPlaybackUtils.
 * State coming back from the receiver arrives as local broadcasts handled by mMediaEventReceiver,
 * which updates the player state, mute flag and playback time and then refreshes the views on the
 * UI thread. Subclasses supply the MediaRouteSelector and MediaRouter.Callback by calling the
 * setters from buildMediaRouteSelector and buildMediaRouterCallback, which run during onCreate;
 * onResume and the options menu rely on both being set. Touches on left and right side views feed
 * one gesture detector, whose double tap seeks backward or forward in video items.
 */
package com.nordeto.simplecast.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.Side;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.ui.widget.MediaPlaybackControlView;
import com.nordeto.simplecast.utils.DateTimeUtils;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;
import com.nordeto.simplecast.utils.PreferencesHelper;

import java.io.File;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Subclasses also decide which controls are offered, through the abstract
 * hasSeekToPlaybackPositionControl and hasSetMuteControl at the end of the class.
 */
public abstract class ExpandedControllerActivity extends BaseActivity
    implements MediaPlaybackControlView.Listener {

    private static final String TAG = LogHelper.makeLogTag(ExpandedControllerActivity.class);

    /**
     * Side of the screen that last received a touch. Each side view's touch listener sets it
     * before handing the event to the detector, so onDoubleTapEvent reads the side of the tap
     * being processed; while it is still NONE a double tap seeks nowhere.
     */
    private Side mSide = Side.NONE;

    /**
     * A single detector serves both side views, so double-tap timing is tracked across them.
     */
    private GestureDetectorCompat mDetector;

    private MediaPlaybackControlView mMediaPlaybackControlView;
    private TextView mElapsedTimeView;
    private TextView mRemainingTimeView;
    private DiscreteSeekBar          mSeekBar;
    /**
     * Receives the gradient foreground once the backdrop image has loaded.
     */
    private FrameLayout              mForeground;
    /**
     * Shown while the player state is unsettled; hidden when the backdrop loads or a settled state
     * arrives.
     */
    private ProgressBar              mLoadingIndicator;

    // the media item to be casted
    private MediaItem mMediaItem;

    // the media player state
    private MediaPlayerState mMediaPlayerState = MediaPlayerState.NONE;

    // the playback time, mute state of the media
    // that has been obtained from the cast receiver
    private long mPlaybackTimeSeconds;
    private boolean mMuted;

    // tracks the touch interacting with the SeekBar
    private boolean mStartedTrackingTouch;

    // the selected device (cast target)
    private Device mSelectedDevice;

    // media routing, selector and callback are built by subclasses
    private MediaRouter mMediaRouter;
    /**
     * Both stay null until a subclass calls setMediaRouteSelector and setMediaRouterCallback from
     * its build methods during onCreate.
     */
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras
        mSelectedDevice = getIntent().getParcelableExtra("com.nordeto.simplecast.EXTRA_DEVICE");
        LogHelper.d(TAG, mSelectedDevice);

        mMediaItem = getIntent().getParcelableExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM");
        // Either extra may be absent and leave its field null; setupActionBar, loadBackdrop and
        // the status text check for null, and the instanceof checks on mMediaItem are false for
        // null.
        LogHelper.d(TAG, mMediaItem);

        // read these from saved instance state,
        // if available
        if (savedInstanceState != null) {
            // Restored before the views are built, so setupSeekbar positions the seek bar and time
            // labels from the restored playback time after a configuration change.
            mMediaPlayerState = (MediaPlayerState)savedInstanceState
                .getSerializable("com.nordeto.simplecast.EXTRA_PLAYER_STATE");
            mPlaybackTimeSeconds = savedInstanceState.getLong("com.nordeto.simplecast.EXTRA_PLAYBACK_TIME");
            mMuted = savedInstanceState.getBoolean("com.nordeto.simplecast.EXTRA_MUTED", false);
        }

        // set the content view
        setContentView(R.layout.activity_expanded_controller);

        // Runs after the extras are read because the toolbar title comes from mMediaItem.
        setupActionBar();

        // set up the captures for tap gestures
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        // Records the side and then delegates; the detector's return value, true from onDown,
        // keeps this view receiving the rest of the gesture so a double tap can be recognised.
        findViewById(R.id.left_side_view).setOnTouchListener((v, event) -> {
            mSide = Side.LEFT;
            LogHelper.d(TAG, "on on touch lsv: " + event.toString());
            return mDetector.onTouchEvent(event);
        });
        findViewById(R.id.right_side_view).setOnTouchListener((v, event) -> {
            mSide = Side.RIGHT;
            LogHelper.d(TAG, "on on on touch rsv: " + event.toString());
            return mDetector.onTouchEvent(event);
        });

        // the PlaybackControlView
        mMediaPlaybackControlView = findViewById(R.id.player_view);
        // These views are looked up inside the control view's own layout, not the activity root.
        mElapsedTimeView = mMediaPlaybackControlView.findViewById(R.id.elapsed_time);
        mRemainingTimeView = mMediaPlaybackControlView.findViewById(R.id.remaining_time);
        mSeekBar = mMediaPlaybackControlView.findViewById(R.id.seekbar);

        // the status (header) text
        TextView statusText = findViewById(R.id.status_text);

        // the foreground view for the layers including the progress bar and the PlaybackControlView
        mForeground = findViewById(R.id.foreground);

        // Must be assigned before loadBackdrop, whose Glide listener hides this indicator.
        mLoadingIndicator = findViewById(R.id.loading_indicator);

        // load and apply backdrop image
        loadBackdrop();

        // populate UI
        mMediaPlaybackControlView.setMediaLayout(mMediaItem);
        // setupSeekbar only acts for video items. setupMediaRouter must run here because onResume
        // and onCreateOptionsMenu use the selector and callback. The receiver is registered here
        // and removed in onDestroy, so broadcasts are still handled while the activity is paused.
        setupSeekbar();
        setupMediaRouter();
        registerBroadcastReceivers();

        // set the status text
        if (mSelectedDevice != null) {
            // The device name is inserted into a format string resource; with no device extra the
            // status text keeps its layout default.
            statusText.setText(String
                    .format(getString(R.string.cast_casting_to_device),
                            mSelectedDevice.getName()));
        }

        // put focus on the media playback control view
        mMediaPlaybackControlView.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Route events are only delivered between onResume and onPause, matching the
        // removeCallback in onPause.
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback);

        // we need to request the media player state
        MediaPlaybackUtils.requestMediaPlayerState(this);
        // Answers arrive later as the OBTAINED broadcasts handled in mMediaEventReceiver, which
        // update the controls.
        MediaPlaybackUtils.requestMuteState(this);
    }

    @Override
    public void onPause() {
        // The callback is removed before the superclass pause runs, mirroring the order used in
        // onResume.
        mMediaRouter.removeCallback(mMediaRouterCallback);
        MediaPlaybackUtils.onMediaControllerComponentPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read in onCreate, so state, playback time and mute flag survive
        // recreation.
        savedInstanceState.putSerializable("com.nordeto.simplecast.EXTRA_PLAYER_STATE", mMediaPlayerState);
        savedInstanceState.putLong("com.nordeto.simplecast.EXTRA_PLAYBACK_TIME", mPlaybackTimeSeconds);
        savedInstanceState.putBoolean("com.nordeto.simplecast.EXTRA_MUTED", mMuted);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // add the expanded_controller menu
        getMenuInflater().inflate(R.menu.expanded_controller_menu, menu);

        // add the media route menu item
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The route menu item's action provider gets the selector built by the subclass, so the
        // cast button lists only matching routes; this relies on setupMediaRouter having run in
        // onCreate.
        MediaRouteActionProvider mediaRouteActionProvider =
            (MediaRouteActionProvider)
                MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow, shown as an expand-more icon, closes the controller the same way the
            // back key does.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity without calling the default back handling.
        finish();
    }

    @Override
    public void onPlayClicked() {
        MediaPlaybackUtils.startPlayback(this);
    }

    @Override
    public void onPauseClicked() {
        MediaPlaybackUtils.pausePlayback(this);
    }

    @Override
    public void onForwardClicked() {
        // Forward seek is only offered while the media is playing. The target is the last known
        // playback time plus the preference step in seconds, e.g. 120 + 30 = 150 seconds.
        if (MediaPlaybackUtils.isMediaPlaying(mMediaPlayerState)) {
            int fwdTime = PreferencesHelper.getInstance(this).getForwardTimeInSeconds();

            Toast t = Toast.makeText(this,
                    String.format(getString(R.string.time_shift_forward), fwdTime),
                    Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            MediaPlaybackUtils.seekToPlaybackPosition(this, mPlaybackTimeSeconds + fwdTime);
        } else {
            seekNotAvailable();
        }
    }

    /**
     * Notifies the user that the seek operation is not available
     * atm.
     */
    private void seekNotAvailable() {
        // A short toast; used by both forward and replay when the player is not playing.
        Toast.makeText(this, R.string.seek_notavailable,
            Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReplayClicked() {
        if (MediaPlaybackUtils.isMediaPlaying(mMediaPlayerState)) {
            int bwdTime = PreferencesHelper.getInstance(this).getBackwardTimeInSeconds();

            Toast t = Toast.makeText(this,
                    String.format(getString(R.string.time_shift_backward), bwdTime),
                    Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            // The target is the last known time minus the step, e.g. 120 - 10 = 110 seconds,
            // passed on as computed.
            MediaPlaybackUtils.seekToPlaybackPosition(this, mPlaybackTimeSeconds - bwdTime);
        } else {
            seekNotAvailable();
        }
    }

    @Override
    public void onStopClicked() {
        MediaPlaybackUtils.stopPlayback(this);
    }

    @Override
    public void onMuteToggled(boolean muted) {
        // The flag is stored before the request is sent, so saved state and later
        // setupPlaybackControlView calls reflect the user's choice.
        mMuted = muted;
        MediaPlaybackUtils.setMute(this, mMuted);
    }

    public MediaPlayerState getMediaPlayerState() {
        return mMediaPlayerState;
    }

    public void setMediaPlayerState(MediaPlayerState mediaPlayerState) {
        // The field is also overwritten by each state broadcast, so a value set here lasts only
        // until the next one.
        mMediaPlayerState = mediaPlayerState;
    }

    public Device getSelectedDevice() {
        return mSelectedDevice;
    }

    /**
     * Called by subclasses from buildMediaRouterCallback; onResume registers whatever is set here.
     */
    public void setMediaRouterCallback(MediaRouter.Callback callback) {
        mMediaRouterCallback = callback;
    }

    /**
     * Called by subclasses from buildMediaRouteSelector; used by onResume and the route action
     * provider.
     */
    public void setMediaRouteSelector(MediaRouteSelector selector) {
        mMediaRouteSelector = selector;
    }

    /**
     * Only valid after onCreate has looked up the indicator view.
     */
    public void setLoadingIndicatorVisibility(int visibility) {
        mLoadingIndicator.setVisibility(visibility);
    }

    /**
     * Both are invoked by setupMediaRouter in onCreate, after mMediaRouter is obtained, and are
     * expected to hand their results to the setters above.
     */
    protected abstract void buildMediaRouteSelector();
    protected abstract void buildMediaRouterCallback();

    /**
     * Set up the action bar.
     */
    private void setupActionBar() {
        // set up the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set up the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home icon is replaced with an expand-more arrow; the up action itself is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_expand_more_white_36dp);

        // set title
        if (mMediaItem != null) {
            getSupportActionBar().setTitle(mMediaItem.getTitle());
        }
    }

    /**
     * Listener for the backdrop image
     */
    private final RequestListener<Drawable> mBackdropLoadRequestListener
            = new RequestListener<Drawable>() {
        // On success the gradient is laid over the image and the loading indicator is hidden;
        // returning false lets Glide still place the drawable into the ImageView. A failed load
        // returns false too and leaves the indicator as it was.
        @Override
        public boolean onResourceReady(
                Drawable resource,
                Object model,
                Target<Drawable> target,
                DataSource dataSource,
                boolean isFirstResource) {
            // apply the gradient foreground
            mForeground.setForeground(ContextCompat.getDrawable(
                    ExpandedControllerActivity.this,
                    R.drawable.bg_gradient_light));
            mLoadingIndicator.setVisibility(View.INVISIBLE);

            return false;
        }

        @Override
        public boolean onLoadFailed(
                GlideException e,
                Object model,
                Target<Drawable> target,
                boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Loads the backdrop image.
     */
    private void loadBackdrop() {
        // Without a media item no image is requested and the layout's default backdrop remains.
        if (mMediaItem == null) {
            // nothing to do here
            return;
        }

        // load the backdrop image
        View backdropView = findViewById(R.id.backdrop ) ;

        // set the correct placeholder for the media type
        int placeholder;
        // Videos get a movie placeholder and every other item type an image placeholder, shown
        // until loading finishes.
        if (mMediaItem instanceof VideoItem) {
            placeholder = R.drawable.ic_movie_placeholder_104dp;
        } else {
            placeholder = R.drawable.ic_image_placeholder_104dp;
        }

        // The item's data string is treated as a local file path and turned into a file URI for
        // Glide.
        Uri uri = Uri.fromFile(new File(mMediaItem.getData()));

        Glide.with(this)
            .load(uri)
            .listener(mBackdropLoadRequestListener)
            .centerCrop()
            .placeholder(placeholder)
            .dontAnimate()
            .into((ImageView) backdropView);
    }

    /**
     * Gets the remaining time for the media.
     * (usually a video)
     *
     * @return the remaining time or 0 if the media
     *         type does not provide remaining time
     */
    private long getRemainingTimeMs() {
        // The video duration is in milliseconds while the playback time is in seconds, hence the
        // multiplication, e.g. 600000 - 90 * 1000 = 510000 ms remaining.
        if (mMediaItem instanceof VideoItem) {
            VideoItem videoItem = (VideoItem) mMediaItem;
            return videoItem.getDuration() - mPlaybackTimeSeconds * 1000L;
        } else {
            return 0;
        }
    }

    /**
     * PLAYING and SEEKED both show the control in its playing form; every other state, including
     * null, shows it as not playing.
     */
    protected void setupPlaybackControlView() {
        // set the proper (play/pause) button state
        if (MediaPlayerState.PLAYING.equals(mMediaPlayerState)) {
            mMediaPlaybackControlView.setPlaybackState(true);
        } else if (MediaPlayerState.SEEKED.equals(mMediaPlayerState)) {
            mMediaPlaybackControlView.setPlaybackState(true);
        } else {
            mMediaPlaybackControlView.setPlaybackState(false);
        }

        // set the proper (mute) button state
        mMediaPlaybackControlView.setMuteState(mMuted);
    }

    private void setupSeekbar() {
        if (mMediaItem instanceof VideoItem) {
            VideoItem videoItem = (VideoItem)mMediaItem;
            // The seek bar works in whole seconds: a 600000 ms video gives a maximum of 600, and
            // progress is the playback time in seconds.
            mSeekBar.setMax((int)(videoItem.getDuration() / 1000L));
            mSeekBar.setProgress((int)mPlaybackTimeSeconds);
            mSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                    // While this flag is set, playback time broadcasts do not move the thumb or
                    // labels, so they cannot fight the user's drag.
                    mStartedTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // The released position is in seconds and a seek is only sent when it differs
                    // from the last known playback time; the tracking flag is cleared either way.
                    long pos = seekBar.getProgress();

                    if (mPlaybackTimeSeconds != pos) {
                        // broadcast the new position
                        LogHelper.d(TAG, "playback time: " + mPlaybackTimeSeconds + ", progress: "  + pos);
                        MediaPlaybackUtils.seekToPlaybackPosition(
                                ExpandedControllerActivity.this,
                                pos);
                    }
                    // reset indicator
                    mStartedTrackingTouch = false;
                }
            });

            // The value itself is left unchanged, but the bubble shows it as a duration, e.g. 90
            // is shown as toDurationString(90000).
            mSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    return value;
                }

                @Override
                public boolean useStringTransform() {
                    return true;
                }

                @Override
                public String transformToString(int value) {
                    return DateTimeUtils.toDurationString(value * 1000);
                }
            });

            // Initial labels come from the restored or zero playback time until the first playback
            // time broadcast arrives.
            mElapsedTimeView.setText(DateTimeUtils.toDurationString(mPlaybackTimeSeconds * 1000L));
            mRemainingTimeView.setText(DateTimeUtils.toDurationString(getRemainingTimeMs()));
        }
    }

    private void registerBroadcastReceivers() {
        // Register for local broadcast intents
        // which signal that the media player state has changed
        IntentFilter intentFilter = new IntentFilter("com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_CHANGED");
        // One filter covers all four actions handled by mMediaEventReceiver, for both pushed state
        // changes and answers to requests made in onResume.
        intentFilter.addAction("com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_OBTAINED");
        intentFilter.addAction("com.nordeto.simplecast.ACTION_MUTE_STATE_OBTAINED");
        intentFilter.addAction("com.nordeto.simplecast.ACTION_PLAYBACK_TIME_OBTAINED");

        // Registered with the local broadcast manager, so only broadcasts sent inside this app are
        // received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMediaEventReceiver, intentFilter);
    }

    private void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMediaEventReceiver);
    }

    private final BroadcastReceiver mMediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "Received broadcast intent: " + intent);

            // Fields are written here and the view work is posted with runOnUiThread, so the
            // lambdas read the latest stored values when they run.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            // handle player state change
            if ("com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_CHANGED".equals(action) ||
                    "com.nordeto.simplecast.ACTION_MEDIA_PLAYER_STATE_OBTAINED".equals(action)) {
                // State changes and answers to requests are treated the same way; the new state
                // replaces the old one before the UI reacts.
                mMediaPlayerState = (MediaPlayerState) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_PLAYER_STATE");

                LogHelper.d(TAG, "Media player state: " + mMediaPlayerState);

                // TRANSITIONING, NONE and UNKNOWN show the loading indicator; playing hides it and
                // enables seeking; PAUSED hides it and disables seeking; STOPPED finishes the
                // activity; any other state only hides the indicator. The control buttons are
                // refreshed in every case.
                runOnUiThread(() -> {
                    // show the loading indicator while
                    // the player state is not settled yet
                    if (MediaPlayerState.TRANSITIONING.equals(mMediaPlayerState) ||
                            MediaPlayerState.NONE.equals(mMediaPlayerState) ||
                            MediaPlayerState.UNKNOWN.equals(mMediaPlayerState)) {
                        mLoadingIndicator.setVisibility(View.VISIBLE);
                    } else if (MediaPlaybackUtils.isMediaPlaying(mMediaPlayerState)) {
                        mLoadingIndicator.setVisibility(View.INVISIBLE);
                        mSeekBar.setEnabled(true);
                    } else if (MediaPlayerState.PAUSED.equals(mMediaPlayerState)) {
                        mLoadingIndicator.setVisibility(View.INVISIBLE);
                        mSeekBar.setEnabled(false);
                    } else if (MediaPlayerState.STOPPED.equals(mMediaPlayerState)) {
                        // if the media has stopped playing, it is time to go back
                        finish();
                    } else {
                        mLoadingIndicator.setVisibility(View.INVISIBLE);
                    }

                    // adjust UI
                    setupPlaybackControlView();
                });
            } else if("com.nordeto.simplecast.ACTION_MUTE_STATE_OBTAINED".equals(action)) {
                // A missing extra reads as not muted.
                mMuted = intent.getBooleanExtra("com.nordeto.simplecast.EXTRA_MUTED", false);

                LogHelper.d(TAG, "Obtained mute state: " + mMuted);

                runOnUiThread(() -> mMediaPlaybackControlView.setMuteState(mMuted));
            } else if ("com.nordeto.simplecast.ACTION_PLAYBACK_TIME_OBTAINED".equals(action)) {
                // A missing extra reads as zero seconds, which moves the seek bar back to the
                // start.
                mPlaybackTimeSeconds = intent.getLongExtra("com.nordeto.simplecast.EXTRA_PLAYBACK_TIME", 0);

                LogHelper.d(TAG, "Obtained playback time: " + mPlaybackTimeSeconds);

                runOnUiThread(() -> {
                    // Updates are skipped while the user drags the thumb; the next broadcast after
                    // release catches up.
                    if (!mStartedTrackingTouch) {
                        // update the SeekBar and the time
                        mSeekBar.setProgress((int)mPlaybackTimeSeconds);
                        mElapsedTimeView.setText(DateTimeUtils.toDurationString(mPlaybackTimeSeconds * 1000L));
                        mRemainingTimeView.setText(DateTimeUtils.toDurationString(getRemainingTimeMs()));
                    }
                });
            }
        }
    };

    private void setupMediaRouter() {
        // The router instance must exist before the subclass builders run, since they may use it.
        mMediaRouter = MediaRouter.getInstance(this);
        buildMediaRouteSelector();
        buildMediaRouterCallback();
    }

    /**
     * Inner, not static, class so its callbacks can read mSide and mMediaItem and call the
     * activity's seek handlers.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String TAG = "GESTURE";

        @Override
        public boolean onDown(MotionEvent event) {
            LogHelper.d(TAG,"onDown, " + event.toString());
            // Returning true for the down event is what lets the detector keep receiving the
            // gesture and report double taps.
            return true;
        }

        // the double_tap gesture is only available for modifying the timeline of video content right now.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            LogHelper.d(TAG, "onDoubleTap, " + e.toString());
            // Returns false; the seek is done in onDoubleTapEvent, which sees the second tap's up
            // event.
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            LogHelper.d(TAG, "onDoubleTapEvent, " + event.toString());

            // Timeline taps apply only to video items, and only when the preference is enabled.
            // The second tap's down, move and up events all arrive here; only its up acts. The
            // event is consumed either way.
            boolean hasVideoTimelineControl = mMediaItem instanceof VideoItem;

            if (hasVideoTimelineControl && event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (PreferencesHelper.getInstance(ExpandedControllerActivity.this).isDoubleTapGestureEnabled()) {
                    // With mSide still NONE neither branch runs, so nothing is seeked.
                    if (mSide == Side.LEFT) {
                        onReplayClicked();
                    } else if (mSide == Side.RIGHT) {
                        onForwardClicked();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Left abstract so each subclass states whether the seek control applies to its device.
     */
    @Override
    public abstract boolean hasSeekToPlaybackPositionControl();

    /**
     * Left abstract so each subclass states whether the mute control applies to its device.
     */
    @Override
    public abstract boolean hasSetMuteControl();

    /**
     * The default media router callback
     */
    protected class DefaultMediaRouterCallback extends MediaRouter.Callback {
        /**
         * On a disconnect while playback has started, a STOPPED state is broadcast locally, which
         * mMediaEventReceiver turns into finish(); other reasons only log. The call then passes on
         * to the two-argument onRouteUnselected overload.
         */
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            LogHelper.d(TAG, "Unselected route: id=" + route.getId() + ", name=" + route.getName() + ", reason=" + reason);

            if (MediaRouter.UNSELECT_REASON_DISCONNECTED == reason) {
                if (MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {
                    // broadcast STOPPED media player state
                    MediaPlaybackUtils.broadcastMediaPlayerStateChangedIntent(
                            ExpandedControllerActivity.this,
                            MediaPlayerState.STOPPED, mSelectedDevice.getDeviceType());
                }
            }

            // Passes the event on to the two-argument overload of the same callback.
            onRouteUnselected(router, route);
        }
    }
}
