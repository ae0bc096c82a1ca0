/*
 * Takes the MusicInfo read for one item, copies it into the owner's track-info fields and then
 * shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev872461.app997192;

final class Audio554194_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio554185 owner;
    final AudioItem item;

    Audio554194_TrackInfoLoadedListener(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(MusicInfo info) {
        this.owner.removeDialog(3);
        // All track-info fields are written before showDialog(2), so none keeps a value from an
        // earlier track.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank and title and
        // description taken from the item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position starts again at 0 for each new track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}
