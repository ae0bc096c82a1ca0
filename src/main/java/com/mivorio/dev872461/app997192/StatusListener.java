package com.mivorio.dev872461.app997192;

/**
 * Told by an AudioCacheMap each time a record's status or saved progress changes.
 */
public interface StatusListener {
    // fileName is the key of the record: the uri of the remote file
    void onStatusChanged(String fileName, CacheItem.Status status);
}
