package com.mivorio.dev883951.app1030207;

/**
 * Audio609839's lookup of a live stream's station status, through a ShoutcastMetadataTask. When
 * the station's page cannot be read (PAGE_UNREADABLE) or is not its status page
 * (NOT_A_STATUS_PAGE), the Listener hears
 * onError(url, code) and then onTrackInfoFound(null).
 */
final class TrackInfoFinder implements MetadataTask.Listener {

    interface Listener {
        void onTrackInfoFound(ShoutcastInfo info);

        void onError(String url, int errorCode);
    }

    private final String url;
    private final Listener listener;
    /**
     * Created with the finder, so each finder runs one lookup.
     */
    private final ShoutcastMetadataTask task = new ShoutcastMetadataTask(this);

    TrackInfoFinder(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    /** Starts the lookup; returns its task, which can be cancelled. */
    MetadataTask find() {
        task.execute(url);
        return task;
    }

    @Override
    public void onResults(ShoutcastInfo info) {
        listener.onTrackInfoFound(info);
    }

    @Override
    public void onError(String message) {
        // errorCode is set by the task before it fails. onError always comes before
        // onTrackInfoFound(null).
        listener.onError(url, task.errorCode);
        listener.onTrackInfoFound(null);
    }
}
