/*
 * Gives an AppCompatActivity ListActivity's list handling. After each setContentView, the view
 * with id android.R.id.list becomes the list, and its item clicks are forwarded to
 * onListItemClick. setListAdapter only works after the content is set, because the list is looked
 * up then.
 */
package com.sysafen.videochat;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListActivity's list handling on an AppCompatActivity: the layout's android:id/list is the list.
 */
public class AppCompatListActivity extends AppCompatActivity {

    private ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after every setContentView, so the lookup follows layout changes.
        // The layout must hold a ListView with this id.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(listView, view, position, id);
            }
        });
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Empty hook for subclasses; by default clicks are ignored.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
