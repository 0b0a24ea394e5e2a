package com.nordeto.simplecast.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.Device;
import com.nordeto.simplecast.model.DeviceType;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.playback.MediaPlayerState;
import com.nordeto.simplecast.utils.LogHelper;
import com.nordeto.simplecast.utils.MediaPlaybackUtils;

import java.io.File;

/**
 * Base of the mini controllers: a bar showing the item being cast with a play/pause button. It is
 * hidden until a subclass shows it after a successful setup for a session of its kind, follows
 * the player state broadcasts of its device type, hides itself when playback stops, and a tap
 * opens the subclass's expanded controller with the selected device and item. The host activity
 * must implement Listener.
 */
public abstract class MiniControllerFragment extends Fragment {

    private static final String TAG = LogHelper.makeLogTag(MiniControllerFragment.class);

    public interface Listener {
        Device getSelectedDevice();

        MediaItem getSelectedMediaItem();
    }

    private Context mContext;
    private Listener mListener;

    private View mMiniControllerView;
    private ImageView mThumbnailView;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private ProgressBar mLoadingIndicator;
    private ImageButton mPlayPauseButton;

    private MediaPlayerState mMediaPlayerState = MediaPlayerState.NONE;

    /**
     * Registered from onCreate to onDestroy, like the subclasses' receivers.
     */
    private final BroadcastReceiver mMediaPlayerStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final DeviceType deviceType = (DeviceType) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_DEVICE_TYPE");
            // States of the other kind of device belong to the other mini controller.
            if (!hasAffinityWithDeviceType(deviceType) || mMiniControllerView == null) {
                return;
            }
            mMediaPlayerState = (MediaPlayerState) intent.getSerializableExtra("com.nordeto.simplecast.EXTRA_PLAYER_STATE");
            LogHelper.d(TAG, "Media player state: " + mMediaPlayerState);

            if (MediaPlayerState.STOPPED.equals(mMediaPlayerState)) {
                setMiniControllerViewVisibility(View.GONE);
                return;
            }
            // A started playback reported on request (see onResume) shows the controller again,
            // e.g. after the activity was recreated.
            if (MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_OBTAINED.equals(intent.getAction())
                    && MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)
                    && mMiniControllerView.getVisibility() != View.VISIBLE) {
                setupMiniController();
                setMiniControllerViewVisibility(View.VISIBLE);
            }
            if (MediaPlayerState.TRANSITIONING.equals(mMediaPlayerState)) {
                setLoadingIndicatorVisibility(View.VISIBLE);
            } else if (MediaPlaybackUtils.isPlaybackStarted(mMediaPlayerState)) {
                setLoadingIndicatorVisibility(View.GONE);
                setMiniControllerButtonVisibility(View.VISIBLE);
            }
            setControllerButtonState();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            mListener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Listener interface.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_CHANGED);
        filter.addAction(MediaPlaybackUtils.ACTION_MEDIA_PLAYER_STATE_OBTAINED);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMediaPlayerStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMediaPlayerStateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMiniControllerView = inflater.inflate(R.layout.fragment_mini_controller, container, false);
        mThumbnailView = mMiniControllerView.findViewById(R.id.mini_controller_thumbnail);
        mTitleView = mMiniControllerView.findViewById(R.id.mini_controller_title);
        mSubtitleView = mMiniControllerView.findViewById(R.id.mini_controller_subtitle);
        mLoadingIndicator = mMiniControllerView.findViewById(R.id.mini_controller_loading_indicator);
        mPlayPauseButton = mMiniControllerView.findViewById(R.id.mini_controller_play_pause);

        mPlayPauseButton.setOnClickListener(v -> {
            if (MediaPlaybackUtils.isMediaPlaying(mMediaPlayerState)) {
                MediaPlaybackUtils.pausePlayback(mContext);
            } else {
                MediaPlaybackUtils.startPlayback(mContext);
            }
        });
        mMiniControllerView.setOnClickListener(v -> startExpandedController());
        return mMiniControllerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subclass learns its session from session events only, so after a recreation the
        // session manager's current session stands in when it is of this controller's kind.
        Session session = getSession();
        if (session == null) {
            Session currentSession = CastContext.getSharedInstance(mContext).getSessionManager().getCurrentSession();
            if (hasAffinityWithSession(currentSession)) {
                session = currentSession;
            }
        }
        if (session == null) {
            setMiniControllerViewVisibility(View.GONE);
        } else if (mMiniControllerView.getVisibility() != View.VISIBLE) {
            // the reply arrives as ACTION_MEDIA_PLAYER_STATE_OBTAINED
            MediaPlaybackUtils.requestMediaPlayerState(mContext);
        }
    }

    private void startExpandedController() {
        final Intent intent = getStartActivityIntent();
        intent.putExtra("com.nordeto.simplecast.EXTRA_DEVICE", mListener.getSelectedDevice());
        intent.putExtra("com.nordeto.simplecast.EXTRA_MEDIA_ITEM", mListener.getSelectedMediaItem());
        startActivity(intent);
    }

    /**
     * Fills the bar with the selected item and device.
     */
    protected void setupMiniController() {
        final MediaItem mediaItem = mListener.getSelectedMediaItem();
        final Device device = mListener.getSelectedDevice();
        if (mediaItem != null) {
            mTitleView.setText(mediaItem.getTitle());
            int placeholder = mediaItem instanceof VideoItem
                    ? R.drawable.ic_movie_placeholder_48dp : R.drawable.ic_image_placeholder_48dp;
            Glide.with(this).load(Uri.fromFile(new File(mediaItem.getData())))
                    .centerCrop().placeholder(placeholder).into(mThumbnailView);
        }
        if (device != null) {
            mSubtitleView.setText(String.format(getString(R.string.cast_casting_to_device), device.getName()));
        }
    }

    /**
     * Shows pause while the media plays, else play.
     */
    protected void setControllerButtonState() {
        final boolean playing = MediaPlaybackUtils.isMediaPlaying(mMediaPlayerState);
        mPlayPauseButton.setImageResource(playing ? R.drawable.ic_pause_black_36dp : R.drawable.ic_play_arrow_black_36dp);
        mPlayPauseButton.setContentDescription(getString(playing ? R.string.pause_playback : R.string.start_playback));
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    protected void setMiniControllerViewVisibility(int visibility) {
        mMiniControllerView.setVisibility(visibility);
    }

    protected void setMiniControllerButtonVisibility(int visibility) {
        mPlayPauseButton.setVisibility(visibility);
    }

    protected void setLoadingIndicatorVisibility(int visibility) {
        mLoadingIndicator.setVisibility(visibility);
    }

    protected MediaPlayerState getMediaPlayerState() {
        return mMediaPlayerState;
    }

    protected void setMediaPlayerState(MediaPlayerState mediaPlayerState) {
        mMediaPlayerState = mediaPlayerState;
    }

    /**
     * The context the fragment is attached to; set in onAttach.
     */
    protected Context getBaseFragmentContext() {
        return mContext;
    }

    /**
     * The session of this controller's kind, or null while there is none.
     */
    protected abstract Session getSession();

    /**
     * An intent for the expanded controller; the device and item extras are added here.
     */
    protected abstract Intent getStartActivityIntent();

    protected abstract boolean hasAffinityWithDeviceType(DeviceType deviceType);

    protected abstract boolean hasAffinityWithSession(Session session);
}
