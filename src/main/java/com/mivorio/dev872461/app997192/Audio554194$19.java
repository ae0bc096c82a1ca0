package com.mivorio.dev872461.app997192;

import android.widget.Toast;

final class Audio554194$19 implements Runnable {
    final Audio554185 outer;

    Audio554194$19(Audio554185 audio554185) {
        this.outer = audio554185;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
