package com.mivorio.dev883951.app1030207;

/** How a track is played: streamed from its URL, or downloaded to the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
