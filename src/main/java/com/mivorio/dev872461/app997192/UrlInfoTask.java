package com.mivorio.dev872461.app997192;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given its uri, into a MusicInfo; null when it can't be read.
 */
class UrlInfoTask extends TrackInfoTask<String> {
    UrlInfoTask(AsyncTaskCompleteListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers accepts http(s) uris.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new MusicInfo(retriever);
        } catch(RuntimeException e) {
            return null;
        } finally {
            // A failure in release is swallowed here so it can't replace the result already
            // chosen.
            try {
                retriever.release();
            } catch(Exception ignored) {
            }
        }
    }
}
