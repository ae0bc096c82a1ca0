package com.mivorio.dev872461.app997192;

final class Audio554194$18 implements Runnable {
    final Audio554194 outer;
    final AudioItem item;

    Audio554194$18(Audio554194 audio554194, AudioItem audioItem) {
        this.outer = audio554194;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio554194.access$4500(this.outer);
        Audio554194.access$4700(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        Audio554194.access$4300(this.outer);
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
