/*
 * Inflates a row of playback buttons and a seek bar, and forwards each tap to a Listener, which
 * must be the Context that hosts the view. The view keeps two flags, playing and muted, and saves
 * and restores them with its instance state. Play/pause only reports a tap, and the caller must
 * call setPlaybackState for the icon to change. Mute flips its own flag before it notifies the
 * listener. The listener's capability checks and setMediaLayout decide which controls are visible.
 */
package com.nordeto.simplecast.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nordeto.simplecast.R;
import com.nordeto.simplecast.model.ImageItem;
import com.nordeto.simplecast.model.MediaItem;
import com.nordeto.simplecast.model.VideoItem;
import com.nordeto.simplecast.utils.PreferencesHelper;

public class MediaPlaybackControlView extends FrameLayout {

    private Listener mListener;

    private boolean mPlaying;
    private boolean mMuted;

    private ViewGroup mSeekbarContainer;
    private ImageButton mPlaybackButton;
    private ImageButton mReplayButton;
    private ImageButton mForwardButton;
    private ImageButton mMuteToggleButton;

    public MediaPlaybackControlView(Context context) {
        this(context, null);
    }

    public MediaPlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MediaPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        try {
            // The hosting context is the listener, so a context that does not implement Listener
            // fails construction with a ClassCastException naming that context.
            mListener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Listener interface.");
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout as children, so the findViewById
        // calls below resolve inside it.
        inflater.inflate(R.layout.media_playback_control_view, this);

        mSeekbarContainer = findViewById(R.id.seekbar_container);

        mPlaybackButton = findViewById(R.id.btn_play_pause);
        // The tap reports the action opposite to mPlaying but leaves mPlaying unchanged; the icon
        // and flag change only when the owner calls setPlaybackState.
        mPlaybackButton.setOnClickListener(v -> {
            if (mPlaying) {
                mListener.onPauseClicked();
            } else {
                mListener.onPlayClicked();
            }
        });

        mReplayButton = findViewById(R.id.btn_replay);
        // The 30-second icon and label are the default, and only a stored backward time of exactly
        // 10 switches to the 10-second variant, so a value such as 15 still shows 30. The choice
        // is made once, at construction.
        int iconResId = R.drawable.replay_30_36dp;
        String contentDescription = context.getString(R.string.label_replay_30);
        if (PreferencesHelper.getInstance(context).getBackwardTimeInSeconds() == 10) {
            iconResId = R.drawable.replay_10_36dp;
            contentDescription = context.getString(R.string.label_replay_10);
        }
        mReplayButton.setImageResource(iconResId);
        mReplayButton.setContentDescription(contentDescription);
        mReplayButton.setOnClickListener(v -> mListener.onReplayClicked());

        mForwardButton = findViewById(R.id.btn_forward);
        iconResId = R.drawable.forward_30_36dp;
        contentDescription = context.getString(R.string.label_forward_30);
        // Uses the same rule as replay: only a stored forward time of exactly 10 picks the
        // 10-second icon and label, and any other value keeps 30.
        if (PreferencesHelper.getInstance(context).getForwardTimeInSeconds() == 10) {
            iconResId = R.drawable.forward_10_36dp;
            contentDescription = context.getString(R.string.label_forward_10);
        }
        mForwardButton.setImageResource(iconResId);
        mForwardButton.setContentDescription(contentDescription);
        mForwardButton.setOnClickListener(v -> mListener.onForwardClicked());

        ImageButton stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(v -> mListener.onStopClicked());

        mMuteToggleButton = findViewById(R.id.btn_toggle_mute);
        // Unlike play/pause, the mute button flips its own flag and icon first and then reports
        // the new value, so the icon changes whatever the listener does.
        mMuteToggleButton.setOnClickListener(v -> {
            mMuted = !mMuted;
            setMuteState(mMuted);
            mListener.onMuteToggled(mMuted);
        });

        // Capabilities are checked only once here, which hides the controls at startup;
        // setMediaLayout checks them again for video items.
        boolean hasSeekToPlaybackPositionControl = mListener.hasSeekToPlaybackPositionControl();
        if (!hasSeekToPlaybackPositionControl) {
            mSeekbarContainer.setVisibility(GONE);
        }

        boolean hasSetMuteControl = mListener.hasSetMuteControl();
        if (!hasSetMuteControl) {
            mMuteToggleButton.setVisibility(GONE);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.playing = mPlaying;
        savedState.muted = mMuted;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from this class's onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        mPlaying = savedState.playing;
        // Calling the setters rather than only assigning the fields also restores the icons,
        // content descriptions and the enabled state of replay and forward.
        setPlaybackState(mPlaying);

        mMuted = savedState.muted;
        setMuteState(mMuted);
    }

    private static class SavedState extends BaseSavedState {
        boolean playing;
        boolean muted;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Bytes are read in the same order writeToParcel writes them, playing first and then
            // muted, and any nonzero byte counts as true.
            playing = in.readByte() != 0;
            muted = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (playing ? 1 : 0));
            out.writeByte((byte) (muted ? 1 : 0));
        }

        /**
         * Parcelable needs this CREATOR to rebuild the saved state from a Parcel after a process
         * restart.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Image items hide the seek bar and all playback buttons, and video items show them (the seek
     * bar only when the device can seek, mute only when it can mute). Any other MediaItem type
     * leaves visibility unchanged, and the stop button is never touched here.
     */
    public void setMediaLayout(MediaItem mediaItem) {
        if (mediaItem instanceof ImageItem) {
            mSeekbarContainer.setVisibility(GONE);
            mPlaybackButton.setVisibility(GONE);
            mReplayButton.setVisibility(GONE);
            mForwardButton.setVisibility(GONE);
            mMuteToggleButton.setVisibility(GONE);
        } else if (mediaItem instanceof VideoItem) {
            mSeekbarContainer.setVisibility(mListener.hasSeekToPlaybackPositionControl() ? VISIBLE : GONE);
            mPlaybackButton.setVisibility(VISIBLE);
            mReplayButton.setVisibility(VISIBLE);
            mForwardButton.setVisibility(VISIBLE);
            mMuteToggleButton.setVisibility(mListener.hasSetMuteControl() ? VISIBLE : GONE);
        }
    }

    public void setPlaybackState(boolean playing) {
        mPlaying = playing;

        mPlaybackButton.setContentDescription(
                getResources().getString(mPlaying ? R.string.pause_playback : R.string.start_playback));
        mPlaybackButton.setImageResource(
                mPlaying ? R.drawable.ic_pause_black_36dp : R.drawable.ic_play_arrow_black_36dp);

        // Replay and forward are enabled only while playing, so after a restore with playing false
        // they stay disabled.
        mReplayButton.setEnabled(playing);
        mForwardButton.setEnabled(playing);
    }

    public void setMuteState(boolean muted) {
        mMuted = muted;

        mMuteToggleButton.setContentDescription(
                getResources().getString(mMuted ? R.string.muting_off : R.string.muting_on));
        mMuteToggleButton.setImageResource(
                mMuted ? R.drawable.ic_volume_up_black_36dp : R.drawable.ic_volume_off_black_36dp);
    }

    /**
     * The has* checks are called at construction and again on each setMediaLayout for a video
     * item, so their answers may change between calls.
     */
    public interface Listener {
        void onPlayClicked();

        void onPauseClicked();

        void onStopClicked();

        void onReplayClicked();

        void onForwardClicked();

        void onMuteToggled(boolean muted);

        boolean hasSetMuteControl();

        boolean hasSeekToPlaybackPositionControl();
    }
}
