/*
 * Passes MediaPlayer's prepared callback on to Galeria.onPlayerPrepared. It supplies the source,
 * ready flag, fit Runnable, views and clock handler captured at construction, and adds the prepared player as
 * the last argument.
 */
package es.talnotra.familynas;

import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class GaleriaPlayerPrepared implements MediaPlayer.OnPreparedListener {
    private final Handler clock;
    private final TextView loading, quality, time;
    private final LinearLayout controls;
    private final Galeria galeria;
    private final Galeria.Source source;
    private final Runnable fit;
    private final SeekBar seek;
    /**
     * A one-element array, so every holder of the same array shares one mutable flag; this class
     * only passes it on.
     */
    private final boolean[] ready;

    GaleriaPlayerPrepared(Galeria galeria, Galeria.Source source, boolean[] ready,
            Runnable fit, TextView loading, SeekBar seek, LinearLayout controls,
            TextView quality, Handler clock, TextView time) {
        this.galeria = galeria;
        this.source = source;
        this.ready = ready;
        this.fit = fit;
        this.loading = loading;
        this.seek = seek;
        this.controls = controls;
        this.quality = quality;
        this.clock = clock;
        this.time = time;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The prepared player is appended at the end.
        galeria.onPlayerPrepared(source, ready, fit, loading, seek, controls,
                quality, clock, time, player);
    }
}
