/*
 * Runnable that opens dialog 2 showing one audio item's title and description. It removes dialog 3
 * first and blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev872461.app997192;

final class Audio554187_TrackInfoLoadedTask implements Runnable {
    Audio554187_TrackInfoLoadedTask(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clears the task and the pending item without reading any MusicInfo.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio554185 owner;
    final AudioItem audioItem;
}
