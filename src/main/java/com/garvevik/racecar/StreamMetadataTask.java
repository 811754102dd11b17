/*
 * Reads the title tag of the track at a URL in the background; TrackInfoTask passes the result to
 * its callback.
 */
package com.garvevik.racecar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a web track from its URL; empty() when it cannot be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
                TrackMetadata metadata = new TrackMetadata();
                metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                return metadata;
            } finally {
                // release runs inside the outer try, so if it throws, even after a title was read,
                // the catch returns empty() in its place.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        }
    }
}
