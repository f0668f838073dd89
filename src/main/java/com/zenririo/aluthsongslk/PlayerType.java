package com.zenririo.aluthsongslk;

/**
 * How a podcast episode is played by default: streamed from the web, or downloaded into the
 * audio cache first. Saved by name under "DEFAULT_PLAY_MODE" (PodcastPreferences).
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
