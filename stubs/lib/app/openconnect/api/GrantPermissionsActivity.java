package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

/**
 * Stand-in for OpenConnect's GrantPermissionsActivity: asks for the VPN consent, then starts
 * OpenVpnService for the profile named by the "<package>.UUID" extra.
 */
public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(OpenVpnService.EXTRA_UUID, mUUID);
            startService(intent);
        }
        finish();
    }
}
