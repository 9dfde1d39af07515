package com.mivorio.dev883951.app1030207;

/**
 * What a track-info lookup found: a Shoutcast station's status (its /7.html page), or what a
 * file's own metadata tells (the title and bitrate).
 */
final class ShoutcastInfo {
    /**
     * One shared instance: an info built with the same zeros and "" is not treated as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 0 when the station is offline. */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    /**
     * Callers pass a non-null title so that getSongTitle keeps its promise.
     */
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now on air (a file's title); never null. */
    String getSongTitle() {
        return songTitle;
    }

    /** Nothing found. One shared instance: the screens compare it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
