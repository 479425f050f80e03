package com.garronor.exambookandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.ui.GrecaA;
import com.garronor.exambookandroid.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and drives it as a user does. */
public final class AppTestSupport {

    /** A device's ANDROID_ID: 16 hex digits (Robolectric leaves it unset). */
    public static final String ANDROID_ID = "9c3fa1b27d4e8061";

    private AppTestSupport() {}

    public static MainActivity startMain() {
        return launchMain().get();
    }

    /** Starts MainActivity as startMain does, keeping the controller that can recreate it. */
    public static ActivityController<MainActivity> launchMain() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        newProcessForGrecaA(main.get().getApplicationContext());
        idle();
        return main;
    }

    /**
     * Robolectric keeps an app class's static fields from one test to the next, while a device
     * starts each run in a new process: GrecaA is given this test's application, as its static
     * block gives it the first one.
     */
    private static void newProcessForGrecaA(Context context) {
        try {
            set("context", context);
            set("mSettings", context.getSharedPreferences("fileSettings", Context.MODE_PRIVATE));
            set("mEditor", context.getSharedPreferences("fileSettings", Context.MODE_PRIVATE).edit());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = GrecaA.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Picks an entry of the drawer. */
    public static Fragment open(MainActivity activity, int navId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(navId, 0);
        layout(activity);
        return current(activity);
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Picks an item of the options menu (the category). */
    public static void chooseMenu(MainActivity activity, int itemId) {
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and lays the window out on the screen. */
    public static void layout(Activity activity) {
        idle();
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        idle();
    }

    /** Waits for work on another thread (a server's reply, a delayed answer) to reach the screen. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static <T extends Dialog> T latestDialog() {
        @SuppressWarnings("unchecked") T dialog = (T) ShadowDialog.getLatestDialog();
        return dialog;
    }

    public static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The object that a screen's WebView offers its page as AndroidFunction, once the page is loaded. */
    public static <T> T androidFunction(WebView web, String asset) {
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        @SuppressWarnings("unchecked") T function = (T) shadowOf(web).getJavascriptInterface("AndroidFunction");
        return function;
    }

    /** Picks the right answer of the latest answer dialog, or a wrong one. */
    public static void pickAnswer(int rightAnswer, boolean right) {
        ListView choices = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        int choice = right ? rightAnswer : rightAnswer % choices.getAdapter().getCount() + 1;
        choices.performItemClick(null, choice - 1, choice - 1);
    }

    /** Taps a wrong answer and then the right one before the dialog's delay is over, and waits out both. */
    public static void pickWrongThenRightAtOnce(int rightAnswer) {
        Dialog dialog = latestDialog();
        pickAnswer(rightAnswer, false);
        pickAnswer(rightAnswer, true);
        waitFor(() -> !dialog.isShowing());
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The items of the latest dialog's list. */
    public static List<String> dialogItems() {
        ListAdapter items = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) labels.add(items.getItem(i).toString());
        return labels;
    }

    public static String snackbarText(Activity activity) {
        idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The texts of a bundled page's links, as the page hands them to AndroidFunction.getHref. */
    public static List<String> linkTexts(Context context, String asset) {
        try {
            String page = new String(context.getAssets().open(asset).readAllBytes(), StandardCharsets.UTF_8);
            List<String> texts = new ArrayList<>();
            Matcher link = Pattern.compile("getHref\\(this.innerText\\); return false;\">([^<]*)</a>").matcher(page);
            while (link.find()) texts.add(link.group(1).replace("&amp;", "&"));
            return texts;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Puts in the app's place a question database whose themes 1, 2, 3... hold the given numbers of
     * rows of type ABCD, stamped with the version DBHelper keeps.
     */
    public static void useDatabase(Context context, int... rowsPerTheme) {
        File file = new File(context.getApplicationInfo().dataDir + "/databases/ExamFullSmall.sqlite");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE task (id_task INTEGER PRIMARY KEY, id_subject INTEGER, card INTEGER, numbers_in_card INTEGER, "
                + "task_type TEXT, text TEXT, answer1 TEXT, answer2 TEXT, answer3 TEXT, answer4 TEXT, answer5 TEXT, "
                + "\"right\" INTEGER, comment TEXT, image BLOB)");
        for (int theme = 1; theme <= rowsPerTheme.length; theme++) {
            for (int i = 0; i < rowsPerTheme[theme - 1]; i++) {
                db.execSQL("INSERT INTO task (id_subject, card, numbers_in_card, task_type, text, answer1, answer2, answer3, "
                        + "answer4, answer5, \"right\", comment) VALUES (?, ?, ?, 'ABCD', 'Вопрос', 'Да', 'Нет', '', '', '', 1, '')",
                        new Object[] {theme, i / 20 + 1, i % 20 + 1});
            }
        }
        db.setVersion(7);
        db.close();
    }
}
