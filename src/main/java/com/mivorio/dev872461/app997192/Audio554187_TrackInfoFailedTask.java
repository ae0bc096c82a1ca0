/*
 * Runnable whose owner is an Audio554185, which is also used as the Context for the toast.
 */
package com.mivorio.dev872461.app997192;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio554187_TrackInfoFailedTask implements Runnable {
    Audio554187_TrackInfoFailedTask(Audio554185 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio554185 owner;
}
