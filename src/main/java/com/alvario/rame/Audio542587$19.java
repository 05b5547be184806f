package com.alvario.rame;

import android.widget.Toast;

final class Audio542587$19 implements Runnable {
    final Audio542587 this$0;

    Audio542587$19(Audio542587 audio542587) {
        this$0 = audio542587;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
