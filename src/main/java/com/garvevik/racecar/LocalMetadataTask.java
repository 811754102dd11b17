package com.garvevik.racecar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset through its AssetFileDescriptor, which it closes; empty() when the
 * asset cannot be read.
 */
public class LocalMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public LocalMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed on every path, failures included.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            try {
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                TrackMetadata metadata = new TrackMetadata();
                // Null when the file has no title tag.
                metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                return metadata;
            } finally {
                // Released before the descriptor closes, even when setDataSource fails.
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            // A read failure gives empty() rather than null, so the callback always gets an
            // object.
            return TrackMetadata.empty();
        }
    }
}
