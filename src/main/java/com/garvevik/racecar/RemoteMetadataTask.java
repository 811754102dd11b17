package com.garvevik.racecar;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port). When that
 * fails the callback's onError gets empty(), as nothing was read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    public interface Callback extends TrackInfoTask.Callback {
        void onError(TrackMetadata metadata);
    }

    private final Callback callback;

    public RemoteMetadataTask(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    /** The metadata, or null when the page could not be read or parsed. */
    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        Uri stream = Uri.parse(streamUrls[0]);
        try {
            // getPort is -1 when the stream url has no port, and URL then uses the scheme's
            // default port.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // a SHOUTcast v1 server sends the audio stream instead of the page to non-browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return parse7Html(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalArgumentException and NumberFormatException
            // thrown by parse7Html.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Null marks a failure; onError still gets a non-null empty().
        if (metadata != null) {
            super.onPostExecute(metadata);
        } else {
            callback.onError(TrackMetadata.empty());
        }
    }

    /**
     * Parses a 7.html page whose body is "currentListeners,status,peak,max,unique,bitrate,songTitle"
     * (the title may hold commas). Throws IllegalArgumentException when the body is malformed.
     */
    static TrackMetadata parse7Html(String html) {
        // Tags are stripped and the split is capped at 7 fields, so "3,1,10,100,5,128,Song, Part
        // 2" yields the title "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html status line: " + html);
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        // Both fields get the server's max listeners.
        metadata.listenerLimit = metadata.maxListeners;
        // fields[4], the unique listener count, is not stored.
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6];
        return metadata;
    }
}
