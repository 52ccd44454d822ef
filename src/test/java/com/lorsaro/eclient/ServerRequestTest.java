/*
 * Runs Util's network calls against a real HTTPS PortalStub on localhost. Each test checks the
 * query the server recorded and the status and content handed to the listener. Every test gets a
 * new server on a free port, with AppContext.DOMAIN pointed at it, and stops it afterwards. The
 * requests complete on another thread, so tests wait on the responses queue or poll
 * portal.requests through waitFor.
 */
package com.lorsaro.eclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import portal.PortalStub;

/**
 * Util's requests reach https://DOMAIN/SignalRClient.asmx/... on the portal stand-in, which DOMAIN
 * points at. Util trusts the platform default, so the JVM gets the stand-in's certificate as its
 * trust store; Android's Conscrypt trust manager would ignore it.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerRequestTest extends AppHarness {

    private PortalStub portal;
    /**
     * add throws once four answers are unread; each test reads at most two.
     */
    private final BlockingQueue<String> responses = new ArrayBlockingQueue<>(4);
    /**
     * Joins each answer as "status content", for example "401 Unauthorized".
     */
    private final Util.OnWebGetRequestListener listener = (status, content) -> responses.add(status + " " + content);

    /**
     * These properties must be set before the JVM first builds its default SSL context, which
     * reads them only then.
     */
    @BeforeClass
    public static void trustThePortal() {
        System.setProperty("javax.net.ssl.trustStore", PortalStub.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PortalStub.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void startPortal() throws Exception {
        // Port 0 picks a free port, and null user means no auth challenge.
        portal = PortalStub.start(0, null, null);
        AppContext.DOMAIN = "localhost:" + portal.port();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * Waits until at least count requests are recorded and returns the count-th one, counting from
     * 1.
     */
    private Map<String, String> nextRequest(int count) throws InterruptedException {
        waitFor("request " + count, () -> portal.requests.size() >= count);
        return portal.requests.get(count - 1);
    }

    @Test
    public void sendRequestCarriesTheUserAndKeyAndReportsTheAnswer() throws Exception {
        Util.sendRequest("32", listener);
        String response = responses.poll(10, TimeUnit.SECONDS);
        // The server keeps the query in arrival order, so the expected text also checks the
        // parameter order Util sends.
        assertEquals("{Service=ServiceTypeAlarmSet, ServiceTypeID=32, UserName=anna, AuthorizationKey=uid-1}",
                nextRequest(1).toString());
        // The server replies with the recorded map's text, so the listener gets "200 " followed by
        // the same map.
        assertEquals("200 " + nextRequest(1), response);
    }

    @Test
    public void sendRequestNoteCarriesTheNote() throws Exception {
        // The space and the "&" must be encoded when sent; an unencoded "&" would split the note.
        // The server decodes the values, so the map shows them plain.
        AppContext.USER_NAME = "anna maria";
        Util.sendRequestNote("33", "fell down & hurt");
        assertEquals("{Service=ServiceTypeAlarmNoteSet, ServiceTypeID=33, UserName=anna maria, Note=fell down & hurt, AuthorizationKey=uid-1}",
                nextRequest(1).toString());
    }

    @Test
    public void nothingIsSentWithoutValidCredentials() throws Exception {
        // With an empty user id, neither call may send anything.
        AppContext.USER_UID = "";
        Util.sendRequest("32");
        Util.sendRequestNote("33", "x");
        AppContext.USER_UID = "uid-1";
        Util.sendRequest("34");
        assertEquals("34", nextRequest(1).get("ServiceTypeID"));
        // Gives any stray request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, portal.requests.size());
    }

    @Test
    public void webGetRequestAnswersTheBasicAuthChallenge() throws Exception {
        // The server is restarted with Basic auth. The URL is built from its new port because
        // DOMAIN still names the old server.
        portal.stop();
        portal = PortalStub.start(0, "bob", "secret");
        String url = "https://localhost:" + portal.port() + "/SignalRClient.asmx/ServiceTypeAlarmSet?ServiceTypeID=1";

        Util.WebGetRequest(url, listener);
        // Without credentials the server's challenge reaches the listener as status 401.
        assertEquals("401 Unauthorized", responses.poll(10, TimeUnit.SECONDS));
        Util.WebGetRequest(url, "bob", "secret", listener);
        assertTrue(responses.poll(10, TimeUnit.SECONDS).startsWith("200 {Service=ServiceTypeAlarmSet, ServiceTypeID=1"));
    }

    @Test
    public void qardioLowBatterySendsTheServerAlarm() throws Exception {
        BluetoothGatt gatt = storedDevice("00:11:22:33:44:11", "QardioARM", "QardioARM",
                page -> page.Qardio("qardio_measurment_init", "bob"));
        // 0x180F and 0x2A19 are the standard Bluetooth Battery Service and Battery Level UUIDs.
        // The characteristic starts at 50.
        BluetoothGattService service = service("0000180f-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic battery = characteristic(service, "00002a19-0000-1000-8000-00805f9b34fb", (byte) 50);
        connect(gatt, service);

        // Two readings in a row, 10 and then 9, produce exactly one alarm request, with
        // ServiceTypeID 32.
        notify(gatt, battery, new byte[]{10});
        notify(gatt, battery, new byte[]{9});
        assertEquals("32", nextRequest(1).get("ServiceTypeID"));
        Thread.sleep(200);
        assertEquals(1, portal.requests.size());
    }
}
