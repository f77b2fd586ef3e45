/*
 * Shows a dashboard screen: a list laid out as a grid whose column count comes from a resource,
 * with one entry per activity class name. An adapter pairs each class name with the title at the
 * same index and shows that title. Tapping an entry starts the activity named by the app package,
 * a dot and the class name. Subclasses can override getActivityClassNames to supply other names.
 */
package com.galberia.onerefoisimenes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the dashboard: shows one entry per activity from getActivityClassNames() in a column
 * grid, each entry opening its activity.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        final RecyclerView list = (RecyclerView)findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.dashboard_columns)));
        // Names and titles are matched by index, and the item count comes from names alone, so
        // titles needs at least as many entries or binding throws ArrayIndexOutOfBoundsException.
        list.setAdapter(new EntryAdapter(getActivityClassNames(),
                getResources().getStringArray(R.array.dashboard_titles)));
    }

    /**
     * Class names of the activities the entries open, relative to the app package; the titles
     * in R.array.dashboard_titles are in the same order.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.dashboard_activities);
    }

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] names;
        private final String[] titles;

        EntryAdapter(String[] names, String[] titles) {
            this.names = names;
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; rows
            // need nothing beyond itemView.
            return new RecyclerView.ViewHolder(view) { };
        }

        /**
         * The cast requires dashboard_item's root view to be a TextView. The click listener is set
         * again on each bind, so a recycled row opens the entry it now shows.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((TextView)holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For the name "Foo" this builds "com.galberia.onerefoisimenes.Foo" inside the
                    // app's own package.
                    startActivity(new Intent().setClassName(AndromoRecyclerActivity.this,
                            getPackageName() + "." + names[position]));
                }
            });
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
