/*
 * Tests the WebViewClient and WebChromeClient that the app sets on its WebView by calling their
 * callbacks directly. They check which links stay in the view and which go to outside viewers, and
 * how media permission requests, SSL errors and HTTP auth requests are answered. They also check
 * the page's sound and LED calls through the MediaPlayer objects and service intents Robolectric
 * records. Each test starts with startApp(). Each getNextStartedActivity or getNextStartedService
 * call removes one recorded intent, so checks must follow launch order. Timed behaviour is checked
 * by moving the main looper's clock forward.
 */
package com.lorsaro.eclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsaro.eclient.Services.Ble;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FragmentMainTest extends AppHarness {

    @Test
    public void linksOutsideThePortalLeaveTheWebView() {
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false keeps the page in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.test/page.asp"));
        // Confirms that keeping a portal page also starts no outside viewer.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The last entry starts with the portal's host name but has a different host, so it must
        // still leave the view; matching the start of the host alone would keep it.
        String[] outside = {"https://portal.test/help_confluence.asp?PageID=7", "https://portal.test/film.mp4", "https://other.test/",
                "https://portal.test.other.test/"};
        for (String url : outside) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            // Each round removes exactly one recorded launch, so every URL is checked against its
            // own intent.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A PDF link also leaves the view, but its intent carries the application/pdf type so a
        // PDF viewer can take it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.test/doc.pdf"));
        assertEquals("application/pdf", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void theCleverCogsLinkOpensItsAppOrElseItsStorePage() {
        startApp();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The custom-scheme link is first launched as it stands, with its URL as the intent data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "clevercogshome://open"));
        assertEquals("clevercogshome://open", shadowOf(app).getNextStartedActivity().getDataString());

        // Without the app, its store page opens
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=uk.org.blackwoodgroup.clevercogshome"));
        // Only the store URL gets a resolving activity, so the custom-scheme intent has none.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new android.content.pm.ResolveInfo());
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves. The custom-scheme launch therefore fails, and the client falls
        // back to the store page.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "clevercogshome://open"));
        assertEquals(store.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Sends the client a video-capture request from the given origin and returns "grant" or
     * "deny". It returns "" if the client gave no answer before onPermissionRequest returned. The
     * one-element array lets the anonymous request write the answer back, since it may only
     * capture effectively final locals.
     */
    private static String mediaAnswer(WebChromeClient chrome, final String origin) {
        final String[] answer = {""};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "grant"; }
            @Override public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }

    @Test
    public void foreignContentGetsNeitherTheMediaNorAnInsecureScript() {
        startApp();
        // Compatibility mode lets some mixed content load, unlike always-allow mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertEquals("grant", mediaAnswer(chrome, "https://portal.test/"));
        // A request from any origin but the portal's is denied.
        assertEquals("deny", mediaAnswer(chrome, "https://other.test/"));
    }

    /**
     * Records which of proceed or cancel the client called. The empty start value shows when
     * neither was called.
     */
    private static class RecordingSslHandler extends SslErrorHandler {
        String answer = "";
        @Override public void proceed() { answer = "proceed"; }
        @Override public void cancel() { answer = "cancel"; }
    }

    /**
     * Parses the stream as an X.509 certificate, which try-with-resources closes. It wraps the
     * certificate in an SSL_UNTRUSTED error for a portal URL and returns what the client answered.
     */
    private String sslAnswer(InputStream certificate) throws Exception {
        X509Certificate x509;
        try (InputStream in = certificate) {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        RecordingSslHandler handler = new RecordingSslHandler();
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), "https://portal.test/"));
        // Runs any work the client posted to the main thread, so an answer given there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return handler.answer;
    }

    @Test
    public void aCertificateOfTheBundledCaProceedsAndAnyOtherIsCancelled() throws Exception {
        startApp();
        assertEquals("proceed", sslAnswer(app.getResources().openRawResource(R.raw.ca_lorsaro_eu)));
        // A certificate that proceeds shows no dialog to the user.
        assertNull(ShadowDialog.getLatestDialog());

        assertEquals("cancel", sslAnswer(getClass().getResourceAsStream("/foreign.crt")));
        // android.R.id.message is the platform id of an alert dialog's message text.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.ssl_error_message), message.getText().toString());
    }

    @Test
    public void httpAuthIsAnsweredOnlyForTheHostThePageSet() {
        startApp();
        final List<String> answers = new ArrayList<>();
        // Only the two-argument proceed is overridden, so answers records each "user:password" the
        // client passes on.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { answers.add(user + ":" + password); }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedHttpAuthRequest(webView, handler, "portal.test", "realm");
        // No credentials have been set yet, so even the portal's host gets no answer.
        assertTrue(answers.isEmpty());

        page.setHttpAuth("portal.test", "bob", "secret");
        client.onReceivedHttpAuthRequest(webView, handler, "other.test", "realm");
        client.onReceivedHttpAuthRequest(webView, handler, "portal.test", "realm");
        // A single entry shows that the other.test request went unanswered and the portal.test
        // request got the credentials set for it.
        assertEquals(List.of("bob:secret"), answers);
    }

    @Test
    public void soundsPlayFromTheirUriOrThePortalAndStop() {
        startApp();
        final List<MediaPlayer> players = new ArrayList<>();
        // Records every player created, so the newest is always the last element.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric's MediaInfo takes a 60000 ms duration and a 0 ms preparation delay.
        // Registering it for both URLs lets the shadow players prepare and play them.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://sounds.test/ring.mp3"), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://portal.test/alarm.mp3"), info);

        page.playSoundObject("https://sounds.test/ring.mp3");
        // Runs the prepare step posted to the main looper before isPlaying is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer object = players.get(players.size() - 1);
        assertTrue(object.isPlaying());
        // Stopping ends the player, which reaches the END state of a released player.
        page.stopSoundObject("");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(object).getState());

        page.playSoundFile("alarm.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer file = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("https://portal.test/alarm.mp3"), shadowOf(file).getDataSource());
        assertTrue(file.isPlaying());
        // The argument "false" ends the current file player instead of loading a file by that
        // name.
        page.playSoundFile("false");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(file).getState());
    }

    /**
     * Removes the next started service intent and checks that it targets the Ble service.
     */
    private Intent nextLedIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(Ble.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void requestsSetTheLedColourAndTurnItOffLater() {
        startApp();
        // An incoming-call request turns the LED red and schedules it to turn off after 60 s.
        page.Request("SIP_INCOMMINGCALL");
        Intent on = nextLedIntent();
        assertEquals(Ble.BLE_LED_ON, on.getAction());
        assertEquals("RED", on.getStringExtra(Ble.EXTRA_LED_COLOR));
        // idleFor moves the looper clock forward and runs the tasks that fall due. At 59 s nothing
        // has started; the off intent comes at the 60 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Ble.BLE_LED_OFF, nextLedIntent().getAction());

        // Pairs of request and expected LED colour; a request not in the list gives OFF.
        String[][] colours = {{"webreminder", "GREEN"}, {"ASK_SHOW", "GREEN"}, {"visitor", "ORANGE"},
                {"intercom", "ORANGE"}, {"share", "YELLOW"}, {"other", "OFF"}};
        for (String[] colour : colours) {
            page.Request(colour[0]);
            assertEquals(colour[1], nextLedIntent().getStringExtra(Ble.EXTRA_LED_COLOR));
        }

        // A video call's light goes off after 10 s, even when the page is gone by then
        page.Request("video");
        assertEquals("BLUE", nextLedIntent().getStringExtra(Ble.EXTRA_LED_COLOR));
        // Destroys the activity before the 10 s pass, so the off intent must come from work that
        // outlives the page.
        activity.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Ble.BLE_LED_OFF, nextLedIntent().getAction());
    }
}
