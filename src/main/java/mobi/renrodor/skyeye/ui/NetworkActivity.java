/*
 * Lists the regions in a RecyclerView with a radio mark on the checked one. A tap stores the row's
 * index in the same preference MainActivity reads in onResume, updates each item's checked flag
 * and redraws every row. Going back therefore leaves MainActivity showing the new region.
 */
package mobi.renrodor.skyeye.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.ui.region.PrefsHelper;
import mobi.renrodor.skyeye.ui.region.RegionItem;

public class NetworkActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    private ServerAdapter adapter;

    List<RegionItem> servers;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);
        initViews();

    }

    public void initViews() {


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.server_location));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int color = ContextCompat.getColor(this, R.color.white);
        toolbar.setTitleTextColor(color);

        // The region list is loaded fresh here and its checked flags are set from the stored
        // position before the adapter first binds rows.
        servers = VPNApplication.getRegions(this);
        syncCheckedState();

        recyclerView = (RecyclerView) findViewById(R.id.network_recyclerview);

        setupRecycler();
    }

    private void setupRecycler() {

        adapter = new ServerAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * Marks only the item whose index equals the stored position (default 0); with three regions
     * and position 2, items 0 and 1 are unchecked and item 2 is checked. A stored value outside
     * the list leaves none checked.
     */
    private void syncCheckedState() {
        int position = PrefsHelper.readInt(this, "pref_key_checked_state_position", 0);
        for(int i = 0; i < servers.size();i++){
            RegionItem server = servers.get(i);
            if( i == position ){
                server.setChecked(true);
            }else{
                server.setChecked(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving this screen resumes MainActivity, which then reads the newly stored
                // position.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

        public ServerAdapter() {
        }

        public ServerViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only for its layout parameters.
            View view = LayoutInflater.from(NetworkActivity.this).inflate(R.layout.activity_network_listitem, parent, false);
            return new ServerViewHolder(view);
        }

        public void bindHolder(ServerViewHolder holder, final int position) {
            final RegionItem item = servers.get(position);
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(NetworkActivity.this, item.getResId()));
            holder.checkedView.setImageDrawable(ContextCompat.getDrawable(NetworkActivity.this, item.isChecked() ? R.drawable.ic_radio_button_on : R.drawable.ic_radio_button_off));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving the index first lets syncCheckedState read it straight back and move
                    // the check mark to this row.
                    PrefsHelper.writeInt(NetworkActivity.this, "pref_key_checked_state_position", position);
                    syncCheckedState();
                    // Redraws all rows, not only this one, so the previously checked row also
                    // switches its radio icon off.
                    notifyDataSetChanged();
                }
            });
            holder.nameText.setText(item.getName());
        }

        @Override
        public void onBindViewHolder(ServerViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            return servers.size();
        }

        /**
         * Holds the row's icon, name and radio views so bindHolder does not look them up on every
         * bind.
         */
        class ServerViewHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            TextView nameText;
            ImageView checkedView;

            public ServerViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.imageViewState);
                nameText = (TextView) itemView.findViewById(R.id.textViewStateName);
                checkedView  = (ImageView)itemView.findViewById(R.id.imageViewChecked);
            }
        }
    }
}
