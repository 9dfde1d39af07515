package com.mivorio.dev883951.app1030207;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page (/7.html) of the Shoutcast server that a live stream's URL names. Its
 * body holds seven comma-separated fields: current listeners, server status, peak listeners,
 * max listeners, unique listeners, bitrate and the song title (which may itself hold commas).
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {
    /** errorCode: the page could not be read. */
    static final int PAGE_UNREADABLE = -1;
    /** errorCode: the page read is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /** Why the lookup failed (PAGE_UNREADABLE or NOT_A_STATUS_PAGE), 0 when it did not. */
    volatile int errorCode;

    ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String page;
        try {
            URL streamUrl = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(),
                    streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Lookups run one at a time: a station that never answers must not hold up the rest.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                // Runs even when the read fails.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Set before fail, so a listener reading errorCode in onError sees it.
            errorCode = PAGE_UNREADABLE;
            return fail(e.toString());
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = NOT_A_STATUS_PAGE;
            return fail("Not a Shoutcast status page: " + urls[0]);
        }
        return info;
    }

    /** The info a 7.html page holds, or null when it is not such a page. */
    static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        // Looked up in the lower-cased copy so that "<BODY>" is found too.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The part between the tags when both are found, else the whole page; 6 is the length of
        // "<body>".
        String body = start != -1 && end > start ? page.substring(start + 6, end) : page;
        // The limit of 7 keeps commas of the title in the last field: "5,1,10,32,4,128,A, B" gives
        // the title "A, B".
        String[] fields = body.trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // A non-integer among the first six fields, e.g. an ordinary HTML page, means not
                // a status page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
