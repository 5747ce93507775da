/*
 * Lists installed apps for per-app selection in a RecyclerView, with menu actions to check or
 * uncheck them all. While a dialog that cannot be cancelled is shown, the list is loaded and
 * sorted on a background thread; then the adapter is attached and the dialog dismissed on the UI
 * thread.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.PerAppAdapter;
import com.rensavio.InstalledPackage;
import com.rensavio.PerAppTools;
import com.rensavio.R;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {
    /**
     * Stays null until loading finishes, so menu actions chosen earlier do nothing.
     */
    private PerAppAdapter mRecyclerViewAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressDialog mLoadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        mRecyclerView = findViewById(R.id.recycler_apps);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mLoadingDialog = new ProgressDialog(this,R.style.VPNApplicationProgress);
        mLoadingDialog.setTitle("Retrieving");
        mLoadingDialog.setMessage("Retrieving installed applications");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.show();
        // Runs on AsyncTask's shared serial executor, off the main thread; sorting ignores case,
        // so "alpha" comes before "Beta".
        AsyncTask.execute(() -> {
            final List<InstalledPackage> apps = PerAppTools.getInstalledApps(this,false);
            Collections.sort(apps, (a,b)-> (a.appname.compareToIgnoreCase(b.appname)));
            runOnUiThread(() -> {
                mRecyclerViewAdapter = new PerAppAdapter(this,apps);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);
                mLoadingDialog.dismiss();
            });
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing if the activity closes before loading ends.
        if(mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_checkall) {
            if(mRecyclerViewAdapter != null)
                mRecyclerViewAdapter.checkAll();
        } else if (itemId == R.id.nav_uncheckall) {
            if(mRecyclerViewAdapter != null)
                mRecyclerViewAdapter.uncheckAll();
        }
        // Each item is also passed to the superclass, including the two handled here.
        return super.onOptionsItemSelected(item);
    }
}
