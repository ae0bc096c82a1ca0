/*
 * Shows dialog 2 for one item with only its title and description, leaving artist, album and year
 * blank, after dropping dialog 3, the task and the pending item.
 */
package com.mivorio.dev872461.app997192;

final class Audio554194_TrackInfoLoadedTask implements Runnable {
    final Audio554185 owner;
    final AudioItem item;

    Audio554194_TrackInfoLoadedTask(Audio554185 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        // These writes match the listener's null-info case; only the order differs, with the
        // pending item cleared first.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
