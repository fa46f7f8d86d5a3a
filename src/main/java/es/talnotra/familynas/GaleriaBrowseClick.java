/*
 * Forwards a list item click to Galeria.onBrowseItemClick, along with the listed rows, search
 * field, folder path, list view and viewer indexes captured at construction.
 */
package es.talnotra.familynas;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

final class GaleriaBrowseClick implements AdapterView.OnItemClickListener {
    private final Galeria galeria;
    /**
     * Only the references are stored, so changes other code makes to these lists are visible when
     * a click arrives.
     */
    private final ArrayList<JSONObject> rows;
    private final ArrayList<Integer> viewers;
    private final EditText search;
    private final ListView list;
    private final String current;

    GaleriaBrowseClick(Galeria galeria, ArrayList<JSONObject> rows, EditText search, String current, ListView list, ArrayList<Integer> viewers) {
        this.galeria = galeria;
        this.rows = rows;
        this.search = search;
        this.current = current;
        this.list = list;
        this.viewers = viewers;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        galeria.onBrowseItemClick(rows, search, current, list, viewers, parent, clickedView, position, id);
    }
}
