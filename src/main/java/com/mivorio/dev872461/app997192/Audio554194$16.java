package com.mivorio.dev872461.app997192;

final class Audio554194$16 implements StreamInfoTask.Listener {
    final Audio554185 outer;
    final AudioItem item;

    Audio554194$16(Audio554185 audio554185, AudioItem audioItem) {
        this.outer = audio554185;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo info) {
        this.outer.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 fall through to store the message; every other code is ignored.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
        }
        // Kept on the outer activity so it can show the stream error later.
        this.outer.lastBadHtml = message;
    }
}
