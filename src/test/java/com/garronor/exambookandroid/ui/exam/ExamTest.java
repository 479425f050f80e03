/*
 * Robolectric tests of the exam flow built on a few helpers. settings() fills the settings dialog
 * reached from InstructFragment and accepts it, start() presses the start button and returns the
 * ExamFragment, and answer() taps the page on screen and picks an answer through AppTestSupport.
 * Tests read the exam's own fields, such as numTicket, listExamViewModel, isConfirmExam, primary
 * and secondary, and check the action-bar title and header text. The main looper is advanced by
 * hand so that pager scrolls and the clock run; one test drives ExamTimer alone.
 */
package com.garronor.exambookandroid.ui.exam;

import static com.garronor.exambookandroid.AppTestSupport.latestDialog;
import static com.garronor.exambookandroid.AppTestSupport.layout;
import static com.garronor.exambookandroid.AppTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garronor.exambookandroid.AppTestSupport;
import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.MainActivity;
import com.garronor.exambookandroid.ui.exam_task.ExamViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExamTest {

    /**
     * Set by settings() and by tests that start the app themselves, then used by the helpers;
     * settings() starts a fresh activity on each call, so a test starting two exams runs them in
     * separate activities.
     */
    private MainActivity activity;

    /** Opens the exam's instructions and its settings dialog, sets it as a user does and accepts. */
    private InstructFragment settings(boolean confirm, boolean stopOnFail, boolean manual, int block, int progress) {
        activity = AppTestSupport.startMain();
        InstructFragment instruct = (InstructFragment) open(activity, R.id.nav_exam_instruct);
        instruct.getView().findViewById(R.id.btnExamSettings).performClick();
        AlertDialog form = latestDialog();
        ((RadioButton) ((RadioGroup) form.findViewById(R.id.categorRadioGroup)).getChildAt(0)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.confirmCheckBox)).setChecked(confirm);
        ((CheckBox) form.findViewById(R.id.errorCheckBox)).setChecked(stopOnFail);
        ((CheckBox) form.findViewById(R.id.manualCheckBox)).setChecked(manual);
        // The ticket block and seek bar count only in manual mode. The tests pair block 2 and
        // progress 3 with ticket 24, and block 3 and progress 9 with ticket 40; both fit block ×
        // 10 + progress + 1.
        if (manual) {
            ((RadioButton) ((RadioGroup) form.findViewById(R.id.numTicketRadioGroup)).getChildAt(block)).setChecked(true);
            ((SeekBar) form.findViewById(R.id.seekBar)).setProgress(progress);
        }
        // Accepting is what saves the settings; the layout after it lets the dialog close and the
        // fragment settle.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layout(activity);
        return instruct;
    }

    private ExamFragment start(InstructFragment instruct) {
        instruct.getView().findViewById(R.id.btnExamStart).performClick();
        layout(activity);
        return (ExamFragment) AppTestSupport.current(activity);
    }

    /** Taps the question on screen and answers it, right or wrong; in confirm mode accepts. */
    private void answer(ExamFragment exam, boolean right) {
        // The index is read before the tap so the model checked is the one on screen, not the page
        // the pager moves to after the answer.
        int index = exam.vpHorizontal.getCurrentItem();
        tapQuestion(exam);
        AlertDialog dialog = latestDialog();
        ExamViewModel model = exam.listExamViewModel.get(index);
        AppTestSupport.pickAnswer(model.getRight(), right);
        // In confirm mode a pick waits for the positive button; otherwise the dialog closes by
        // itself, and the helper waits until it has.
        if (exam.isConfirmExam) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else AppTestSupport.waitFor(() -> !dialog.isShowing());
        AppTestSupport.idle();
    }

    /** Lets the pager scroll to its question, then taps it. */
    private void tapQuestion(ExamFragment exam) {
        // Half a second of main-looper time lets the pager finish scrolling to the current
        // question before its page is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layout(activity);
        // The pager's first child is taken as the RecyclerView holding its pages; a view holder
        // exists only for a laid-out page, hence the layout just before.
        RecyclerView pages = (RecyclerView) exam.vpHorizontal.getChildAt(0);
        pages.findViewHolderForAdapterPosition(exam.vpHorizontal.getCurrentItem()).itemView.findViewById(R.id.layout).performClick();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private String examTitle(ExamFragment exam) {
        return ((TextView) exam.getView().findViewById(R.id.txtExamTitle)).getText().toString();
    }

    @Test
    public void instructionTabsLoadTheirPages() throws Exception {
        activity = AppTestSupport.startMain();
        Fragment instruct = open(activity, R.id.nav_exam_instruct);
        ViewPager pager = instruct.getView().findViewById(R.id.view_pager);

        // The two tabs carry fixed titles, and each tab's WebView must have loaded its own asset
        // page.
        assertEquals("Компьютер", pager.getAdapter().getPageTitle(0));
        assertEquals("Смартфон", pager.getAdapter().getPageTitle(1));
        String[] pages = {"Instruct/InstructMSK.htm", "Instruct/InstructAndroid.htm"};
        for (int i = 0; i < 2; i++) {
            WebView web = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView().findViewById(R.id.web_view);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            String text = new String(activity.getAssets().open(pages[i]).readAllBytes(), "UTF-8");
            // Both instruction pages state the exam's size and length, which the later tests rely
            // on: 20 questions and 20 minutes.
            assertTrue(text.contains("20 вопросов") && text.contains("20 минут"));
        }
    }

    @Test
    public void settingsSavedOnAcceptAreTheOnesTheExamUses() {
        // Confirm mode, manual choice of block 2 and progress 3.
        ExamFragment exam = start(settings(true, false, true, 2, 3));

        // The dialog's values are stored under these keys in "fileSettings"; -1 shows a missing
        // key.
        assertEquals(3, activity.getSharedPreferences("fileSettings", 0).getInt("seekProgressExam", -1));
        assertEquals(2, activity.getSharedPreferences("fileSettings", 0).getInt("blockIndexExam", -1));
        assertEquals(24, exam.numTicket);
        assertEquals(20, exam.listExamViewModel.size());
        for (int i = 0; i < 20; i++) {
            // Ticket 24, folded behind the licence: (24 - 1) % 3 + 1 = 3.
            assertEquals(3, exam.listExamViewModel.get(i).getCard());
            assertEquals(i + 1, exam.listExamViewModel.get(i).getNumbers_in_card());
        }
        assertTrue(exam.isConfirmExam);
        // The title while the exam is running.
        assertEquals("   ИДЕТ ЭКЗАМЕН!", title());
        assertEquals("Осталось 20 из 20", examTitle(exam));
        // Only the minutes and the first digit of the seconds are checked, so the clock may
        // already have moved a little.
        assertTrue(((TextView) exam.getView().findViewById(R.id.txtExamTime)).getText().toString().startsWith("20:0"));
    }

    @Test
    public void examAnsweredAllRightPasses() {
        // Direct mode, automatic ticket: twenty right answers pass with no errors.
        ExamFragment exam = start(settings(false, false, false, 0, 0));
        for (int i = 0; i < 20; i++) answer(exam, true);

        assertEquals(" ЭКЗАМЕН СДАН!", title());
        assertEquals("Ошибок 0 из 20", examTitle(exam));
    }

    @Test
    public void examWithThreeErrorsFails() {
        ExamFragment exam = start(settings(true, false, false, 0, 0));
        // Wrong answers at questions 1, 6 and 11, one in each of three blocks of five, give three
        // errors and a fail.
        for (int i = 0; i < 20; i++) answer(exam, i != 0 && i != 5 && i != 10);

        assertEquals(" ЭКЗАМЕН НЕ СДАН!", title());
        assertEquals("Ошибок 3 из 20", examTitle(exam));
    }

    @Test
    public void oneErrorAddsFiveQuestionsFromAnotherTicketAndTheContinueNotice() {
        ExamFragment exam = start(settings(true, false, false, 0, 0));
        // One wrong answer at question 8 (index 7) lies in the block of questions 6 to 10.
        for (int i = 0; i < 20; i++) answer(exam, i != 7);

        assertEquals(activity.getString(R.string.exam_continue_message), AppTestSupport.dialogMessage());
        // Five questions are added: 25 entries, with five still to answer.
        assertEquals(25, exam.listExamViewModel.size());
        assertEquals("Осталось 5 из 25", examTitle(exam));
        for (int i = 20; i < 25; i++) {
            assertNotEquals(exam.listExamViewModel.get(5).getCard(), exam.listExamViewModel.get(i).getCard());
            // The added questions repeat numbers 6 to 10 (i = 20 gives 6, i = 24 gives 10) but
            // come from a card other than the one question 6 came from.
            assertEquals(i - 14, exam.listExamViewModel.get(i).getNumbers_in_card());
        }
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering the five extra questions right passes with one error out of 25.
        for (int i = 0; i < 5; i++) answer(exam, true);

        assertEquals(" ЭКЗАМЕН СДАН!", title());
        assertEquals("Ошибок 1 из 25", examTitle(exam));
    }

    @Test
    public void aSecondQuickTapInTheDirectAnswerDialogIsDropped() {
        ExamFragment exam = start(settings(false, false, false, 0, 0));
        tapQuestion(exam);
        int right = exam.listExamViewModel.get(0).getRight();
        // A wrong pick followed at once by the right one; the stored answer must not be the right
        // one, so the second tap was dropped.
        AppTestSupport.pickWrongThenRightAtOnce(right);

        assertNotEquals(right, exam.listExamViewModel.get(0).getUser());
    }

    @Test
    public void abortButtonAndEndOfTimeAbortTheExam() {
        ExamFragment exam = start(settings(true, false, false, 0, 0));
        answer(exam, true);
        tapQuestion(exam);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();

        assertEquals(" ЭКЗАМЕН ПРЕРВАН!", title());
        // After one right answer, the 19 questions left unanswered count as errors.
        assertEquals("Ошибок 19 из 20", examTitle(exam));

        exam = start(settings(true, false, false, 0, 0));
        answer(exam, true);
        // Twenty-one minutes of looper time runs past the 20-minute limit, which aborts the exam
        // with the same count and disables the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));

        assertEquals(" ЭКЗАМЕН ПРЕРВАН!", title());
        assertEquals("Ошибок 19 из 20", examTitle(exam));
        assertFalse(exam.getView().findViewById(R.id.txtExamTime).isEnabled());
    }

    @Test
    public void stopOnFailAbortsAtTwoErrorsInABlockOrThreeInAll() {
        ExamFragment exam = start(settings(true, true, false, 0, 0));
        // Errors at questions 1 and 3 fall in the same block of five, so the second one aborts the
        // exam.
        answer(exam, false);
        answer(exam, true);
        assertEquals("   ИДЕТ ЭКЗАМЕН!", title());
        answer(exam, false);
        assertEquals(" ЭКЗАМЕН ПРЕРВАН!", title());

        exam = start(settings(true, true, false, 0, 0));
        for (int i = 0; i < 11; i++) {
            // Errors at questions 1, 6 and 11 are one per block, so the exam runs on until the
            // third error overall aborts it.
            answer(exam, i != 0 && i != 5 && i != 10);
            if (i < 10) assertEquals("   ИДЕТ ЭКЗАМЕН!", title());
        }
        assertEquals(" ЭКЗАМЕН ПРЕРВАН!", title());
    }

    @Test
    public void ticketsFoldIntoOneToThreeBehindTheLicence() {
        ExamFragment exam = start(settings(true, false, true, 3, 9));
        // Manual block 3 and progress 9 choose ticket 40, which folds to card (40 - 1) % 3 + 1 = 1
        // for every question.
        assertEquals(40, exam.numTicket);
        for (ExamViewModel model : exam.listExamViewModel) assertEquals(1, model.getCard());

        exam = start(settings(true, false, false, 0, 0));
        for (int i = 0; i < 4; i++) {
            // In automatic mode the first four entries of primary and secondary each name a card
            // from 1 to 3, and the two differ at each index.
            int primary = Integer.parseInt(exam.primary[i]);
            int secondary = Integer.parseInt(exam.secondary[i]);
            assertTrue(primary >= 1 && primary <= 3 && secondary >= 1 && secondary <= 3);
            assertNotEquals(primary, secondary);
        }
    }

    @Test
    public void clockShowsTheTimeTakenAfterAPause() {
        activity = AppTestSupport.startMain();
        TextView clock = new TextView(activity);
        // The timer is driven on its own with a no-op callback and a bare TextView as its display.
        ExamTimer timer = new ExamTimer(() -> { }, clock);
        // Before it is started, the display already reads the full 20 minutes.
        assertEquals("20:00", clock.getText().toString());

        timer.ResetTimer(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // After 65 s the display reads one second more than 20:00 - 65 s = 18:55.
        assertEquals("18:56", clock.getText().toString());
        timer.PauseTimer();

        // Pausing switches the display to the time taken, 65 s shown as 01:05.
        assertEquals("01:05", clock.getText().toString());
    }
}
