/*
 * Defers a call to Galeria.onPlayerFinished with the expand button, layout, frame, dialog and two
 * follow-up Runnables captured at construction.
 */
package es.talnotra.familynas;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

final class GaleriaPlayerRunnable implements Runnable {
    private final Dialog dialog;
    private final Galeria.ExpandButton button;
    private final Galeria galeria;
    private final FrameLayout frame;
    private final LinearLayout layout;
    /**
     * Neither callback is run here; both are handed to onPlayerFinished unchanged.
     */
    private final Runnable onComplete, onDismiss;

    GaleriaPlayerRunnable(Galeria galeria, Galeria.ExpandButton button, LinearLayout layout,
            FrameLayout frame, Dialog dialog, Runnable onDismiss, Runnable onComplete) {
        this.galeria = galeria;
        this.button = button;
        this.layout = layout;
        this.frame = frame;
        this.dialog = dialog;
        this.onDismiss = onDismiss;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        galeria.onPlayerFinished(button, layout, frame, dialog, onDismiss, onComplete);
    }
}
