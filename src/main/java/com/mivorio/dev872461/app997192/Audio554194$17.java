package com.mivorio.dev872461.app997192;

final class Audio554194$17 implements TrackInfoListener {
    final Audio554185 outer;
    final AudioItem item;

    Audio554194$17(Audio554185 audio554185, AudioItem audioItem) {
        this.outer = audio554185;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(MusicInfo info) {
        // Dialog 3 is closed before dialog 2 is shown with the track details.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank and title and
        // description taken from the item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before dialog 2 opens so the details are not requested again.
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
