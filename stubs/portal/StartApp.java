/*
 * Starts the app under Robolectric, which stands in for the Android host here, against the portal
 * stand-in (PortalStub): the launcher MainActivity opens the setup, which is saved with the
 * stand-in's address as DOMAIN, and the portal loads. Not a test: run it with the README's start
 * command.
 */
package portal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorsaro.eclient.MainActivity;
import com.lorsaro.eclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalStub portal = PortalStub.start(Integer.getInteger("portal.port", 0), null, null);
        System.out.println("Portal stand-in on https://localhost:" + portal.port() + "/");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Setup shown: " + setup.isShowing());
        ((EditText) setup.findViewById(R.id.setupDomain)).setText("localhost:" + portal.port());
        ((EditText) setup.findViewById(R.id.setupUserName)).setText(System.getProperty("portal.user", "demo"));
        ((EditText) setup.findViewById(R.id.setupUserUid)).setText(System.getProperty("portal.uid", "demo-uid"));
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = activity.findViewById(R.id.mainWebView);
        System.out.println("Page loaded: " + shadowOf(page).getLastLoadedUrl());
        portal.stop();
    }
}
