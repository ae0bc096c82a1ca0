package com.mivorio.dev872461.app997192;

import android.widget.Toast;

final class Audio554194$19 implements Runnable {
    final Audio554194 outer;

    Audio554194$19(Audio554194 audio554194) {
        this.outer = audio554194;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
