/*
 * Copies a MusicInfo result for one audio item into the owner's track info fields. It then clears
 * the running task and the pending item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev872461.app997192;

final class Audio554185_TrackInfoLoadedListener implements TrackInfoListener {
    Audio554185_TrackInfoLoadedListener(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(MusicInfo musicInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = audioItem.title;
        // A null result sets artist, album and year to empty strings, not null.
        if(musicInfo != null) {
            owner.trackInfoArtist = musicInfo.artist;
            owner.trackInfoAlbum = musicInfo.album;
            owner.trackInfoYear = musicInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // The stored scroll offset returns to 0 for each new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio554185 owner;
    final AudioItem audioItem;
}
