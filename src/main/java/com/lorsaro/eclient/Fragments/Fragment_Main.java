/*
 * Hosts the portal inside a WebView and links it to the rest of the app in both directions.
 * Navigation is filtered in shouldOverrideUrlLoading: pages on the allowed hosts stay in the view,
 * while PDFs, videos, help pages and off-domain links go to the host activity through
 * OnFragmentMainListener. The page calls into native code through the WebAppInterface object
 * exposed as "Android", which starts the Ble service for scans, measurements and LED colours and
 * plays sounds. Native code calls back into the page through callJavaScript. The WebViewClient
 * reads the HTTP auth fields that the page sets through setHttpAuth.
 */
package com.lorsaro.eclient.Fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lorsaro.eclient.AppContext;
import com.lorsaro.eclient.R;
import com.lorsaro.eclient.Services.Ble;
import com.lorsaro.eclient.Services.BleLed;
import com.lorsaro.eclient.Util;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The host activity must implement OnFragmentMainListener (checked in onAttach), and the start URL
 * must be passed through newInstance so that onCreate can read it.
 */
public class Fragment_Main extends Fragment {

    /**
     * Bundle key under which newInstance stores the start URL and onCreate reads it back.
     */
    private static final String ARG_URL = "FRAGMENT_MAIN_ARG_URL";

    private String mURL;

    private OnFragmentMainListener mListener;

    private static final String TAG = "Fragment_Main";

    private WebView mainWebView;
    /**
     * Set only when the portal's index page finishes loading; Reload uses it to avoid reloading
     * that page.
     */
    private boolean isLoaded=false;

    /**
     * Player for sounds the page gives as a full URI; playSoundObject replaces it on each call.
     */
    private MediaPlayer objPlayer=new MediaPlayer();
    /**
     * Player for files given relative to the portal domain; playSoundFile replaces it on each
     * call.
     */
    private MediaPlayer filePlayer=new MediaPlayer();

    /**
     * Credentials pushed by the page through setHttpAuth. While user or domain is empty, every
     * HTTP auth challenge is cancelled.
     */
    private String HttpAuthDomain="";
    private String HttpAuthUser="";
    private String HttpAuthPassword="";




    public Fragment_Main() {

    }

    /**
     * Passes the URL through the fragment arguments rather than a field, so it is still there when
     * the system recreates the fragment with the empty constructor.
     */
    public static Fragment_Main newInstance(String url) {
        Fragment_Main fragment = new Fragment_Main();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mURL stays null.
        if (getArguments() != null) {
            mURL = getArguments().getString(ARG_URL);

        }

        //reset led
        try {
            // The LED is switched off only when the Ble service is not already running. Any
            // failure, such as a missing context, is logged and does not stop fragment creation.
            if (!Util.isServiceRunning(getContext(),Ble.class)) {
                Intent inBleLedOff = new Intent(getContext(), Ble.class);
                inBleLedOff.setAction(Ble.BLE_LED_OFF);
                inBleLedOff.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.OFF.name());
                getContext().startService(inBleLedOff);
            }
        }
        catch (Exception e){
            Log.e(TAG,"Led BLE:"+e.getMessage());
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mainWebView = view.findViewById(R.id.mainWebView);
        mainWebView.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        WebView.setWebContentsDebuggingEnabled(true);

        // Every public @JavascriptInterface method of WebAppInterface becomes callable from page
        // script as Android.<method>(...).
        mainWebView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(false);

        mainWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Lets the page and the players started by the page play audio without a user tap.
        mainWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        int sw = Util.getScreenWidth();
        int sh = Util.getScreenHeight();

        // Uses the shorter screen side, so the scale is the same in portrait and landscape.
        if(sw>sh){
            sw = sh;
        }

        //get device width and height
        Log.w(TAG,"Screen W:"+Util.getScreenWidth());
        Log.w(TAG,"Screen H:"+Util.getScreenHeight());

        // Imposta lo zoom iniziale in base alla larghezza dello schermo
        int baseScreenWidth = 680; // larghezza originale dello schermo
        // setInitialScale takes a percentage. For a 1080x1920 screen, sw stays 1080 and
        // 1080*100/680 = 158 (integer division drops .82), so the page opens at 158%.
        int scalePercentage = (sw * 100) / baseScreenWidth; // Calcola la percentuale di scala
        mainWebView.setInitialScale(scalePercentage);



        mainWebView.setScrollContainer(false);
        mainWebView.setVerticalScrollBarEnabled(false);
        mainWebView.setScrollbarFadingEnabled(false);



        //grant the media permissions requested by the portal's page, deny any other origin
       mainWebView.setWebChromeClient(new WebChromeClient(){
           @Override
           public void onPermissionRequest(final PermissionRequest request) {
               // The origin must match exactly: https scheme and an authority equal to
               // AppContext.DOMAIN. A different scheme, an explicit port or a subdomain is denied.
               // When it matches, every resource asked for is granted, not only media.
               if ("https".equals(request.getOrigin().getScheme()) && AppContext.DOMAIN.equals(request.getOrigin().getAuthority())) {
                   request.grant(request.getResources());
               } else {
                   request.deny();
               }
           }
       });



        mainWebView.setWebViewClient(new WebViewClient() {

            // Answers the challenge with the stored credentials only when the challenging host
            // string equals HttpAuthDomain exactly. In every other case the request is cancelled
            // rather than left pending.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                //auth only for the host set through setHttpAuth
                if(!HttpAuthUser.isEmpty() && !HttpAuthDomain.isEmpty()) {
                    if (host.equals(HttpAuthDomain)){
                        handler.proceed(HttpAuthUser, HttpAuthPassword);
                        return;
                    }
                }
                handler.cancel();
            }

            // Stops the load and shows WebView's error description as a short toast.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Don't leave the error page (which usually contains the classic "Oops: Could not find DNS entry" message) on the screen
                mainWebView.stopLoading();
                Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();

            }

            // Accepts a certificate error only when the server's leaf certificate validates
            // against the single CA bundled in res/raw. Any exception on the way leads to cancel
            // plus an alert dialog, so the page does not load.
            @Override
            public void onReceivedSslError(final WebView webView, SslErrorHandler handler, SslError error) {

                try {

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    // Load the trusted CA certificate from res/raw.

                    InputStream caInput = getResources().openRawResource(R.raw.ca_lorsaro_eu);
                    Certificate ca;
                    try {
                        ca = cf.generateCertificate(caInput);

                    } finally {
                        caInput.close();
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Proceed only if the server certificate is signed by the bundled CA
                    X509Certificate x509Certificate = null;
                    // The X509Certificate from SslCertificate is only read on API 29 (Q) and
                    // later. On older devices it stays null and the throw below sends every SSL
                    // error to the cancel branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && error.getCertificate() != null) {
                        x509Certificate = error.getCertificate().getX509Certificate();
                    }
                    if (x509Certificate == null) {
                        throw new CertificateException("Server certificate not available");
                    }
                    // The factory was built from a keystore holding only the bundled CA, so its
                    // first trust manager accepts only chains that lead to that CA.
                    // checkServerTrusted throws if the chain does not.
                    X509TrustManager x509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                    handler.proceed();



                } catch (Exception e) {

                    // The handler is cancelled before the dialog is built, so the WebView is not
                    // left waiting on the user.
                    handler.cancel();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.ssl_error_message);
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                }
            }

            // Returning true keeps the URL out of this WebView. The checks run in order, and the
            // first match wins.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Help pages are on the portal domain and would pass the domain check at the end,
                // so they are caught here first and handed to the listener.
                if(url.contains(AppContext.DOMAIN + "/help_confluence.asp?PageID=")){ //confluence help
                    mainWebView.stopLoading();
                    if (mListener != null) {
                        mListener.onFragmentMainLoadUrl(url);
                    }
                    return true;

                }

                Log.w("eClient","page started loading "+url);
                // The link is stopped and the listener opens the video. The posted script then
                // runs the page's 'logo' onclick handler after this callback has returned.
                if(url.endsWith(".mp4")) {  // apro il filmato in external player o con player android

                    mainWebView.stopLoading();
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.evaluateJavascript("MM_findObj('logo').onclick();", null);
                        }
                    });


                    if (mListener != null) {
                        mListener.onFragmentMainLoadUrl(url);
                    }
                    return true;
                }
                else if(url.startsWith("clevercogshome://")){ // chiama la app clevercog uk
                    // A link with the custom scheme is opened as an ACTION_VIEW intent. If no
                    // installed app can handle it, the store page for that app is opened instead.
                    Uri uri=Uri.parse(url);
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                    catch (final ActivityNotFoundException e) { // installa app
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=uk.org.blackwoodgroup.clevercogshome")));
                    }


                    mainWebView.stopLoading();
                    return true;

                }else if(url.endsWith(".pdf")){ //  apro il pdf in external o in app reader

                    // A PDF goes to onFragmentMainLoadPdf and not onFragmentMainLoadUrl. The
                    // page's 'logo' handler is then run the same way as for video.
                    mainWebView.stopLoading();
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.evaluateJavascript("MM_findObj('logo').onclick();", null);
                        }
                    });

                    if (mListener != null) {
                        mListener.onFragmentMainLoadPdf(url);
                    }

                    return true;
                }else if (!(url.startsWith("http://" + AppContext.DOMAIN + "/") || url.startsWith("https://" + AppContext.DOMAIN + "/")
                        || url.startsWith("https://dev.vendor.example/")||url.startsWith("file://"))) { //accetta url ancora del domain ristretto

                    mainWebView.stopLoading();
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.evaluateJavascript("MM_findObj('logo').onclick();", null);
                        }
                    });

                    if (mListener != null) {
                        mListener.onFragmentMainLoadUrl(url);
                    }

                    return true;
                }

                // Allowed URLs load normally inside the WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Exact comparison: a query string or http scheme on the index page leaves
                // isLoaded unchanged.
                if (url.equals("https://"+AppContext.DOMAIN+"/index.asp")) {
                    isLoaded = true;
                }
                Log.w("eClient  ", "onPageFinished, url = "+ url) ;
            }

        });

        // Load the start URL
        if(mURL.length()>0) {
            // Does not load when the URL is empty; the WebView then stays blank.
            mainWebView.loadUrl(mURL);
        }


        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host activity does not implement the callbacks. Every later mListener
        // call still checks for null, because onDetach clears it.
        if (context instanceof OnFragmentMainListener) {
            mListener = (OnFragmentMainListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentMainListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that page callbacks arriving after detach are dropped instead of reaching a
        // detached activity.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both players are released when the fragment is destroyed. The JavaScript methods replace
        // these objects, so the ones released here are whatever the fields hold at that time.
        objPlayer.release();
        filePlayer.release();
    }

    /**
     * Reloads the WebView unless the index page has already loaded at least once and is still
     * showing.
     */
    public void Reload(){

        if(!isLoaded || !mainWebView.getUrl().startsWith("https://"+AppContext.DOMAIN+"/index.asp")) {

            mainWebView.reload();

        }


    }

    /**
     * Builds a JavaScript call from the arguments and runs it on the UI thread, which WebView
     * requires. Any error from the page function is written to the browser console and not thrown.
     */
    public void callJavaScript(final String methodName, final Object... params) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder argsBuilder = new StringBuilder();
                // Strings are wrapped in single quotes, with backslashes escaped first and then
                // quotes. Other objects are inserted with their toString() text. Example: ("f",
                // "a'b", 3) gives ,'a\'b',3.
                for (Object p : params) {
                    argsBuilder.append(",");
                    if (p instanceof String)  argsBuilder.append("'");
                    argsBuilder.append(p instanceof String ? ((String) p).replace("\\", "\\\\").replace("'", "\\'") : p);
                    if (p instanceof String)  argsBuilder.append("'");
                }
                String args = argsBuilder.toString();
                // Removes the leading comma. With no params, args stays empty and the call becomes
                // f().
                if (args.length() > 0) args = args.substring(1);


                // Continuing the example:
                // javascript:try{f('a\'b',3)}catch(error){console.error(error.message);}
                String methodCall = "javascript:try{" + methodName + "(" + args + ")}catch(error){console.error(error.message);}";
                Log.i(TAG, "callJavaScript: call=" + methodCall);


                // A javascript: URL runs the script in the current page and does not navigate. It
                // does not go through shouldOverrideUrlLoading.
                mainWebView.loadUrl(methodCall);
            }
        });
    }


    /**
     * Callbacks the host activity receives from page script and from URL filtering. Those called
     * from WebAppInterface arrive on the WebView's JavaScript thread, not the UI thread.
     */
    public interface OnFragmentMainListener {

        void onFragmentMainRequest(String curRequest);
        void onFragmentMainGoToSetup();
        void onFragmentMainAccepted(String fromScheduleJson);
        void onFragmentMainQrResponse(String curRequest);
        void onFragmentMainStartActivity(String curRequest);
        void onFragmentMainLoadUrl(String url);
        void onFragmentMainLoadPdf(String url);
        void onFragmentMainScreenLock(boolean lock);
    }


    public class WebAppInterface {
        Context mContext;
        /**
         * Holds the pending LED auto-off task, so a new LED request can cancel the earlier timer.
         */
        private Handler handlerLed;

        WebAppInterface(Context c) {
            mContext = c;
        }


        /**
         * true starts BLE scanning in the Ble service and false stops it. Failures only print a
         * stack trace.
         */
        @JavascriptInterface
        public void BleScan(boolean start){

            //Control BLE scanning service with webpage request
            try{
                Intent inBleScan = new Intent(mContext, Ble.class);
                if(start){
                    inBleScan.setAction(Ble.BLE_SCAN_START);
                }else{
                    inBleScan.setAction(Ble.BLE_SCAN_STOP);

                }
                mContext.startService(inBleScan);
            }catch (Exception e){
                e.printStackTrace();
            }

        }


        /**
         * The user string is always attached as an extra. Each known request string maps to one
         * service action; an unmatched string still starts the service, with no action set.
         */
        @JavascriptInterface
        public void Qardio(String request,String user){

            Intent inBleQardio = new Intent(mContext, Ble.class);
            inBleQardio.putExtra(Ble.BLE_QARDIO_RESULT_USER_EXTRA,user);

            switch (request){

                case "qardio_measurment_init":
                    inBleQardio.setAction(Ble.BLE_QARDIO_INIT_ACTION);
                    break;
                case "qardio_measurment_start":
                    inBleQardio.setAction(Ble.BLE_QARDIO_START_ACTION);
                    break;
                case "qardio_measurment_stop":
                    inBleQardio.setAction(Ble.BLE_QARDIO_STOP_ACTION);
                    break;
            }

            // Unlike BleScan, this call has no try/catch, so an exception from startService
            // reaches the JavaScript bridge.
            mContext.startService(inBleQardio);


        }

        @JavascriptInterface
        public void Oximeter(String request,String user){

            // Only "oximeter_measurment_init" sets an action; any other request starts the service
            // with just the user extra.
            Intent inBleOximeter = new Intent(mContext, Ble.class);
            inBleOximeter.putExtra(Ble.BLE_OXIMETER_RESULT_USER_EXTRA,user);

            switch (request){

                case "oximeter_measurment_init":
                    inBleOximeter.setAction(Ble.BLE_OXIMETER_INIT_ACTION);
                    break;
            }

            mContext.startService(inBleOximeter);


        }

        @JavascriptInterface
        public void Thermometer(String request,String user){

            // Same pattern for the thermometer: only "thermometer_measurment_init" sets an action.
            Intent inBleTemperature = new Intent(mContext, Ble.class);
            inBleTemperature.putExtra(Ble.BLE_TEMP_RESULT_USER_EXTRA,user);

            switch (request){

                case "thermometer_measurment_init":
                    inBleTemperature.setAction(Ble.BLE_TEMP_INIT_ACTION);
                    break;
            }

            mContext.startService(inBleTemperature);


        }

        /**
         * Passes the lock flag straight to the host activity.
         */
        @JavascriptInterface
        public void ScreenLock(boolean lock) {

            if (mListener != null) {
                mListener.onFragmentMainScreenLock(lock);
            }
        }

        /**
         * Schedules an LED-off intent timeout seconds from now, for example 60 gives 60000 ms. The
         * task runs on the main looper.
         */
        private void setLedAutoOff(int timeout){

            // Removes the pending off task, so the latest request controls when the LED goes dark
            // and an earlier timer cannot cut a new colour short.
            if(handlerLed!=null){
                handlerLed.removeCallbacksAndMessages(null);
            }

            handlerLed = new Handler(mContext.getMainLooper());
            handlerLed.postDelayed(new Runnable() {
                @Override
                public void run() {


                    //switch the led off
                    Intent inBleLedOff = new Intent(mContext, Ble.class);
                    inBleLedOff.setAction(Ble.BLE_LED_OFF);
                    inBleLedOff.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.OFF.name());
                    mContext.startService(inBleLedOff);

                    // Cleared once the task has run, so the next call has nothing to cancel.
                    handlerLed=null;

                }
            }, timeout *1000);

        }

        /**
         * The host activity is notified first. The request name then picks an LED colour and an
         * auto-off delay: 60 s for call, reminder, visitor/intercom and share, and 10 s for video.
         */
        @JavascriptInterface
        public void Request(String curRequest) {

            if (mListener != null) {
                mListener.onFragmentMainRequest(curRequest);
            }

            Intent inBleLedOn = new Intent(mContext, Ble.class);

            switch (curRequest){

                case "SIP_INCOMMINGCALL":
                    inBleLedOn.setAction(Ble.BLE_LED_ON);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.RED.name());
                    setLedAutoOff(60);
                    break;
                case "webreminder":
                case "ASK_SHOW":
                    inBleLedOn.setAction(Ble.BLE_LED_ON);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.GREEN.name());
                    setLedAutoOff(60);
                    break;

                case "visitor":
                case "intercom":
                    inBleLedOn.setAction(Ble.BLE_LED_ON);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.ORANGE.name());
                    setLedAutoOff(60);
                    break;

                case "share":
                    inBleLedOn.setAction(Ble.BLE_LED_ON);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.YELLOW.name());
                    setLedAutoOff(60);
                    break;

                case "video":
                    inBleLedOn.setAction(Ble.BLE_LED_ON);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.BLUE.name());
                    setLedAutoOff(10);
                    break;

                // Any other request switches the LED off at once and sets no timer. A timer left
                // by an earlier request is not cancelled here.
                default:
                    inBleLedOn.setAction(Ble.BLE_LED_OFF);
                    inBleLedOn.putExtra(Ble.EXTRA_LED_COLOR, BleLed.LEDCOLOR.OFF.name());
                    break;
            }

            mContext.startService(inBleLedOn);

        }




        @JavascriptInterface
        public void Accepted(String fromScheduleJson) {

            if (mListener != null) {
                mListener.onFragmentMainAccepted(fromScheduleJson);
            }
        }


        @JavascriptInterface
        public void Setup() {

            if (mListener != null) {
                mListener.onFragmentMainGoToSetup();
            }
        }

        @JavascriptInterface
        public void qrResponse(String curRequest) {

            if (mListener != null) {
                mListener.onFragmentMainQrResponse(curRequest);
            }
        }

        @JavascriptInterface
        public void startActivity(String className) {

            if (mListener != null) {
                mListener.onFragmentMainStartActivity(className);
            }
        }

        /**
         * Stores the credentials that onReceivedHttpAuthRequest uses for later challenges. They
         * stay in effect until the page sets them again.
         */
        @JavascriptInterface
        public void setHttpAuth(String domain,String user,String psw) {
            try {
                HttpAuthDomain = domain;
                HttpAuthUser = user;
                HttpAuthPassword = psw;
            }catch (Exception e){e.printStackTrace();}
        }

        /**
         * The argument is not used. The player is stopped if playing and then released, so the
         * next playSoundObject call must create a new one.
         */
        @JavascriptInterface
        public void stopSoundObject(String test) {
            try {
                if (objPlayer.isPlaying()) {
                    objPlayer.stop();
                }
                objPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Plays a sound from any URI the page supplies. Playback starts in the prepared callback
         * once async preparation finishes.
         */
        @JavascriptInterface
        public void playSoundObject(String uri) {
            try{
                Log.w("eClient","Play Object ... "+uri);
                // The previous player is released before it is replaced, so only one object sound
                // plays at a time.
                objPlayer.release();
                objPlayer=new MediaPlayer();
                objPlayer.setDataSource(uri);
                objPlayer.prepareAsync();
                objPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                // The player releases itself when playback ends.
                objPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener (){
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void playSoundFile(String file) {
            String uri="";
            try{
                Log.w("eClient","Play file ... "+file);
                if(file.equals("false")){
                    //Stop player
                    filePlayer.release();
                }else{
                    //Url append to DOMAIN
                    uri = "https://" + AppContext.DOMAIN + "/"+file;

                    // As in playSoundObject, the old player is released before the new one is
                    // created, and the new one releases itself on completion.
                    filePlayer.release();
                    filePlayer=new MediaPlayer();
                    filePlayer.setDataSource(uri);
                    filePlayer.prepareAsync();
                    filePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    filePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener (){
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });

                }



            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
