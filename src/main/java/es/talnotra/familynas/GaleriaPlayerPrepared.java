/*
 * Passes MediaPlayer's prepared callback on to Galeria.onPlayerPrepared. It supplies the source,
 * flag, tick Runnable, views and handler captured at construction, and adds the prepared player as
 * the last argument.
 */
package es.talnotra.familynas;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class GaleriaPlayerPrepared implements MediaPlayer.OnPreparedListener {
    private final Handler handler;
    private final TextView elapsed, elapsed2, total;
    private final LinearLayout controls;
    private final Galeria galeria;
    private final Galeria.Source source;
    private final Runnable tick;
    private final SeekBar seekBar;
    /**
     * A one-element array, so every holder of the same array shares one mutable flag; this class
     * only passes it on.
     */
    private final boolean[] finished;

    GaleriaPlayerPrepared(Galeria galeria, Galeria.Source source, boolean[] finished,
            Runnable tick, TextView elapsed, SeekBar seekBar, LinearLayout controls,
            TextView elapsed2, Handler handler, TextView total) {
        this.galeria = galeria;
        this.source = source;
        this.finished = finished;
        this.tick = tick;
        this.elapsed = elapsed;
        this.seekBar = seekBar;
        this.controls = controls;
        this.elapsed2 = elapsed2;
        this.handler = handler;
        this.total = total;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The argument order differs from the constructor's parameter order, and the player is
        // appended at the end.
        galeria.onPlayerPrepared(source, finished, tick, elapsed, seekBar, controls,
                elapsed2, handler, total, player);
    }
}
