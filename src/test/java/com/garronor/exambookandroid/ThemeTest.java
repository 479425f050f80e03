/*
 * Opens the themes page and picks themes by handing their link texts to the page's
 * AndroidFunction. It then checks ThemeListActivity's list and its "more" dialog of row blocks. A
 * theme's rows are shown in blocks, one at a time, and the dialog picks which block the list
 * shows. The last test swaps in a database with 12, 45 and 47 rows in themes 1 to 3. From those
 * counts it checks how rows split into blocks of twenty and when a short rest joins the block
 * before it.
 */
package com.garronor.exambookandroid;

import static com.garronor.exambookandroid.AppTestSupport.latestDialog;
import static com.garronor.exambookandroid.AppTestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garronor.exambookandroid.ui.GeneralModel;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.theme.JavaScriptInterface;
import com.garronor.exambookandroid.ui.theme.ThemeListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private MainActivity activity;
    /**
     * Set by openThemes; chooseTheme and the tests call through it, so openThemes must run first.
     */
    private JavaScriptInterface androidFunction;

    private void openThemes() {
        activity = AppTestSupport.startMain();
        WebView page = AppTestSupport.open(activity, R.id.nav_theme).getView().findViewById(R.id.webViewTheme);
        androidFunction = AppTestSupport.androidFunction(page, "PDD/contentsThemesLimited.htm");
    }

    /** Hands the page's link text for a theme to AndroidFunction and starts what it asks for. */
    private ThemeListActivity chooseTheme(int theme) {
        // Theme n's link is at index n-1 and must begin "Тема n. ".
        String link = AppTestSupport.linkTexts(activity, "PDD/contentsThemesLimited.htm").get(theme - 1);
        assertTrue(link.startsWith("Тема " + theme + ". "));
        androidFunction.getHref(link);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class, started).setup().get();
        // Laying the list out creates its child views, which the tap below needs.
        layout(list);
        return list;
    }

    private static ListView list(ThemeListActivity activity) {
        return activity.findViewById(R.id.listViewTheme);
    }

    /** The "more" dialog's block labels. */
    private static List<String> blocks(ThemeListActivity activity) {
        activity.findViewById(R.id.btnMoreTheme).performClick();
        return AppTestSupport.dialogItems();
    }

    @Test
    public void themeListsItsFirstBlockMoreSwitchesToTheSecondAndATapShowsTheAnswer() {
        openThemes();
        ThemeListActivity theme = chooseTheme(1);

        // The title holds the category saved at start, AB, and the theme number.
        assertEquals(" Кат. 'AB', Т.1", theme.getSupportActionBar().getTitle().toString());
        ListView list = list(theme);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(List.of("1) с 1 по 20", "2) с 21 по 30"), blocks(theme));
        AlertDialog dialog = latestDialog();
        // Item 1 is the second block and the positive button confirms it; the list then holds rows
        // 21 to 30, which is 10 rows.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout(theme);
        assertEquals(10, list.getAdapter().getCount());

        View first = list.getChildAt(0);
        // The tap shows a snackbar with the row's position, card and number in card, task type and
        // right answer, all taken from the row's model.
        list.performItemClick(first, 0, 0);
        GeneralModel model = (GeneralModel) list.getAdapter().getItem(0);
        assertEquals(String.format("1) %s_%s (%s). Ответ: %s", model.getCard(), model.getNumbers_in_card(),
                model.getTask_type(), model.getRight()), AppTestSupport.snackbarText(theme));
    }

    @Test
    public void themePastThreeDoesNotOpenBehindTheLicence() {
        openThemes();
        // Theme 4 lies past the limited page's three themes, so its link text starts nothing.
        androidFunction.getHref("Тема 4. Начало движения, маневрирование");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void themeRowsSplitIntoBlocksOfTwentyWithASmallRestMerged() {
        openThemes();
        // The database is swapped after the app has started but before a theme is chosen, so the
        // list reads the new file; it is stamped with the version that DBHelper keeps.
        AppTestSupport.useDatabase(activity, 12, 45, 47);

        ThemeListActivity theme = chooseTheme(1);
        // Twelve rows fit in one block, so the more button is hidden.
        assertEquals(12, list(theme).getAdapter().getCount());
        assertEquals(View.GONE, theme.findViewById(R.id.btnMoreTheme).getVisibility());
        // 45 rows: 20, then a rest of 25, because the final 5 rows join the second block instead
        // of standing alone.
        assertEquals(List.of("1) с 1 по 20", "2) с 21 по 45"), blocks(chooseTheme(2)));
        // 47 rows: 20, 20, then a rest of 7 that keeps its own block.
        assertEquals(List.of("1) с 1 по 20", "2) с 21 по 40", "3) с 41 по 47"), blocks(chooseTheme(3)));
    }
}
