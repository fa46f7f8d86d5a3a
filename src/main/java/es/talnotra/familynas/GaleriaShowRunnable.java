/*
 * Defers a call to Galeria.onShowDone with the name, position, dialog, title view and image view
 * captured at construction, so the call can be posted to run later.
 */
package es.talnotra.familynas;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

final class GaleriaShowRunnable implements Runnable {
    private final Dialog dialog;
    private final Galeria galeria;
    private final ImageView image;
    private final int position;
    private final String name;
    private final TextView title;

    GaleriaShowRunnable(Galeria galeria, String name, int position, Dialog dialog, TextView title, ImageView image) {
        this.galeria = galeria;
        this.name = name;
        this.position = position;
        this.dialog = dialog;
        this.title = title;
        this.image = image;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this Runnable.
        galeria.onShowDone(name, position, dialog, title, image);
    }
}
