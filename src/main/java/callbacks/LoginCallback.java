/*
 * Handles the result of WatchGuard's login request. A reply holding Services, User and Settings
 * objects is stored in StaticContext's shared fields and the service stops itself. A network
 * failure, or a reply that can't be read that way, makes WatchGuard schedule another try.
 */
package callbacks;

import com.rensavio.Services.WatchGuard;
import com.rensavio.StaticContext;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

// WatchGuard's login: a usable panel reply is kept as SplashScreen keeps it, anything else is retried
public class LoginCallback implements Callback {
    private final WatchGuard mWatchGuard;

    public LoginCallback(WatchGuard watchGuard) {
        mWatchGuard = watchGuard;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        mWatchGuard.scheduleRetry();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            // getJSONObject throws on a missing key, so StaticContext is written only after all
            // three objects are found; a partial reply leaves the old values.
            JSONObject json = new JSONObject(response.body().string());
            JSONObject services = json.getJSONObject("Services");
            JSONObject user = json.getJSONObject("User");
            JSONObject settings = json.getJSONObject("Settings");
            StaticContext.Services = services;
            StaticContext.User = user;
            StaticContext.Settings = settings;
            mWatchGuard.stopSelf();
        } catch (Exception e) {
            mWatchGuard.scheduleRetry();
        }
    }
}
