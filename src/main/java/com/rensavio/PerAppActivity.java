/*
 * Lists the installed apps in a RecyclerView backed by PerAppAdapter and lets the user tick them.
 * onCreate shows a blocking loading dialog and gathers and sorts the app list on a background
 * thread. It then binds the adapter and dismisses the dialog on the UI thread. The menu's
 * check-all and uncheck-all items act on that adapter once it exists.
 */
package com.rensavio;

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

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    /**
     * Stays null until the background load finishes, which is why the menu handlers test it before
     * use.
     */
    private PerAppAdapter mRecyclerViewAdapter;
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> {
            finish();
        });
        mRecyclerView = findViewById(R.id.recycler_apps);

        // improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mLoadingDialog = new ProgressDialog(this, R.style.VPNApplicationProgress);
        mLoadingDialog.setTitle("Retrieving");
        mLoadingDialog.setMessage("Retrieving installed applications");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot reach the empty list before the adapter is attached.
        mLoadingDialog.show();

        AsyncTask.execute(() -> {
            List<InstalledPackage> apps = PerAppTools.getInstalledApps(this, false);
            // The comparison ignores case, so "alpha" sorts before "Beta"; a plain compareTo would
            // put it after, because uppercase letters come first.
            Collections.sort(apps, (app1, app2) -> app1.appname.compareToIgnoreCase(app2.appname));
            // The RecyclerView and the dialog may only be touched on the UI thread, so binding is
            // posted back there.
            runOnUiThread(() -> {
                mRecyclerViewAdapter = new PerAppAdapter(this, apps);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);
                mLoadingDialog.dismiss();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog that is still showing if the user leaves before loading ends, so its
        // window is not left attached to a destroyed activity.
        if (mLoadingDialog.isShowing())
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
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_checkall:
                if (mRecyclerViewAdapter != null)
                    mRecyclerViewAdapter.checkAll();
                break;

            case R.id.nav_uncheckall:
                if (mRecyclerViewAdapter != null)
                    mRecyclerViewAdapter.uncheckAll();
                break;
        }

        // Both handled items also fall through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
