/*
 * Sends stream info for one audio item to its owner, which is typed as Audio554185. Only errors
 * with code -3 or -1 keep the HTML.
 */
package com.mivorio.dev872461.app997192;

final class Audio554187_StreamInfoListener implements StreamInfoTask.Listener {
    Audio554187_StreamInfoListener(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo) {
        owner.onTrackInfoLoaded(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String htmlReceived, int errorCode) {
        // Errors with any other code are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = htmlReceived;
    }

    final Audio554185 owner;
    final AudioItem audioItem;
}
