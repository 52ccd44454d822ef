/*
 * Groups the static helpers the app shares: network checks, background HTTP GETs to the server's
 * alarm endpoints, exact alarm scheduling, wake lock control, BLE settings and fragment switching.
 * The send methods build URLs from AppContext's domain and credentials and return without sending
 * when isValidCredentials fails. Otherwise they pass the URL to WebGetRequest, which runs each
 * request on its own thread and, for https, gets a TLS client from sslClient. LockCPU and
 * LockScreen share the single mWakeLock and call LockRelease before acquiring a new lock.
 * setBleDevice and getBleDevice share one JSON string under the "BLE" preference key.
 */
package com.lorsaro.eclient;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorsaro.eclient.Fragments.Fragment_Main;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Utilities
* */

public class Util {

    private static String TAG = Util.class.getSimpleName();
    /**
     * LockCPU and LockScreen replace this lock, and each releases the held one through LockRelease
     * first, so at most one lock taken here is held at a time.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Uses the system Resources rather than a Context, so it can be called without one; the value
     * is in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Resolves the host through DNS on the calling thread, so the call blocks until the lookup
     * ends. An unresolvable host is logged and gives false.
     */
    public static boolean isInternetAvailable(String url) {
        try {

            // A null or empty argument falls back to a fixed host name.
            if (url == null || url.length() == 0) {
                url = "dev.service.example";
            }

            InetAddress ipAddr = InetAddress.getByName(url);

            return !ipAddr.equals("");

        } catch (UnknownHostException e) {
            Log.e(TAG, "isInternetAvailable:"+e.getMessage());
            return false;
        }
    }

    public static boolean isNetworkAvailable(final Context context) {

        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network, as when no network is up, gives false instead of throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    /**
     * Needs the domain, user name and UID to be non-null and non-empty; the password is not
     * checked. Every send method below calls this first and sends nothing when it fails.
     */
    public static boolean isValidCredentials() {

        if ((AppContext.DOMAIN != null && AppContext.USER_NAME != null && AppContext.USER_UID != null) &&
                (!AppContext.DOMAIN.equals("") && !AppContext.USER_NAME.equals("") && !AppContext.USER_UID.equals(""))) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new client on the given client's connection manager and parameters, with https on
     * port 443 served by a TLS socket factory. Any failure returns null.
     */
    private static DefaultHttpClient sslClient(HttpClient client) {
        try {

            // Platform default trust managers validate the server certificate
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // makes init use the default source.
            ctx.init(null, null, null);

            SSLSocketFactory ssf = new UtilSslSocketFactory(ctx);
            // The browser-compatible verifier lets a wildcard certificate name such as *.a.com
            // match a host several levels deeper, for example x.y.a.com.
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // The registry belongs to the original client's connection manager, and the new client
            // shares that manager. Shutting down the new client in WebGetRequest therefore also
            // closes the old client's connections.
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, client.getParams());

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * These overloads pass empty credentials, which skip authentication, and a null listener where
     * none is given, which leaves the response body unread.
     */
    public static void WebGetRequest(final String Url, final OnWebGetRequestListener onWebGetRequestListener) {
        WebGetRequest(Url,"","",onWebGetRequestListener);
    }

    public static void WebGetRequest(final String Url) {
        WebGetRequest(Url,"","",null);
    }

    public static void WebGetRequest(final String Url, final String UserName, final String UserPassword) {
        WebGetRequest(Url,UserName,UserPassword,null);
    }

    /**
     * Runs on the request's background thread, not the UI thread, and only when a response
     * arrives; network errors never reach it.
     */
    public interface OnWebGetRequestListener {
        void onResponse(int StatusCode, String content);
    }

    /**
     * Starts a new thread for each call and returns at once, so results come back only through the
     * listener.
     */
    public static void WebGetRequest(final String Url, final String UserName, final String UserPassword, final OnWebGetRequestListener onWebGetRequestListener) {

        Thread Thread_WebGetRequest = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    HttpResponse response;

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    if (Url.substring(0, 8).equals("https://")) {
                        httpclient = Util.sslClient(httpclient);
                    }

                    // An empty user name skips authentication. AuthScope.ANY offers the
                    // credentials to any host, port or realm that sends a challenge.
                    if (UserName.length() > 0) {
                        CredentialsProvider credentials = new BasicCredentialsProvider();
                        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(UserName, UserPassword));
                        httpclient.setCredentialsProvider(credentials);
                    }

                    try {

                        // URI.create throws IllegalArgumentException for a malformed URL. The
                        // inner catches don't handle it, so the finally shuts the client down and
                        // the outer catch logs the exception.
                        response = httpclient.execute(new HttpGet(URI.create(Url)));

                        if (onWebGetRequestListener != null) {
                            final int StatusCode = response.getStatusLine().getStatusCode();
                            // The body is read only when a listener exists, and
                            // EntityUtils.toString reads the whole entity into memory.
                            final String content = EntityUtils.toString(response.getEntity());
                            onWebGetRequestListener.onResponse(StatusCode, content);
                        }

                    } catch (ClientProtocolException e) {
                        Log.e(TAG, "ClientProtocolException  exception "+e);
                    } catch (IOException e) {
                        Log.e(TAG, "IOException  exception "+e);
                    } finally {
                        // Frees the connection, read or not
                        httpclient.getConnectionManager().shutdown();
                    }
                } catch (Throwable tx) {
                    Log.e(TAG, "Throwable  exception "+tx);
                }
            }
        });

        Thread_WebGetRequest.start();
    }

    /**
     * Sends a note for a service type alarm as a GET request. Unlike the other values, the service
     * type ID goes into the URL unencoded.
     */
    public static void sendRequestNote(String iqServiceID, String text) {

        if (isValidCredentials()) {

            // The user's values are URL encoded, so a space or '&' in them stays in its value.
            String Url = "https://" + AppContext.DOMAIN + "/SignalRClient.asmx/ServiceTypeAlarmNoteSet?" +
                    "ServiceTypeID=" + iqServiceID + "&" +
                    "UserName=" + Uri.encode(AppContext.USER_NAME) + "&" +
                    "Note=" + Uri.encode(text) + "&" +
                    "AuthorizationKey=" + Uri.encode(AppContext.USER_UID);

            // The empty listener still makes WebGetRequest read the body, which is then thrown
            // away.
            Util.WebGetRequest(Url, new Util.OnWebGetRequestListener() {

                @Override
                public void onResponse(int statusCode, String content) {
                }
            });
        }
    }

    /**
     * Uses the same endpoint as the listener overload below, without a note; the response is read
     * and ignored.
     */
    public static void sendRequest(String iqServiceID) {

        if (isValidCredentials()) {

            String Url = "https://" + AppContext.DOMAIN + "/SignalRClient.asmx/ServiceTypeAlarmSet?" +
                    "ServiceTypeID=" + iqServiceID + "&" +
                    "UserName=" + Uri.encode(AppContext.USER_NAME) + "&" +
                    "AuthorizationKey=" + Uri.encode(AppContext.USER_UID);

            Util.WebGetRequest(Url, new Util.OnWebGetRequestListener() {

                @Override
                public void onResponse(int statusCode, String content) {
                }
            });
        }
    }

    /**
     * Gives the caller the status and body on the background thread. When the credentials are
     * incomplete, nothing is sent and the listener is never called.
     */
    public static void sendRequest(String iqServiceID, final OnWebGetRequestListener onWebGetRequestListener) {

        if (isValidCredentials()) {

            String Url = "https://" + AppContext.DOMAIN + "/SignalRClient.asmx/ServiceTypeAlarmSet?" +
                    "ServiceTypeID=" + iqServiceID + "&" +
                    "UserName=" + Uri.encode(AppContext.USER_NAME) + "&" +
                    "AuthorizationKey=" + Uri.encode(AppContext.USER_UID);

            Util.WebGetRequest(Url, onWebGetRequestListener);
        }
    }

    /**
     * Schedules a single broadcast of the given action G_PING_INTERVAL_SECONDS from now; with the
     * default 600 seconds, that is 600000 ms ahead. It fires once, so a repeating ping needs
     * another call after each firing.
     */
    public static void scheduleAlarm(Context context, String ACTION) {

        Log.d(TAG, "Schedule Alarm .... OK");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(ACTION);
        // Request code 0 with no flags returns the same PendingIntent for the same action.
        // Scheduling again therefore replaces the pending alarm for that action instead of adding
        // a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        long futureInMillis = System.currentTimeMillis() + AppContext.G_PING_INTERVAL_SECONDS * 1000;

        // Picks the most exact API each platform level offers. From M on, the alarm fires even in
        // Doze; Lollipop uses an alarm clock entry; KitKat uses setExact, because set may be
        // deferred and batched there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(futureInMillis, pendingIntent), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Routes socket creation through the stored SSLContext instead of the base class's own
     * context.
     */
    private static class UtilSslSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public UtilSslSocketFactory(SSLContext context)
                throws KeyManagementException, NoSuchAlgorithmException,
                KeyStoreException, UnrecoverableKeyException {
            // The KeyStore passed to the base class does not affect the sockets, which come from
            // sslContext, assigned on the next line.
            super((KeyStore) null);
            sslContext = context;
        }

        public UtilSslSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an already connected socket in TLS, as when tunnelling through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the connection manager then connects.
            return sslContext.getSocketFactory().createSocket();
        }

    }

    /**
     * Opens the location settings screen only on Android P and later, and only when the GPS
     * provider is off; on earlier versions it does nothing. Any exception is logged.
     */
    public static void GpsOn( Context ctx) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }

        } catch (Exception E) {
            Log.e(TAG, "GpsOn:"+E.getMessage());
        }
    }

    /**
     * SCREENON picks a dim screen lock, which keeps the display on, or a partial lock, which keeps
     * only the CPU running.
     */
    public static void LockCPU(Context ctx) {

        try {

            LockRelease( ctx);
            final PowerManager m_pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

            if (AppContext.SCREENON)
                mWakeLock = m_pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "e-Client:Screen");
            else
                mWakeLock = m_pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "e-Client:Screen");
            // A newly created lock is not held yet, so this acquires it; acquire() without a
            // timeout holds the lock until LockRelease.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

        } catch (Exception E) {
            Log.e(TAG, "LockCPU:"+E.getMessage());
        }
    }


    /**
     * Keeps the screen fully bright and turns it on when the lock is acquired. It replaces
     * whatever lock LockCPU or an earlier call took.
     */
    public static void LockScreen(Context ctx) {

        try {

            LockRelease( ctx);
            final PowerManager m_pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            mWakeLock = m_pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "e-Client:Screen");
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }

        } catch (Exception E) {
            Log.e(TAG, "LockScreen:"+E.getMessage());
        }
    }

    // Reads the Google Services Framework id of the device as a hex string
    public static String getGSFID(Context ctx) {

        final Uri GSF_ID_URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String MY_ANDROID_ID = "android_id";
        String[] params = {MY_ANDROID_ID};

        Cursor c = ctx.getContentResolver().query(GSF_ID_URI, null, null, params, null);

        if (c == null || !c.moveToFirst() || c.getColumnCount() < 2) {
            if (c != null) c.close();
            return null;
        }

        // The id is parsed as decimal and returned as hex, so "255" becomes "ff". A non-numeric
        // value throws NumberFormatException to the caller, once the cursor is closed.
        final String GSF_ID;
        try {
            GSF_ID = Long.toHexString(Long.parseLong(c.getString(1)));
        } finally {
            c.close();
        }
        return GSF_ID;
    }

    /**
     * The Context is not used. With no lock, or one already released, the call does nothing.
     */
    public static void LockRelease(Context ctx) {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * Shows the main container and hides the CMS one, then replaces the main fragment with one
     * built for the URL. The transaction goes on the back stack, so Back restores the previous
     * fragment.
     */
    public static void FragmentMainLoad(FragmentActivity act, String Url) {

        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;

        final FrameLayout fl_MainFragment = act.findViewById(R.id.mainFragment);
        final FrameLayout fl_CmsFragment = act.findViewById(R.id.cmsFragment);

        fl_MainFragment.setVisibility(View.VISIBLE);
        fl_CmsFragment.setVisibility(View.GONE);

        Fragment_Main fragmentMain = Fragment_Main.newInstance( Url);
        fragmentManager = act.getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainFragment, fragmentMain);
        // Fragment.toString() includes the instance's identity hash, so each back stack entry gets
        // its own name.
        fragmentTransaction.addToBackStack(fragmentMain.toString());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit() runs later on the main thread, and it throws if the activity has already saved
        // its state.
        fragmentTransaction.commit();
    }

    /**
     * Merges one key into the JSON object stored under "BLE" and overwrites an existing key. For
     * example, {"a":"1"} with ("b","2") becomes {"a":"1","b":"2"}.
     */
    public static void setBleDevice(Context ctx, String Key, String Value) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String Preferences_Value = prefs.getString("BLE", "");
        JSONObject obj = null;

        try {

            if (Preferences_Value.length() > 0) {
                // If the stored text is not valid JSON, this throws, obj stays null and nothing is
                // written, so the stored value is left as it was.
                obj = new JSONObject(Preferences_Value);
            } else {
                obj = new JSONObject();
            }

            obj.put(Key, Value);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        if (obj != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString("BLE", obj.toString());
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so getBleDevice sees the new value right away.
            edit.apply();
        }
    }

    /**
     * Returns the stored value for Key as a string, or null when nothing is stored, the key is
     * absent, the value is empty or the stored text is not JSON.
     */
    public static String getBleDevice(Context ctx,String Key) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String Preferences_Value = prefs.getString("BLE", "");

        String Value = null;

        try {
            if (Preferences_Value.length() > 0) {
                JSONObject obj = new JSONObject(Preferences_Value);
                Value = obj.getString(Key);
                if (Value != null && Value.length() > 0)
                    return Value;
            }
        } catch (JSONException je) {
            Log.i(TAG, "BLE " + Key + "... Not defined.");
        }

        return null;
    }

    /**
     * Compares fully qualified class names with the services ActivityManager reports. On Android O
     * and later, that list holds only the caller's own services.
     */
    public static boolean isServiceRunning(Context ctx,Class<?> serviceClass) {

        final ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

}
