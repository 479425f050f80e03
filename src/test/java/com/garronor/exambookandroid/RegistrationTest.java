/*
 * Walks every registration route that the registration page offers: its links 0 to 4 open the
 * check, card, coupon, SMS and web screens. Tests that reach a server first wait until something
 * listens on localhost:8443. They then wait until the screen's text changes, because the reply
 * arrives on another thread. SMS goes to Robolectric's SmsManager shadow, and it goes only once
 * SEND_SMS is granted. Every message and the web URL carry the ANDROID_ID that AppTestSupport
 * sets, in upper case; the server refusals must leave GrecaA.IsCorrect false.
 */
package com.garronor.exambookandroid;

import static com.garronor.exambookandroid.AppTestSupport.ANDROID_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.garronor.exambookandroid.ui.GrecaA;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.registration.JavaScriptInterface;
import com.garronor.exambookandroid.ui.registration.RegistrationCardActivity;
import com.garronor.exambookandroid.ui.registration.RegistrationCheckActivity;
import com.garronor.exambookandroid.ui.registration.RegistrationCouponActivity;
import com.garronor.exambookandroid.ui.registration.RegistrationSmsActivity;
import com.garronor.exambookandroid.ui.registration.RegistrationWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Set by way, or directly, and read by allowSms and by tests that fetch services from it.
     */
    private MainActivity activity;

    /** Opens the registration screen and follows its link N, as the page's script does. */
    private <T extends Activity> T way(int n, Class<T> expected) {
        activity = AppTestSupport.startMain();
        WebView page = AppTestSupport.open(activity, R.id.nav_registration).getView().findViewById(R.id.webViewRegistration);
        String link = AppTestSupport.linkTexts(activity, "Instruct/Registration.htm").get(n);
        // The page numbers its routes from 0, so link n in page order must start with "Способ n.
        // "; a reordered page fails here rather than opening the wrong screen.
        assertTrue(link.startsWith("Способ " + n + ". "));
        AppTestSupport.<JavaScriptInterface>androidFunction(page, "Instruct/Registration.htm").getHref(link);
        // The screen is built from the intent MainActivity asked to start, and idle lets any work
        // it posted while starting run before the test touches it.
        T screen = Robolectric.buildActivity(expected, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppTestSupport.idle();
        return screen;
    }

    private void allowSms() {
        // The grant is made after the screen is built, so it does not answer the request that the
        // screen made as it started.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private static ShadowSmsManager sms() {
        // The shadow remembers the last message sent, and gives null while none has been sent.
        return shadowOf(SmsManager.getDefault());
    }

    /** The stand-in is started by the test command; the tests wait until it listens. */
    private static void serverUp() {
        // Tries to connect every 20 ms until a connection succeeds or 20 seconds pass; each socket
        // is closed at once.
        AppTestSupport.waitFor(() -> {
            try (Socket socket = new Socket("localhost", 8443)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void checkIsRefusedByTheServerAndTheLicenceStaysInForce() {
        serverUp();
        RegistrationCheckActivity check = way(0, RegistrationCheckActivity.class);
        // The text is captured before the click, so any new text, refusal or other, ends the wait
        // below.
        String before = text(check);
        check.findViewById(R.id.btnStart).performClick();
        AppTestSupport.waitFor(() -> !text(check).equals(before));

        assertEquals("Регистрация отсутствует!", text(check));
        // After a refusal the cancel button is relabelled, so the user can go on without a
        // licence.
        assertEquals("Продолжить", ((TextView) check.findViewById(R.id.btnCancel)).getText().toString());
        assertFalse(GrecaA.IsCorrect());
    }

    @Test
    public void checkOfflineSaysThereIsNoNetwork() {
        RegistrationCheckActivity check = way(0, RegistrationCheckActivity.class);
        ConnectivityManager network = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; it is set after the screen is built but
        // before the click, and the answer appears with no wait, since nothing is sent.
        shadowOf(network).setActiveNetworkInfo(null);

        check.findViewById(R.id.btnStart).performClick();

        assertTrue(text(check).contains("Нет подключения к сети!"));
    }

    @Test
    public void cardNumberIsSentBySmsAndAShortOneShowsTheDialog() {
        RegistrationCardActivity card = way(1, RegistrationCardActivity.class);
        allowSms();
        TextView number = card.findViewById(R.id.textEditLicense);
        // Five digits are too short: the dialog appears and no SMS is sent.
        number.setText("12345");
        card.findViewById(R.id.btnStart).performClick();
        assertEquals(card.getString(R.string.card_empty_message), AppTestSupport.dialogMessage());
        assertNull(sms().getLastSentTextMessageParams());

        // Nine digits pass; the message is "Card ", the number, a space and the upper-case device
        // id, and the button is then disabled so that no second message can be sent.
        number.setText("123456789");
        card.findViewById(R.id.btnStart).performClick();

        assertEquals("80000000000", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Card 123456789 " + ANDROID_ID.toUpperCase(), sms().getLastSentTextMessageParams().getText());
        assertFalse(card.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void cardScreenAnswersThePermissionItAskedFor() {
        RegistrationCardActivity card = way(1, RegistrationCardActivity.class);
        // The request code is read back from the request that the screen made as it started, so
        // the answer goes to the same request.
        int asked = shadowOf(card).getLastRequestedPermission().requestCode;

        card.onRequestPermissionsResult(asked, new String[] {Manifest.permission.SEND_SMS},
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("Спасибо за разрешение!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponIsRefusedByTheServerAndAShortKeyShowsTheDialog() {
        serverUp();
        RegistrationCouponActivity coupon = way(2, RegistrationCouponActivity.class);
        TextView key = coupon.findViewById(R.id.textEditKey);
        // Five characters are too short for a key, so the dialog appears without contacting the
        // server; eight characters are sent.
        key.setText("abc12");
        coupon.findViewById(R.id.btnStart).performClick();
        assertEquals(coupon.getString(R.string.coupon_empty_message), AppTestSupport.dialogMessage());

        key.setText("abcd1234");
        String before = text(coupon);
        coupon.findViewById(R.id.btnStart).performClick();
        AppTestSupport.waitFor(() -> !text(coupon).equals(before));

        assertTrue(text(coupon).contains("Введен неверный номер ключа из купона!"));
        assertFalse(GrecaA.IsCorrect());
    }

    @Test
    public void smsRequestSendsTheDeviceId() {
        RegistrationSmsActivity request = way(3, RegistrationSmsActivity.class);
        allowSms();

        request.findViewById(R.id.btnRequest).performClick();

        assertEquals("89000000000", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Sms " + ANDROID_ID.toUpperCase(), sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void webRegistrationOpensTheSiteWithTheDeviceId() {
        RegistrationWebActivity web = way(4, RegistrationWebActivity.class);

        WebView page = web.findViewById(R.id.webViewRegistration);
        // The site URL is the pathWeb string with "user_id=" and the upper-case device id
        // appended.
        assertEquals(web.getString(R.string.pathWeb) + "user_id=" + ANDROID_ID.toUpperCase(), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void versionRequestGetsTheServersLatestVersionWithoutTouchingTheLicence() {
        serverUp();
        activity = AppTestSupport.startMain();
        // The sender is built with the pathVersion address and an empty second argument; StartSend
        // works on another thread and writes the reply into resultReg, so the test waits for text
        // there.
        GrecaA send = new GrecaA(activity.getString(R.string.pathVersion), "");
        send.StartSend();
        AppTestSupport.waitFor(() -> send.resultReg.getText().length() > 0);

        assertEquals("version=1.1", send.resultReg.getText().toString());
        // The server's reply leaves the app's own version and the contentFromSite entry in
        // fileSettings as they were.
        assertEquals("1.0", GrecaA.GetVersion());
        assertEquals("", activity.getSharedPreferences("fileSettings", 0).getString("contentFromSite", ""));
    }
}
