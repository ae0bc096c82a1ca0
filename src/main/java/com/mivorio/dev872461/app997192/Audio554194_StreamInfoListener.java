/*
 * Passes stream info for one audio item to its owner, and on error codes -3 and -1 stores the
 * message on that owner.
 */
package com.mivorio.dev872461.app997192;

final class Audio554194_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio554185 owner;
    final AudioItem item;

    Audio554194_StreamInfoListener(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo info) {
        this.owner.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 fall out of the switch to store the message; any other code returns
        // without changing the owner.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        // Kept on the owner activity so it can show the stream error later.
        this.owner.lastBadHtml = message;
    }
}
