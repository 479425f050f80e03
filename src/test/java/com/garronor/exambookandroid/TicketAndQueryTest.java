/*
 * Robolectric tests that drive MainActivity through its ticket and question grids. Each test opens
 * a grid fragment from the navigation, clicks a numbered button in its table, lays the activity
 * out and reads the list fragment that took the grid's place. gridButton, list and row turn a
 * 1-based number into a table cell and pull GeneralModel rows out of the list adapter, so checks
 * are made on data rather than on drawn views. Category choices from the menu are checked both in
 * the saved "fileSettings" preferences and in the rows they let through. Back presses return to
 * the grid between steps within one activity.
 */
package com.garronor.exambookandroid;

import static com.garronor.exambookandroid.AppTestSupport.chooseMenu;
import static com.garronor.exambookandroid.AppTestSupport.layout;
import static com.garronor.exambookandroid.AppTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.garronor.exambookandroid.ui.GeneralModel;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.query.QueryFragment;
import com.garronor.exambookandroid.ui.query.QueryGridFragment;
import com.garronor.exambookandroid.ui.ticket.TicketFragment;
import com.garronor.exambookandroid.ui.ticket.TicketGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketAndQueryTest {

    /**
     * Finds the button for a 1-based number in a grid filled row by row, taking the column count
     * from the first row. For example, with 10 columns, number 23 gives row (23 - 1) / 10 = 2 and
     * cell (23 - 1) % 10 = 2. A row shorter than the first would make later numbers land on the
     * wrong cell or fail the cast.
     */
    private static Button gridButton(Fragment grid, int tableId, int number) {
        TableLayout table = grid.getView().findViewById(tableId);
        int columns = ((TableRow) table.getChildAt(0)).getChildCount();
        return (Button) ((TableRow) table.getChildAt((number - 1) / columns)).getChildAt((number - 1) % columns);
    }

    /**
     * Lays the activity out first so that the list fragment put in place by a button click is
     * attached and has its ListView; the cast fails if the current fragment is not a ListFragment.
     */
    private static ListView list(MainActivity activity) {
        layout(activity);
        return ((ListFragment) AppTestSupport.current(activity)).getListView();
    }

    /**
     * The adapter's items are the GeneralModel objects behind the rows, so assertions read their
     * fields directly.
     */
    private static GeneralModel row(ListView list, int position) {
        return (GeneralModel) list.getAdapter().getItem(position);
    }

    @Test
    public void ticketOpensWithItsQuestionsAnswersAndImageAndATapShowsTheRightAnswer() {
        MainActivity activity = AppTestSupport.startMain();
        Fragment grid = open(activity, R.id.nav_grid_ticket);
        assertTrue(grid instanceof TicketGridFragment);

        // Ticket 1 is open by default; the list must replace the grid for the later checks.
        gridButton(grid, R.id.gridLayoutTicket, 1).performClick();
        ListView list = list(activity);

        assertTrue(AppTestSupport.current(activity) instanceof TicketFragment);
        // A ticket holds 20 questions, one list row each.
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("1) 1_1 (ABCD)", ((TextView) first.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Билет 1, вопрос 1 (ABCD): что разрешено водителю?", ((TextView) first.findViewById(R.id.textQuery)).getText().toString());
        // The answers are drawn as a table with at least two rows for the first question.
        assertTrue(((TableLayout) first.findViewById(R.id.tableLayout)).getChildCount() >= 2);
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageView).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.textComment)).getText().toString().startsWith("Пояснение"));

        // Clicking a row shows a snackbar with the row's title and the right answer number, taken
        // here from the model itself so the check follows the data.
        list.performItemClick(first, 0, 0);
        assertEquals("1) 1_1 (ABCD). Ответ: " + row(list, 0).getRight(), AppTestSupport.snackbarText(activity));
    }

    @Test
    public void greyedTicketPastThreeDoesNotOpen() {
        MainActivity activity = AppTestSupport.startMain();
        Fragment grid = open(activity, R.id.nav_grid_ticket);
        Button fourth = gridButton(grid, R.id.gridLayoutTicket, 4);
        assertEquals("4", fourth.getText().toString());
        // Ticket 4 is drawn with grey text, marking it as not available.
        assertEquals(Color.parseColor("#808080"), fourth.getCurrentTextColor());

        // Clicking the grey button must not navigate: assertSame shows the very same grid fragment
        // is still current after layout.
        fourth.performClick();
        layout(activity);

        assertSame(grid, AppTestSupport.current(activity));
        // The grid still holds all 40 tickets, with the fortieth button labelled "40".
        assertEquals("40", gridButton(grid, R.id.gridLayoutTicket, 40).getText().toString());
    }

    @Test
    public void questionNumberListsItAcrossTicketsAndTheFilterNarrowsIt() {
        MainActivity activity = AppTestSupport.startMain();
        Fragment grid = open(activity, R.id.nav_grid_query);
        assertTrue(grid instanceof QueryGridFragment);

        // Question 2 on the question grid lists question 2 from every ticket: three rows, cards 1
        // to 3 in order, each with numbers_in_card 2.
        gridButton(grid, R.id.gridLayoutQuery, 2).performClick();
        ListView list = list(activity);
        assertTrue(AppTestSupport.current(activity) instanceof QueryFragment);
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, row(list, i).getCard());
            assertEquals(2, row(list, i).getNumbers_in_card());
        }

        // Back returns to the question grid, which is then read again from the activity rather
        // than through the old reference.
        activity.onBackPressed();
        layout(activity);
        grid = AppTestSupport.current(activity);
        ((EditText) grid.getView().findViewById(R.id.textFilter)).setText("  билет 2 ");
        // The padded, lower-case filter "  билет 2 " still has to narrow the rows to the one from
        // card 2.
        gridButton(grid, R.id.gridLayoutQuery, 2).performClick();
        list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(2, row(list, 0).getCard());
    }

    @Test
    public void filterThatFindsNothingShowsItsDialogAndItsButtonLeadsBack() {
        MainActivity activity = AppTestSupport.startMain();
        Fragment grid = open(activity, R.id.nav_grid_query);
        ((EditText) grid.getView().findViewById(R.id.textFilter)).setText("нет такого текста");
        // A filter that matches nothing leaves no rows for question 1, so an empty-result dialog
        // appears instead of a list.
        gridButton(grid, R.id.gridLayoutQuery, 1).performClick();
        layout(activity);

        assertEquals(activity.getString(R.string.query_empty_message), AppTestSupport.dialogMessage());
        ((androidx.appcompat.app.AlertDialog) AppTestSupport.latestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button must leave the question grid current.
        layout(activity);
        assertTrue(AppTestSupport.current(activity) instanceof QueryGridFragment);
    }

    @Test
    public void choosingOnlyCdFromTheMenuSavesItAndFiltersTheTickets() {
        MainActivity activity = AppTestSupport.startMain();
        Fragment grid = open(activity, R.id.nav_grid_ticket);
        // Choosing the menu item stores the category name and rewrites the grid's header.
        chooseMenu(activity, R.id.menu_main_categoryOnlyCD);

        String onlyCd = activity.getString(R.string.menu_categorOnlyCD);
        assertEquals(onlyCd, activity.getSharedPreferences("fileSettings", 0).getString("categoryName", ""));
        assertEquals("Выбрано \"" + onlyCd + "\"\nКакой выберите билет?",
                ((TextView) grid.getView().findViewById(R.id.text_grid_ticket)).getText().toString());

        gridButton(grid, R.id.gridLayoutTicket, 1).performClick();
        ListView list = list(activity);
        // With only CD chosen, ticket 1 keeps three rows, every one of type "CD".
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertEquals("CD", row(list, i).getTask_type());

        activity.onBackPressed();
        layout(activity);
        // Ticket 3 has no CD rows, so its button shows the empty-ticket dialog.
        gridButton(AppTestSupport.current(activity), R.id.gridLayoutTicket, 3).performClick();
        layout(activity);
        assertEquals(activity.getString(R.string.ticket_empty_message), AppTestSupport.dialogMessage());
    }

    @Test
    public void categoryConditionsSelectTheirTaskTypes() {
        // Parallel arrays: the menu item, the task types it should keep as a comma list, and the
        // row count question 2 then gives.
        int[] menu = {R.id.menu_main_categoryAB, R.id.menu_main_categoryCD, R.id.menu_main_categoryAll, R.id.menu_main_categoryOnlyCD};
        String[] kept = {"AB,ABCD", "CD,ABCD", "AB,CD,ABCD", "CD"};
        int[] counts = {3, 3, 5, 2};
        MainActivity activity = AppTestSupport.startMain();
        for (int k = 0; k < menu.length; k++) {
            Fragment grid = open(activity, R.id.nav_grid_query);
            chooseMenu(activity, menu[k]);
            gridButton(grid, R.id.gridLayoutQuery, 2).performClick();
            ListView list = list(activity);
            assertEquals(counts[k], list.getAdapter().getCount());
            for (int i = 0; i < counts[k]; i++) {
                // Wrapping both sides in commas makes contains match whole entries only: ",CD," is
                // not found in ",AB,ABCD,", although "CD" is part of "ABCD".
                assertTrue(("," + kept[k] + ",").contains("," + row(list, i).getTask_type() + ","));
            }
            activity.onBackPressed();
            // Back to the grid before the next category; the same activity carries on, so each
            // menu choice replaces the one before.
            layout(activity);
        }
    }

    @Test
    public void answerListEndsAtTheFirstEmptyAnswer() {
        MainActivity activity = AppTestSupport.startMain();
        // A bare model with no database behind it, so only getTableLayout's own rules decide the
        // table.
        GeneralModel model = new GeneralModel();
        String[] answers = {"один", "два", "", "четыре", ""};
        // The gap at index 2 comes before a non-empty answer at index 3.
        for (int i = 0; i < 5; i++) model.setAnswers(i, answers[i]);
        View row = android.view.LayoutInflater.from(activity).inflate(R.layout.fragment_ticket, null);

        TableLayout table = model.getTableLayout(row, activity);

        // Only two rows are built: the table stops at the first empty answer, so "четыре" after
        // the gap never appears.
        assertEquals(2, table.getChildCount());
        assertEquals("два", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
    }

    /**
     * Each ticket with an image must yield it on just one question, with a known pixel value.
     */
    @Test
    public void imageBytesAreUndoneWithTheLowByteOfIdTask() {
        MainActivity activity = AppTestSupport.startMain();
        // Each triple is the ticket number, the question number within it that carries an image,
        // and the ARGB value expected at pixel (20, 20).
        int[][] withImage = {{1, 1, 0xFFDC0000}, {2, 3, 0xFF0000C8}, {3, 7, 0xFF009600}};
        for (int[] image : withImage) {
            Fragment grid = open(activity, R.id.nav_grid_ticket);
            gridButton(grid, R.id.gridLayoutTicket, image[0]).performClick();
            ListView list = list(activity);
            Bitmap bitmap = null;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                GeneralModel model = row(list, i);
                // Every other question in the ticket must have no bitmap.
                if (model.getNumbers_in_card() == image[1]) bitmap = model.getImage();
                else assertNull(model.getImage());
            }
            assertNotNull(bitmap);
            assertEquals(image[2], bitmap.getPixel(20, 20));
            activity.onBackPressed();
            layout(activity);
        }
    }
}
