/*
 * Drives the reading screens: the rules contents page and its in-page links with the back key, the
 * reference page, the recreation of every drawer WebView screen, and a lesson link that opens the
 * video player. Robolectric's WebView loads nothing, so the tests compare last-loaded URLs and
 * push history entries by hand so that going back has somewhere to go. link builds the request a
 * tap would hand to the page's client. backKey reaches the WebView's OnKeyListener through View's
 * private listener holder, because the shadow never delivers keys to it.
 */
package com.garronor.exambookandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.VideoView;

import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.video.JavaScriptInterface;
import com.garronor.exambookandroid.ui.video.VideoListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** A tap on a link of the page, as WebView hands it to the page's client. */
    private static WebResourceRequest link(String url) {
        // Main frame, no redirect and a gesture, as for a user's tap on a link; GET with no
        // headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The back key as the focused WebView gets it: Robolectric's WebView hands no key to its
     * OnKeyListener, so the listener is called as View.dispatchKeyEvent calls it.
     */
    private static void backKey(WebView web) throws ReflectiveOperationException {
        // View keeps its listeners in this private holder, which exists only once some listener
        // has been set; here the fragment has set the key listener.
        Field infoField = View.class.getDeclaredField("mListenerInfo");
        infoField.setAccessible(true);
        Object info = infoField.get(web);
        Field listenerField = info.getClass().getDeclaredField("mOnKeyListener");
        listenerField.setAccessible(true);
        View.OnKeyListener listener = (View.OnKeyListener) listenerField.get(info);
        // A true result means the listener consumed the back key, so it does not also reach the
        // activity and close the screen.
        assertTrue(listener.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void rulesContentsLoadALinkOpensItsPageInsideAndBackReturns() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        WebView web = AppTestSupport.open(activity, R.id.nav_pdd).getView().findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        String contents = "file:///android_asset/PDD/contents.htm";
        assertEquals(contents, page.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.head_pdd), activity.getSupportActionBar().getTitle().toString());
        // Reading the asset proves the contents page really links to pdd02.htm, and opening
        // pdd02.htm throws if that page is not bundled.
        String html = new String(activity.getAssets().open("PDD/contents.htm").readAllBytes(), "UTF-8");
        assertTrue(html.contains("href=\"pdd02.htm\""));
        activity.getAssets().open("PDD/pdd02.htm").close();

        // The contents URL goes into history before the tap, so the later goBack has an entry to
        // return to.
        page.pushEntryToHistory(contents);
        // A true result means the client loaded the link into this same WebView itself instead of
        // leaving it to the system, which could hand it to another app.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, link("file:///android_asset/PDD/pdd02.htm")));
        assertEquals("file:///android_asset/PDD/pdd02.htm", page.getLastLoadedUrl());
        // Robolectric's WebView keeps no history of its own: the entries stand for the two loads.
        page.pushEntryToHistory("file:///android_asset/PDD/pdd02.htm");

        backKey(web);
        // Exactly one goBack: the listener steps back once per key press, and the shadow's URL
        // returns to the contents page.
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(contents, web.getUrl());
    }

    @Test
    public void referencePageLoads() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        WebView web = AppTestSupport.open(activity, R.id.nav_reference).getView().findViewById(R.id.webView);

        assertEquals("file:///android_asset/Instruct/Reference.htm", shadowOf(web).getLastLoadedUrl());
        activity.getAssets().open("Instruct/Reference.htm").close();
        assertEquals(activity.getString(R.string.head_reference), activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerPagesComeBackWithTheirSettingsWhenTheActivityIsRecreated() {
        // Each pair is a drawer entry and the id of the WebView in that entry's screen.
        int[][] screens = {{R.id.nav_pdd, R.id.webView}, {R.id.nav_reference, R.id.webView},
                {R.id.nav_theme, R.id.webViewTheme}, {R.id.nav_task, R.id.webViewTask}, {R.id.nav_video, R.id.webViewVideo},
                {R.id.nav_registration, R.id.webViewRegistration}};
        for (int[] screen : screens) {
            // A new controller for each screen, since each pass recreates its own activity.
            ActivityController<MainActivity> main = AppTestSupport.launchMain();
            WebView web = AppTestSupport.open(main.get(), screen[0]).getView().findViewById(screen[1]);
            String page = shadowOf(web).getLastLoadedUrl();
            // Robolectric's WebView keeps no history of its own: the entry stands for the load.
            shadowOf(web).pushEntryToHistory(page);

            // recreate destroys and rebuilds the activity, as a rotation does; the fragment must
            // restore its page from saved state, and layout lets the restored fragment attach its
            // view.
            main.recreate();
            AppTestSupport.layout(main.get());
            web = AppTestSupport.current(main.get()).getView().findViewById(screen[1]);
            assertEquals(page, web.getUrl());
            // The JavaScript setting must be applied again on the rebuilt WebView, not only the
            // URL restored.
            assertTrue(page, web.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void lessonLinkPlaysItsVideoWithCaptionAndClosesAtTheEnd() {
        MainActivity activity = AppTestSupport.startMain();
        WebView web = AppTestSupport.open(activity, R.id.nav_video).getView().findViewById(R.id.webViewVideo);
        // Index 1 is the second lesson link; linkTexts turns the page's &amp; into the & that
        // splits the lesson number from its title.
        String lesson = AppTestSupport.linkTexts(activity, "PDD/contentLessons.htm").get(1);
        assertEquals("Урок 2&Дорожные знаки", lesson);

        // getHref is called as the page's script calls it; the activity it starts is recorded by
        // the shadow and built next from that very intent, so the intent's extras reach the
        // player.
        AppTestSupport.<JavaScriptInterface>androidFunction(web, "PDD/contentLessons.htm").getHref(lesson);
        VideoListActivity video = Robolectric.buildActivity(VideoListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoView player = video.findViewById(R.id.videoView);
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/lesson2.mp4"));
        // The frame stays visible until the player is prepared; Robolectric's player never
        // prepares on its own, so onPrepared is called by hand.
        assertEquals(View.VISIBLE, video.findViewById(R.id.frameLayoutVideo).getVisibility());

        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, video.findViewById(R.id.frameLayoutVideo).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        assertFalse(video.getSupportActionBar().isShowing());

        long now = SystemClock.uptimeMillis();
        // A touch on the player shows a snackbar whose caption is built from both parts of the
        // link text: the number 2 and the title after the &.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("Видео 2:  Дорожные знаки.", AppTestSupport.snackbarText(video));

        // The end of playback finishes the player's activity.
        shadowOf(player).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(video.isFinishing());
    }
}
