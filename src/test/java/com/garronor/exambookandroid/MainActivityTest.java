package com.garronor.exambookandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;


import com.garronor.exambookandroid.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDrawerNoticeAndSavesCategory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(10, nav.getMenu().size());
        assertTrue(nav.getMenu().findItem(R.id.nav_registration).isVisible());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.registration_not_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        activity.invalidateOptionsMenu();
        String saved = activity.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .getString("categoryName", "");
        assertEquals(activity.getString(R.string.menu_categorAB), saved);
    }
}
