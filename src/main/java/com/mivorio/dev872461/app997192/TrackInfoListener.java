package com.mivorio.dev872461.app997192;

/**
 * Receives the tags read from a bundled or remote file; null when they could not be read.
 */
interface TrackInfoListener {
    /**
     * A failed read delivers null, so implementations must check before reading tags.
     */
    void onTrackInfo(MusicInfo musicInfo);
}
