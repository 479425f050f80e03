/*
 * Robolectric tests of the theme task screens. openTasks() opens the task WebView and gets its
 * JavaScriptInterface, and chooseTheme() calls getHref with a link text from the contents page,
 * then builds the TaskListActivity from the intent MainActivity started. answer() and abort() tap
 * the current page and use its dialog, while stripColor and blocks read the progress strip and the
 * list of blocks. One test replaces the database with themes of 12, 45 and 47 rows before choosing
 * them.
 */
package com.garronor.exambookandroid.ui.task;

import static com.garronor.exambookandroid.AppTestSupport.latestDialog;
import static com.garronor.exambookandroid.AppTestSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garronor.exambookandroid.AppTestSupport;
import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.exam_task.ExamViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private MainActivity activity;
    /**
     * Set by openTasks(), which must run before chooseTheme() or any getHref call.
     */
    private JavaScriptInterface androidFunction;

    private void openTasks() {
        activity = AppTestSupport.startMain();
        WebView page = AppTestSupport.open(activity, R.id.nav_task).getView().findViewById(R.id.webViewTask);
        androidFunction = AppTestSupport.androidFunction(page, "PDD/contentsThemesLimited.htm");
    }

    private TaskListActivity chooseTheme(int theme) {
        // Themes are numbered from 1; the link list is indexed from 0.
        androidFunction.getHref(AppTestSupport.linkTexts(activity, "PDD/contentsThemesLimited.htm").get(theme - 1));
        // The task screen is built from the intent recorded for the activity MainActivity started,
        // as the app would open it.
        TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        layout(tasks);
        return tasks;
    }

    /** Taps the task on screen and picks an answer, right or wrong, in its dialog. */
    private void answer(TaskListActivity tasks, boolean right) {
        // Half a second lets the pager finish scrolling, and the layout gives the current page a
        // view holder to tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(tasks);
        int index = tasks.vpHorizontal.getCurrentItem();
        RecyclerView pages = (RecyclerView) tasks.vpHorizontal.getChildAt(0);
        pages.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.layout).performClick();
        AlertDialog dialog = latestDialog();
        ExamViewModel model = tasks.listExamViewModel.get(index);
        AppTestSupport.pickAnswer(model.getRight(), right);
        // A pick closes the dialog by itself; waiting for that keeps the next tap from landing on
        // the old dialog.
        AppTestSupport.waitFor(() -> !dialog.isShowing());
    }

    private static int stripColor(TaskListActivity tasks, int index) {
        ViewGroup strip = tasks.findViewById(R.id.ll_contatinerlistview);
        // Each child of the strip stands for one task, and its background colour shows that task's
        // result.
        return ((GradientDrawable) strip.getChildAt(index).getBackground()).getColor().getDefaultColor();
    }

    private static List<String> blocks(TaskListActivity tasks) {
        // The button opens a dialog listing the blocks of the theme, read back as its item texts.
        tasks.findViewById(R.id.btnMoreTask).performClick();
        return AppTestSupport.dialogItems();
    }

    private static void abort(TaskListActivity tasks) {
        RecyclerView pages = (RecyclerView) tasks.vpHorizontal.getChildAt(0);
        pages.findViewHolderForAdapterPosition(tasks.vpHorizontal.getCurrentItem()).itemView.findViewById(R.id.layout).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the abort posted so that the screen shows its finished state.
        AppTestSupport.idle();
    }

    @Test
    public void tasksOfAThemeAreAnsweredAndFinishedWithTheirErrorsInColour() {
        openTasks();
        TaskListActivity tasks = chooseTheme(3);
        TextView title = tasks.findViewById(R.id.txtTaskTitle);
        // Theme 3 has 12 tasks, all still open.
        assertEquals("Осталось 12 из 12", title.getText().toString());
        assertEquals(" РЕШАЕМ Т.3", tasks.getSupportActionBar().getTitle().toString());

        // One wrong answer, at task 5 (index 4).
        for (int i = 0; i < 12; i++) answer(tasks, i != 4);

        assertEquals("Ошибок 1 из 12", title.getText().toString());
        assertEquals(" ЗАВЕРШЕНО Т.3", tasks.getSupportActionBar().getTitle().toString());
        // A finished theme with an error turns the title red, marks the strip red at the wrong
        // task and green at the right ones, checked here at both ends.
        assertEquals(Color.RED, ((ColorDrawable) title.getBackground()).getColor());
        assertEquals(Color.RED, stripColor(tasks, 4));
        assertEquals(Color.GREEN, stripColor(tasks, 0));
        assertEquals(Color.GREEN, stripColor(tasks, 11));
    }

    @Test
    public void aSecondQuickTapInTheAnswerDialogIsDropped() {
        openTasks();
        TaskListActivity tasks = chooseTheme(1);
        RecyclerView pages = (RecyclerView) tasks.vpHorizontal.getChildAt(0);
        pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout).performClick();
        int right = tasks.listExamViewModel.get(0).getRight();
        // A wrong pick followed at once by the right one; the stored answer must not be the right
        // one, so the second tap was dropped.
        AppTestSupport.pickWrongThenRightAtOnce(right);

        assertNotEquals(right, tasks.listExamViewModel.get(0).getUser());
    }

    @Test
    public void clockLeftTwiceGoesOnFromWhereItFirstStopped() throws Exception {
        openTasks();
        androidFunction.getHref(AppTestSupport.linkTexts(activity, "PDD/contentsThemesLimited.htm").get(0));
        ActivityController<TaskListActivity> tasks = Robolectric.buildActivity(TaskListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        TextView clock = tasks.get().findViewById(R.id.txtTaskTime);

        tasks.pause().stop();
        // Real time spent while the screen is stopped must not be added to the task clock.
        Thread.sleep(2500);
        tasks.restart().resume().pause().stop();
        tasks.restart().resume();
        clock.performClick();
        AppTestSupport.idle();

        // After leaving and returning twice and tapping the clock, the display still reads "0:00".
        assertEquals("0:00", clock.getText().toString());
    }

    @Test
    public void taskRowsSplitIntoBlocksOfTwentyWithASmallRestMerged() {
        openTasks();
        // Themes 1, 2 and 3 now hold 12, 45 and 47 rows.
        AppTestSupport.useDatabase(activity, 12, 45, 47);

        TaskListActivity tasks = chooseTheme(1);
        assertEquals(12, tasks.listExamViewModel.size());
        abort(tasks);
        // Twelve rows fit in one block, so the button for more blocks is hidden.
        assertEquals(View.GONE, tasks.findViewById(R.id.btnMoreTask).getVisibility());

        tasks = chooseTheme(2);
        assertEquals(20, tasks.listExamViewModel.size());
        abort(tasks);
        // 45 rows give 20 and a rest of 25: the rest of 5 is merged into the second block rather
        // than kept as a third.
        assertEquals(List.of("1) с 1 по 20", "2) с 21 по 45"), blocks(tasks));
        AlertDialog dialog = latestDialog();
        // Picking the second block and accepting loads its 25 rows.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertEquals(25, tasks.listExamViewModel.size());

        tasks = chooseTheme(3);
        abort(tasks);
        // 47 rows leave a rest of 7, which is kept as a block of its own, covering rows 41 to 47.
        assertEquals(List.of("1) с 1 по 20", "2) с 21 по 40", "3) с 41 по 47"), blocks(tasks));
    }
}
