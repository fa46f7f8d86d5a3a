/*
 * Forwards a list item click to Galeria.onBrowseItemClick, along with the item list, input field,
 * name, list view and selection list captured at construction.
 */
package es.talnotra.familynas;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

final class GaleriaBrowseClick implements AdapterView.OnItemClickListener {
    private final Galeria galeria;
    /**
     * Only the references are stored, so changes other code makes to these lists are visible when
     * a click arrives.
     */
    private final ArrayList items, selected;
    private final EditText input;
    private final ListView listView;
    private final String name;

    GaleriaBrowseClick(Galeria galeria, ArrayList items, EditText input, String name, ListView listView, ArrayList selected) {
        this.galeria = galeria;
        this.items = items;
        this.input = input;
        this.name = name;
        this.listView = listView;
        this.selected = selected;
    }

    @Override
    public void onItemClick(AdapterView parent, View clickedView, int position, long id) {
        galeria.onBrowseItemClick(items, input, name, listView, selected, parent, clickedView, position, id);
    }
}
