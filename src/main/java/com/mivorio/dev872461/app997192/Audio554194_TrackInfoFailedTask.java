/*
 * Run on the owner when track info cannot be read: drops dialog 3 and shows a long toast saying
 * so.
 */
package com.mivorio.dev872461.app997192;

import android.widget.Toast;

final class Audio554194_TrackInfoFailedTask implements Runnable {
    final Audio554185 owner;

    Audio554194_TrackInfoFailedTask(Audio554185 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
