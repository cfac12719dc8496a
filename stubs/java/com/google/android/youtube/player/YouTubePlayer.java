// Stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player),
// which is not available on these machines: controls a video player. The stand-in's player
// (YouTubePlayerSupportFragment.Player) keeps the state the calls set; it plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Something that makes a player, e.g. YouTubePlayerSupportFragment.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    /**
     * Loads the video's thumbnail without playing it; play() starts it.
     */
    void cueVideo(String videoId);

    void play();

    /**
     * A change of state is reported to the OnFullscreenListener.
     */
    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
