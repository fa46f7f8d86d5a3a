/*
 * Defers a call to Galeria.toggleFullscreen with the expand button, viewer layout, stage, dialog and
 * the fit and show Runnables captured at construction.
 */
package es.talnotra.familynas;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class GaleriaPlayerRunnable implements Runnable {
    private final Dialog dialog;
    private final Galeria.ExpandButton button;
    private final Galeria galeria;
    private final FrameLayout stage;
    private final LinearLayout layout;
    /**
     * Neither callback is run here; both are handed to toggleFullscreen unchanged.
     */
    private final Runnable fit, show;

    GaleriaPlayerRunnable(Galeria galeria, Galeria.ExpandButton button, LinearLayout layout,
            FrameLayout stage, Dialog dialog, Runnable fit, Runnable show) {
        this.galeria = galeria;
        this.button = button;
        this.layout = layout;
        this.stage = stage;
        this.dialog = dialog;
        this.fit = fit;
        this.show = show;
    }

    @Override
    public void run() {
        galeria.toggleFullscreen(button, layout, stage, dialog, fit, show);
    }
}
