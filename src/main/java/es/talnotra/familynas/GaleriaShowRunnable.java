/*
 * Defers a call to Galeria.loadPhoto with the photo path, catalogue id, dialog, loading text and photo view
 * captured at construction, so the call can be posted to run later.
 */
package es.talnotra.familynas;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

final class GaleriaShowRunnable implements Runnable {
    private final Dialog dialog;
    private final Galeria galeria;
    private final ImageView photo;
    private final int id;
    private final String photoPath;
    private final TextView loading;

    GaleriaShowRunnable(Galeria galeria, String photoPath, int id, Dialog dialog, TextView loading, ImageView photo) {
        this.galeria = galeria;
        this.photoPath = photoPath;
        this.id = id;
        this.dialog = dialog;
        this.loading = loading;
        this.photo = photo;
    }

    @Override
    public void run() {
        // Runs on whichever thread executes this Runnable.
        galeria.loadPhoto(photoPath, id, dialog, loading, photo);
    }
}
