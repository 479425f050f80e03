/*
 * Starts the app under Robolectric and checks what the first screen and the key generator leave
 * behind. The first test checks the start destination, the title, the drawer, the notice dialog
 * and the category saved at start. The second makes GrecaA generate a key pair and proves from the
 * stored halves that they match. It also checks that a new pair alone does not make the licence
 * valid.
 */
package com.garronor.exambookandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.garronor.exambookandroid.ui.GrecaA;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.home.HomeFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeDrawerNoticeAndSavesCategory() {
        // startMain sets the device id and points GrecaA's static fields at this test's
        // application, so the preferences read below belong to this run.
        MainActivity activity = AppTestSupport.startMain();

        assertTrue(AppTestSupport.current(activity) instanceof HomeFragment);
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(10, nav.getMenu().size());
        for (int i = 0; i < nav.getMenu().size(); i++) {
            // Each drawer entry must be a top-level destination of the AppBarConfiguration, so
            // picking it shows the drawer icon rather than an up arrow; the entry's title is the
            // failure message, which names the entry that is missing.
            assertTrue(nav.getMenu().getItem(i).getTitle().toString(), activity.mAppBarConfiguration
                    .getTopLevelDestinations().contains(nav.getMenu().getItem(i).getItemId()));
        }
        assertTrue(nav.getMenu().findItem(R.id.nav_registration).isVisible());
        assertTrue(AppTestSupport.latestDialog().isShowing());
        // The dialog open right after start is the notice carrying registration_not_message.
        assertEquals(activity.getString(R.string.registration_not_message), AppTestSupport.dialogMessage());
        // The category is saved under "categoryName" at start, with no item picked from the
        // options menu, so later screens can read it on a first run.
        assertEquals(activity.getString(R.string.menu_categorAB), activity
                .getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE).getString("categoryName", ""));
    }

    @Test
    public void generatorKeyStrStoresAMatchingRsaPairThatLeavesTheLicenceRefused() throws Exception {
        MainActivity activity = AppTestSupport.startMain();

        // GeneratorKeyStr runs on a fresh GrecaA and writes both halves as Base64 text into the
        // APP_PREFERENCES file; the X.509 and PKCS#8 decoding below throws if either half is
        // stored in another form.
        new GrecaA().GeneratorKeyStr();

        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        PublicKey publicKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.decode(prefs.getString("PublicKey", ""), 0)));
        PrivateKey privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(prefs.getString("PrivateKey", ""), 0)));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);
        sig.update("exam".getBytes());
        // Signing a sample with the private half and verifying with the public half proves they
        // form one pair; two valid but unrelated keys would parse and then fail verify.
        byte[] signature = sig.sign();
        sig.initVerify(publicKey);
        sig.update("exam".getBytes());
        assertTrue(sig.verify(signature));
        // Holding a fresh pair does not by itself make IsCorrect true.
        assertFalse(GrecaA.IsCorrect());
    }
}
