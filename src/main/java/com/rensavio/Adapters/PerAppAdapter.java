/*
 * RecyclerView adapter with one checkbox row per installed app. The set of checked package names
 * is loaded from SharedPreferenceHelper once, at construction. It is then changed in memory by
 * toggles, checkAll or uncheckAll, and written back after every change. OpenVPN, ProxyVPNService
 * and Strongswan read the same stored set when they build a connection.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.InstalledPackage;
import com.rensavio.R;
import com.rensavio.SharedPreferenceHelper;

import java.util.List;
import java.util.Set;

// One row an app; the checked apps are kept as the ones that go through the VPN
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.ViewHolder> {
    private final Context mContext;
    private final List<InstalledPackage> mApps;
    /**
     * Shared by all rows and saved whole on each change; it is changed in place, so it must be a
     * modifiable set.
     */
    private final Set<String> mAllowedApps;

    public PerAppAdapter(Context context, List<InstalledPackage> apps) {
        mContext = context;
        mApps = apps;
        mAllowedApps = SharedPreferenceHelper.getAllowedApps(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_per_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InstalledPackage app = mApps.get(position);
        holder.mName.setText(app.appname);
        holder.mIcon.setImageDrawable(app.icon);
        // Clearing the listener first stops setChecked on a recycled holder from firing the
        // previous row's listener and changing another app's entry.
        holder.mCheck.setOnCheckedChangeListener(null);
        holder.mCheck.setChecked(mAllowedApps.contains(app.pname));
        holder.mCheck.setOnCheckedChangeListener((button, checked) -> {
            if (checked)
                mAllowedApps.add(app.pname);
            else
                mAllowedApps.remove(app.pname);
            SharedPreferenceHelper.setAllowedApps(mContext, mAllowedApps);
        });
        // A tap anywhere on the row toggles the box, which runs the listener above and saves.
        holder.itemView.setOnClickListener(view -> holder.mCheck.toggle());
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    public void checkAll() {
        for (InstalledPackage app : mApps)
            mAllowedApps.add(app.pname);
        SharedPreferenceHelper.setAllowedApps(mContext, mAllowedApps);
        // Rebinding redraws every box from the new set; onBindViewHolder detaches the listener
        // before setting each box, so this causes no extra saves.
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        mAllowedApps.clear();
        SharedPreferenceHelper.setAllowedApps(mContext, mAllowedApps);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;
        final CheckBox mCheck;

        ViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.imgAppIcon);
            mName = view.findViewById(R.id.txtAppName);
            mCheck = view.findViewById(R.id.chkApp);
        }
    }
}
