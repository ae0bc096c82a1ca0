package com.mivorio.dev872461.app997192;

final class Audio554194$17 implements TrackInfoListener {
    final Audio554194 outer;
    final AudioItem item;

    Audio554194$17(Audio554194 audio554194, AudioItem audioItem) {
        this.outer = audio554194;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown with the track details.
        this.outer.removeDialog(3);
        Audio554194.access$4500(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and genre blank and title and
        // description taken from the item.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackGenre = info.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        Audio554194.access$4300(this.outer);
        // Set before dialog 2 opens so the details are not requested again.
        this.outer.trackInfoRequested = true;
        Audio554194.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
