/*
 * Builds authentication requests for the panel API, supplies the shared OkHttp clients and maps
 * the JSON reply to an AUTH_STATE. getHttpClient lazily creates a client that decrypts HTTP 200
 * bodies and sends a fixed browser User-Agent; getHttpClientClearText only sets the User-Agent.
 * getAuthenticateRequest joins the static PROTO, SERVER and API_URL into the request URL. PROTO
 * switches to "https" on API 21 and above whenever a client or a request is created.
 */
package com.rensavio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpService {
    /**
     * Starts as "http" and becomes "https" only on Lollipop or later, inside the client getters
     * and getAuthenticateRequest.
     */
    private static String PROTO = "http";
    private static String SERVER = "://vpnpanel.example/api/android";
    /**
     * Filled in order with the encoded username, the encoded password, the device id and the
     * integer version.
     */
    private static String API_URL = "?username=%s&password=%s&device_id=%s&version=%d";

    private static OkHttpClient mHttpClient;
    private static OkHttpClient mHttpClientClearText;

    /**
     * Maps "FirstUse" and "OK" to OK, "Wrong" and "Locked" to WRONG, and "Expired" to EXPIRED. A
     * missing "Status", an unknown value or any exception falls through to WRONG. For example,
     * {"Status":"Expired"} sets state to 4 and returns EXPIRED.
     */
    public static AUTH_STATE getUserState(JSONObject response) {
        try {
            if (!response.has("Status")) {
                return AUTH_STATE.WRONG;
            }
            String status = response.getString("Status");
            int state = -1;
            switch (status) {
                case "Wrong":
                    state = 2;
                    break;
                case "Locked":
                    state = 3;
                    break;
                case "Expired":
                    state = 4;
                    break;
                case "FirstUse":
                    state = 0;
                    break;
                case "OK":
                    state = 1;
                    break;
            }
            if (state == 0 || state == 1) {
                return AUTH_STATE.OK;
            } else if (state == 2 || state == 3) {
                return AUTH_STATE.WRONG;
            } else if (state == 4) {
                return AUTH_STATE.EXPIRED;
            }
        } catch (Exception e) {

        }
        return AUTH_STATE.WRONG;
    }

    /**
     * Opens the URL stored in StaticContext.Settings under settingKey with ACTION_VIEW. Any
     * failure, such as a missing key or no activity able to handle the URL, is swallowed.
     */
    public static void performAction(Context context, String settingKey) {
        try {
            String url = StaticContext.Settings.getString(settingKey);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception e) {

        }
    }

    static void setApiUrl(String SERVER) {
        HttpService.SERVER = SERVER;
    }


    public static OkHttpClient getHttpClientClearText() {
        if (mHttpClientClearText == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PROTO = "https";
            }
            // Created once and reused, and it adds no decryption.
            mHttpClientClearText = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36"))
                    .build();
        }
        return mHttpClientClearText;
    }

    public static OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PROTO = "https";
            }
            // Decryption runs as an application interceptor, so it sees the final response after
            // the network interceptor has added the User-Agent.
            mHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36"))
                    .build();
        }
        return mHttpClient;
    }

    public static Request getAuthenticateRequest(Context context, String username, String password) {

        // The device's ANDROID_ID is sent as device_id.
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PROTO = "https";
        }
        // Uri.encode escapes the credentials; for example, username "a b" becomes "a%20b".
        // Locale.ROOT keeps %d formatting of the version 105 free of locale-specific digits.
        String url = PROTO + SERVER + String.format(Locale.ROOT, API_URL, Uri.encode(username), Uri.encode(password), androidId, 105);

        return new Request.Builder().url(url).build();

    }

    public enum AUTH_STATE {
        OK, WRONG, EXPIRED, LOCKED
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        /**
         * The User-Agent string is fixed at construction and applied to every request this
         * interceptor sees.
         */
        UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any User-Agent already present rather than adding a second one.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class EncryptionInterceptor implements Interceptor {

        // Response body is Base64 of: 16-byte IV, ciphertext, 16-byte AES key
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response originalResponse = chain.proceed(chain.request());
            // Only HTTP 200 bodies are decrypted, and any other status passes through unchanged.
            if (originalResponse.code() == 200) {

                try {
                    byte[] base64DecodedData = Base64.decode(originalResponse.body().bytes(), Base64.DEFAULT);

                    // The three blocks are sliced from one decoded array. A decoded length below
                    // 32 makes getDataBlock throw, and the catch below handles that.
                    byte[] encryptedData = getDataBlock(base64DecodedData);
                    byte[] iv = getIvBlock(base64DecodedData);
                    byte[] key = getEncryptionBlock(base64DecodedData);

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec secret = new SecretKeySpec(key, "AES");
                    // The IV is read as the first getBlockSize() bytes, which is 16 for AES,
                    // matching the 16 bytes that getIvBlock copied.
                    cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv, 0, cipher.getBlockSize()));
                    byte[] decryptedResponseData = cipher.doFinal(encryptedData);
                    // new String uses the platform default charset, UTF-8 on Android. The original
                    // content type is kept.
                    ResponseBody decryptedBody = ResponseBody.create(originalResponse.body().contentType(), new String(decryptedResponseData));
                    return originalResponse.newBuilder().body(decryptedBody).build();
                } catch (Exception e) {
                    // On any decoding or decryption failure the error is logged and the original
                    // response is returned.
                    e.printStackTrace();
                }
            }
            return originalResponse;
        }

        private byte[] getEncryptionBlock(byte[] dataBlock) {
            // For a 48-byte decoded body, this gives bytes 32 to 47, after getIvBlock takes 0 to
            // 15 and getDataBlock takes 16 to 31.
            return Arrays.copyOfRange(dataBlock, dataBlock.length - 16, dataBlock.length);
        }

        private byte[] getIvBlock(byte[] dataBlock) {
            return Arrays.copyOfRange(dataBlock, 0, 16);
        }

        private byte[] getDataBlock(byte[] dataBlock) {
            return Arrays.copyOfRange(dataBlock, 16, dataBlock.length - 16);
        }
    }
}
