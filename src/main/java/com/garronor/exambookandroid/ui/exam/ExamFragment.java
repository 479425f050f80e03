/*
 * Runs a timed exam of twenty questions: four card ids are drawn, five questions per card are read
 * from the task table into listExamViewModel, and a ViewPager2 pages through them while a numbered
 * strip marks which questions are still open. Tapping a page opens a dialog, and the chosen answer
 * goes through AcceptAnswer, which greys that number, moves to the next open question and may end
 * the exam early. AbortExam grades the answers. If the base twenty pass with one or two flawed
 * blocks, it appends five extra questions per such block from the secondary cards and restarts the
 * timer; otherwise it colors every number and rebuilds the pager without a tap listener. Landscape
 * hides the header and strip and turns answer confirmation off.
 */
package com.garronor.exambookandroid.ui.exam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.DBHelper;
import com.garronor.exambookandroid.ui.GrecaA;
import com.garronor.exambookandroid.ui.exam_task.ExamAdapter;
import com.garronor.exambookandroid.ui.exam_task.ExamViewModel;
import com.garronor.exambookandroid.ui.exam_task.HorizontalListViewAdapter;

import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the timer callback, which ends the exam as interrupted when time runs out, and as the
 * strip callback, which moves the pager to a tapped number.
 */
public class ExamFragment extends Fragment implements ExamTimer.ICallback, HorizontalListViewAdapter.IHorizontalCallback {

    TextView txtExamTitle, txtExamTime;
    ViewPager2 vpHorizontal;
    ExamAdapter examAdapter;
    HorizontalListViewAdapter numericAdapter;
    ExamTimer timer;
    /**
     * The base exam is four blocks of five questions, one block per card in primary; the number
     * strip starts with this many items.
     */
    final int COUNT_BASE_QUERIES = 20;
    /**
     * Random card ids are drawn from 1 to this value inclusive.
     */
    final int COUNT_TOTAL_TICKETS = 40;
    SharedPreferences mSettings;
    /**
     * isConfirm keeps the saved confirmation preference while landscape forces isConfirmExam to
     * false, so portrait can restore it.
     */
    boolean isErrorExam, isConfirmExam, isManualExam, isConfirm;
    /**
     * addCount is the number of base blocks with at least one error, set in AbortExam and later
     * used to size the extra round and its timer.
     */
    int categoryIndex, numTicket, addCount;
    private Cursor cursor;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Holds the twenty base questions, and AbortExam's extra round appends to it. Pager pages and
     * strip items share these indexes.
     */
    ArrayList<ExamViewModel> listExamViewModel = new ArrayList<ExamViewModel>();
    /**
     * primary[i] is the card for block i. secondary[i] is a different card used if block i needs
     * extra questions, and it is set to "" when block i had no errors.
     */
    String[] primary = new String[4];
    String[] secondary = new String[4];
    /**
     * mPos is the page where a user drag began, and mPoscall is the page selected during that
     * drag. Both are -1 when no swipe is being tracked.
     */
    int mPoscall = -1;
    int mPos = -1;
    ActionBar actionBar;
    ColorDrawable colorDrawable;

    @Override
    public void callbackTimeFinish() {
        // Open answer dialogs are closed first so no answer can be accepted after the time is up.
        if (alert != null)
            alert.dismiss();
        if (alertContinue != null)
            alertContinue.dismiss();
        AbortExam(true);
    }

    @Override
    public void callbackHorizontalClick(int index) {
        vpHorizontal.setCurrentItem(index);
    }

    private void callbackTapAnswer(View v, int index) {

        // A disabled strip item means the question is already answered (or the exam is over), so
        // taps on it open no dialog.
        if (!numericAdapter.getItemEnabled(index))
            return;

        if (isConfirmExam) {
            ChoiceAnswerConfirm(index);
        } else {
            ChoiceAnswerNotConfirm(index);
        }
    }

    /**
     * Loads the extra round. It counts non-empty entries in the given card array, adds five strip
     * items per entry, appends those cards' questions and jumps to the last page. Example: {"",
     * "17", "", "3"} gives q = 2, so ten new items are added.
     */
    private void NextModel(String[] primary) {
        int q = 0;

        for (int i = 0; i < primary.length; i++)
            if (!primary[i].trim().isEmpty()) {
                q++;
            }

        numericAdapter.addListItems(q * 5, this);
        populateList(primary);
        examAdapter.notifyDataSetChanged();

        vpHorizontal.setCurrentItem(listExamViewModel.size() - 1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_exam, container, false);
        // Keeps this fragment instance when the activity is recreated, so the exam state and list
        // survive.
        setRetainInstance(true);
        txtExamTitle = root.findViewById(R.id.txtExamTitle);

        txtExamTime = root.findViewById(R.id.txtExamTime);
        timer = new ExamTimer(this, txtExamTime);
        txtExamTime.setOnClickListener(ProceedTime);

        SharedPreferences settings = getActivity().getSharedPreferences("fileSettings", Context.MODE_PRIVATE);

        categoryIndex = settings.getInt("categoryIndexExam", 0);
        isErrorExam = settings.getBoolean("isErrorExam", false);
        isConfirmExam = settings.getBoolean("isConfirmExam", false);
        isManualExam = settings.getBoolean("isManualExam", false);

        // The manual ticket number combines two saved controls: block index 2 and seek progress 4
        // give 2 * 10 + 4 + 1 = 25.
        numTicket = settings.getInt("blockIndexExam", 0) * 10 + settings.getInt("seekProgressExam", 0) + 1;

        GenQuery(primary, secondary);

        populateList(primary);

        ExamAdapter.RecyclerViewClickListener listener = (v, position) -> callbackTapAnswer(v, position);
        examAdapter = new ExamAdapter(listener, this.getContext(), listExamViewModel);

        vpHorizontal = root.findViewById(R.id.vp_horizontal);
        vpHorizontal.setAdapter(examAdapter);
        vpHorizontal.registerOnPageChangeCallback(onPageChangeCallback);

        numericAdapter = root.findViewById(R.id.horizontal_listview);
        numericAdapter.addListItems(COUNT_BASE_QUERIES, this);

        int total = listExamViewModel.size();
        // Nothing is answered yet, so the remaining count equals the total.
        int answer = total;

        String TextTitle = String.format("Осталось %s из %s", answer, total);
        txtExamTitle.setText(TextTitle);
        timer.ResetTimer(COUNT_BASE_QUERIES);

        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("   ИДЕТ ЭКЗАМЕН!");
        colorDrawable = new ColorDrawable(Color.parseColor("#0F9D58"));
        actionBar.setBackgroundDrawable(colorDrawable);

        int orientation = getResources().getConfiguration().orientation;

        isConfirm = isConfirmExam;

        // Calling Init for the opposite orientation first and then the real one makes isConfirm
        // hold the saved preference, while isConfirmExam matches the current orientation. In
        // portrait, the landscape pass saves the preference and clears it, and the portrait pass
        // restores it.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Init(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            Init(Configuration.ORIENTATION_PORTRAIT);
        }

        Init(orientation);

        return root;
    }

    /**
     * Fills one card id per block. primary gets the manual ticket or a random 1..40, and secondary
     * gets a random id different from primary's in the same block. When GrecaA.IsCorrect() is
     * false, every id is folded into 1..3, so 17 becomes (17 - 1) % 3 + 1 = 2.
     */
    private void GenQuery(String[] primary, String[] secondary) {

        Random rand = new Random(System.currentTimeMillis());
        int idZero, idOne;

        for (int i = 0; i < primary.length; i++) {

            if (isManualExam) {
                idZero = numTicket;

                if (!GrecaA.IsCorrect()) {
                    idZero -= 1;
                    idZero = idZero % 3 + 1;
                }
            } else {
                idZero = rand.nextInt(COUNT_TOTAL_TICKETS) + 1;

                if (!GrecaA.IsCorrect()) {
                    idZero -= 1;
                    idZero = idZero % 3 + 1;
                }
            }

            // Re-draws until the card differs from primary's, so an extra block never repeats the
            // card it replaces.
            do {
                idOne = rand.nextInt(COUNT_TOTAL_TICKETS) + 1;
                if (!GrecaA.IsCorrect()) {
                    idOne -= 1;
                    idOne = idOne % 3 + 1;
                }

            } while (idOne == idZero);

            primary[i] = String.valueOf(idZero);
            secondary[i] = String.valueOf(idOne);
        }
    }

    /**
     * Appends, for each non-empty card id, that card's questions whose numbers_in_card fall in
     * that block's window. Because the window depends on the array position i, an extra block for
     * block i takes the same question numbers from the replacement card.
     */
    private void populateList(String[] primary) {

        dbHelper = new DBHelper(this.getContext());
        dbHelper.copyDataBase();

        db = dbHelper.openDataBase();

        for (int i = 0; i < primary.length; i++) {

            // Blank entries are the error-free blocks cleared in AbortExam; they get no extra
            // questions.
            if (primary[i].trim().isEmpty())
                continue;

            String sql = "SELECT * FROM task WHERE ";

            sql += String.format("card=? AND numbers_in_card >= ? AND numbers_in_card <= ? ");

            // Category 0 keeps task types containing AB, and any other index keeps those
            // containing CD.
            if (categoryIndex == 0)
                sql += "AND task_type LIKE '%AB%' ";
            else
                sql += "AND task_type LIKE '%CD%' ";

            sql += "ORDER BY numbers_in_card, task_type ASC";

            // Block i reads numbers_in_card i*5+1 to i*5+5. For example, block 2 of card
            // primary[2] gives questions 11..15.
            cursor = db.rawQuery(sql, new String[] {primary[i], String.valueOf(i * 5 + 1), String.valueOf(i * 5 + 5)});

            ExamViewModel model;
            if (cursor.moveToFirst()) {
                do {
                    int idx = cursor.getColumnIndex("id_task");
                    int iId_task = cursor.getInt(idx);

                    model = new ExamViewModel();

                    for (int j = 0; j < cursor.getColumnCount(); j++) {

                        if (cursor.getColumnName(j).equals("card")) {
                            model.setCard(cursor.getInt(j));
                            continue;
                        }
                        if (cursor.getColumnName(j).equals("numbers_in_card")) {
                            model.setNumbers_in_card(cursor.getInt(j));
                            continue;
                        }
                        if (cursor.getColumnName(j).equals("text")) {
                            model.setQuery(cursor.getString(j));
                            continue;
                        }
                        // The digits in the column name choose the answer slot, counting from 1.
                        // For example, a column named answer3 fills slot 2.
                        if ((cursor.getColumnName(j).toLowerCase().contains("answer")) && !cursor.getColumnName(j).isEmpty()) {
                            String columnName = cursor.getColumnName(j);

                            Pattern p = Pattern.compile("\\d+");
                            Matcher m = p.matcher(columnName);
                            m.find();
                            String result = m.group();

                            model.setAnswers(Integer.parseInt(result) - 1, cursor.getString(j));

                            continue;
                        }
                        if (cursor.getColumnName(j).equals("image")) {
                            if (cursor.getBlob(j) != null) {
                                byte[] arr = cursor.getBlob(j);
                                // The cast keeps only the low eight bits of the id, so id 300
                                // gives 44.
                                byte bId = (byte) (iId_task);

                                // Первые 10 байт изображения закодированы id задачи
                                for (int k = 0; k < 10; k++)
                                    arr[k] ^= bId;

                                model.setImage(BitmapFactory.decodeByteArray(arr, 0, arr.length));
                            }
                            continue;
                        }
                        if (cursor.getColumnName(j).equals("comment")) {
                            model.setComment(cursor.getString(j));
                            continue;
                        }
                        if (cursor.getColumnName(j).equals("right")) {
                            model.setRight(cursor.getInt(j));
                            continue;
                        }
                        if (cursor.getColumnName(j).equals("task_type")) {
                            model.setTask_type(cursor.getString(j));
                            continue;
                        }
                    }
                    listExamViewModel.add(model);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        dbHelper.close();
    }

    /**
     * Shows the confirm-mode dialog. A choice is only marked until Принять passes it to
     * AcceptAnswer; Отмена closes the dialog without recording anything, and Прервать ends the
     * exam as interrupted.
     */
    private void ChoiceAnswerConfirm(int index) {

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        TextView tv = new TextView(this.getContext());
        tv.setText("Ваш ответ:");
        tv.setTextSize(26);
        tv.setPadding(2, 0, 2, 20);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);
        builder.setCancelable(false);

        String[] answer = listExamViewModel.get(index).getAnswers();
        ArrayList<String> strings = new ArrayList<>();

        // Choices are counted up to the first blank answer, so a question with three filled
        // answers gets three rows, even if a later slot has text.
        for (int j = 0; j < answer.length; j++)
            if (!answer[j].trim().isEmpty()) {
                strings.add(answer[j]);
            } else
                break;

        CharSequence[] items = new CharSequence[strings.size()];

        // Rows show only the number of the answer, not its text.
        for (int j = 0; j < items.length; j++)
            items[j] = String.format("Верный ответ %s  ", String.valueOf(j + 1));

        // Row 0 is preselected, so Принять always has a checked position.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });

        builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AlertDialog alert = (AlertDialog) dialog;
                int i = alert.getListView().getCheckedItemPosition();

                // The row position counts from 0, and adding 1 gives the 1-based value stored as
                // the user answer and compared with getRight.
                AcceptAnswer(index, i + 1);
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });

        builder.setNeutralButton("Прервать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AbortExam(true);
            }
        });

        // Stored in the field so Init and callbackTimeFinish can dismiss it.
        alert = builder.create();
        alert.show();

        Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextSize(20);
        positive.setAllCaps(false);
        positive.setTextColor(Color.parseColor("#FF0000"));

        Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextSize(20);
        negative.setAllCaps(false);
        negative.setTextColor(Color.parseColor("#FF0000"));

        Button neutral = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutral.setTextSize(20);
        neutral.setAllCaps(false);
        neutral.setTextColor(Color.parseColor("#FF0000"));
    }

    /**
     * Shows the no-confirm dialog used when confirmation is off or in landscape. It has no accept
     * button; a tap on a row is the answer and is delivered through handler after a short delay.
     */
    private void ChoiceAnswerNotConfirm(int index) {

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom);

        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        TextView tv = new TextView(this.getContext());
        tv.setText("Ваш ответ:");
        tv.setTextSize(26);
        tv.setPadding(2, 0, 2, 20);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);
        builder.setCancelable(false);

        String[] answer = listExamViewModel.get(index).getAnswers();
        ArrayList<String> strings = new ArrayList<>();

        for (int j = 0; j < answer.length; j++)
            if (!answer[j].trim().isEmpty()) {
                strings.add(answer[j]);
            } else
                break;

        CharSequence[] items = new CharSequence[strings.size()];

        for (int j = 0; j < items.length; j++)
            items[j] = String.format("Верный ответ %s  ", String.valueOf(j + 1));

        // With no preselection the tap itself is the answer. Cancel and abort are disabled so the
        // dialog can't close during the delay, and while they are, a second tap is dropped.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (!alert.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled())
                    return;

                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);

                // Небольшая задержка, чтобы был виден выбранный вариант
                Thread sleepThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                            // arg1 carries the question index and arg2 the 0-based row. The
                            // handler's callback then runs AcceptAnswer, dismisses the dialog and
                            // re-enables its buttons.
                            Message msg = handler.obtainMessage(0, index, item);
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                        }
                    }
                };
                sleepThread.setPriority(Thread.MAX_PRIORITY);
                sleepThread.start();
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        builder.setNeutralButton("Прервать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                AbortExam(true);
            }
        });

        alert = builder.create();
        alert.show();

        Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextSize(20);
        negative.setAllCaps(false);
        negative.setTextColor(Color.parseColor("#FF0000"));

        Button neutral = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutral.setTextSize(20);
        neutral.setAllCaps(false);
        neutral.setTextColor(Color.parseColor("#FF0000"));
    }

    /**
     * Announces the extra round. The timer was paused by AbortExam and restarts only when
     * Продолжить is pressed, with five per extra question block, on the same scale as the initial
     * ResetTimer(COUNT_BASE_QUERIES).
     */
    private void MessageExamContinue() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        TextView tv = new TextView(this.getContext());
        tv.setText(R.string.exam_continue_title);
        tv.setTextSize(20);
        tv.setPadding(1, 70, 0, 0);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);
        builder.setMessage(R.string.exam_continue_message);
        builder.setNegativeButton("Продолжить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                timer.ResetTimer(addCount * 5);
            }
        });

        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();

        TextView textView = alert.findViewById(android.R.id.message);
        textView.setTextSize(20);

        Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextSize(20);
        negative.setTextColor(Color.parseColor("#FF0000"));
        negative.setAllCaps(false);
    }

    /**
     * Completes a forward swipe by skipping answered pages. It tests pages from mPos + 1 onward,
     * wrapping past the end, and stops at the first enabled one. With 20 pages and mPos 19, it
     * checks page 0 first.
     */
    private void NextQuery() {
        int total = listExamViewModel.size();
        int j, i;

        for (i = 0; i < total; i++) {
            j = (mPos + 1 + i) % total;  // Индекс следующего, но зациклен по кругу!!!

            if (numericAdapter.getItemEnabled(j)) {
                vpHorizontal.setCurrentItem(j);
                break;
            }
        }
        // Reset after the jump, so the page change caused by setCurrentItem does not start another
        // skip.
        mPoscall = -1;
        mPos = -1;
    }

    /**
     * Backward counterpart of NextQuery. It tests mPos - 1, mPos - 2, and so on, adding total when
     * the index goes below zero, so with mPos 0 it starts at the last page.
     */
    private void PreviousQuery() {
        int total = listExamViewModel.size();
        int j, i;

        for (i = 0; i < total; i++) {
            j = (mPos - i - 1);  // Индекс предыдущего, но зациклен по кругу!!!

            if (j < 0)
                j += total;

            if (numericAdapter.getItemEnabled(j)) {
                vpHorizontal.setCurrentItem(j);
                break;
            }
        }
        mPoscall = -1;
        mPos = -1;
    }

    /**
     * The last answer dialog created; callbackTimeFinish, Init and handler all act on it.
     */
    AlertDialog alert = null;
    AlertDialog alertContinue = null;

    /**
     * Records the 1-based answer and disables its strip item. It then moves to the next enabled
     * question after index, counts the enabled items that remain, and ends the exam when none are
     * left or when error checking is on and the current answers already fail.
     */
    private void AcceptAnswer(int index, int value) {

        listExamViewModel.get(index).setUser(value);
        numericAdapter.setItemSettings(index, Color.LTGRAY, false);

        boolean bLocked = true;
        for (int i = 0, total = listExamViewModel.size(); i < total; i++) {
            int j = (index + 1 + i) % total;

            if (numericAdapter.getItemEnabled(j)) {
                vpHorizontal.setCurrentItem(j);
                bLocked = false;
                break;
            }
        }
        int current = 0;
        for (int i = 0, total = listExamViewModel.size(); i < total; i++) {

            if (numericAdapter.getItemEnabled(i))
                current++;
        }

        int answer = current;
        int total = listExamViewModel.size();

        // During the extra round, the denominator shows only the extra questions. For example, 30
        // questions show as "out of 10".
        if (total > COUNT_BASE_QUERIES)
            total -= COUNT_BASE_QUERIES;

        String TextTitle = String.format("Осталось %s из %s", answer, total);
        txtExamTitle.setText(TextTitle);

        // With error checking off, current_error stays true, so only answering every question ends
        // the exam.
        boolean current_error = true;

        if (isErrorExam) {
            current_error = CurrentControlError();
        }

        if (bLocked) {
            AbortExam(false);
        } else {
            if (!current_error)
                AbortExam(true);
        }
    }

    /**
     * Grades the exam. isPreAbort true means interrupted, by time, by Прервать, or by an early
     * failure; it skips the extra-round branch and labels the result as interrupted. With
     * isPreAbort false, passing base answers with one or two flawed blocks start the extra round
     * instead of finishing.
     */
    private void AbortExam(boolean isPreAbort) {

        timer.PauseTimer();
        int totalTicket = listExamViewModel.size();

        boolean current_exam = CurrentControlError();

        if (!isPreAbort) {
            int[] errors = new int[totalTicket / 5];
            addCount = errors.length;

            if (totalTicket == COUNT_BASE_QUERIES) {
                for (int i = 0; i < totalTicket; i++) {
                    // An unanswered question has user value 0, so it counts as an error here
                    // unless its right value is also 0.
                    if (listExamViewModel.get(i).getUser() != listExamViewModel.get(i).getRight())
                        errors[i / 5]++;
                }

                for (int i = 0; i < errors.length; i++) {
                    // Clears the replacement card of a block with no errors, so NextModel loads
                    // extra questions only for flawed blocks. Errors {1,0,2,0} leave addCount 2
                    // and keep secondary[0] and secondary[2].
                    if (errors[i] == 0) {
                        secondary[i] = "";
                        addCount -= 1;
                    }
                }
            }

            // Because the check requires exactly the base size, this branch runs at most once.
            // Once extras are appended, the next call grades the whole exam.
            if (current_exam && (addCount > 0 && addCount < 3) && totalTicket == COUNT_BASE_QUERIES) {
                MessageExamContinue();
                NextModel(secondary);
                int answer = addCount * 5;
                int total = totalTicket + addCount * 5;
                String TextTitle = String.format("Осталось %s из %s", answer, total);
                txtExamTitle.setText(TextTitle);
                return;
            }
        }

        // The count starts at all questions and drops only for correct answers, so unanswered
        // questions count as errors.
        int iError = totalTicket;

        for (int i = 0; i < totalTicket; i++) {
            listExamViewModel.get(i).setStopingExam(true);

            int iUser = listExamViewModel.get(i).getUser();
            int iRight = listExamViewModel.get(i).getRight();

            // Unanswered questions are marked yellow, correct green, and wrong red. All items are
            // re-enabled so every page can be reviewed.
            if (iUser == 0) {
                numericAdapter.setItemSettings(i, Color.YELLOW, true);
                continue;
            }

            if (iUser == iRight) {
                iError--;
                numericAdapter.setItemSettings(i, Color.GREEN, true);
            } else {
                numericAdapter.setItemSettings(i, Color.RED, true);
            }
        }

        vpHorizontal.setCurrentItem(0, true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        String TextTitle = String.format("Ошибок %s из %s", iError, totalTicket);
        txtExamTitle.setText(TextTitle);
        // A disabled time label marks the exam as over. handler checks it to drop a late tap, and
        // it also stops ProceedTime from firing.
        txtExamTime.setEnabled(false);

        if (!isPreAbort) {

            if (current_exam) {
                txtExamTitle.setBackgroundColor(Color.parseColor("#0F9D58"));
                actionBar.setTitle(" ЭКЗАМЕН СДАН!");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F9D58")));
            } else {
                txtExamTitle.setBackgroundColor(Color.RED);
                actionBar.setTitle(" ЭКЗАМЕН НЕ СДАН!");
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF0000")));
            }
        } else {
            actionBar.setTitle(" ЭКЗАМЕН ПРЕРВАН!");
            setActionbarTextColor(actionBar, Color.RED);

            // An interrupted exam whose answers so far still pass gets a yellow title with black
            // text; otherwise the title is red.
            if (!current_exam) {
                txtExamTitle.setBackgroundColor(Color.RED);
            } else {
                txtExamTitle.setTextColor(Color.BLACK);
                txtExamTitle.setBackgroundColor(Color.YELLOW);
            }
        }
        // The pager is rebuilt with a null tap listener, so answer dialogs no longer open from the
        // pages.
        examAdapter = new ExamAdapter(null, getContext(), listExamViewModel);
        vpHorizontal.setAdapter(examAdapter);
    }

    /**
     * Returns whether the answers given so far pass. Only answered, wrong questions count. Among
     * the base twenty, a block with two or more errors fails, and more than two errors in total
     * fail. Errors {1,1,0,1} fail by the total, and {2,0,0,0} fail by the block.
     */
    private boolean CurrentControlError() {
        boolean current_exam = true;
        int[] errors = new int[4];
        int count = 0;

        for (int i = 0; i < COUNT_BASE_QUERIES; i++) {
            int iUser = listExamViewModel.get(i).getUser();
            if ((iUser != 0) && (iUser != listExamViewModel.get(i).getRight()))
                errors[i / 5]++;
        }

        for (int i = 0; i < errors.length; i++) {
            if (errors[i] >= 2) {
                current_exam = false;
            }
            count += errors[i];
        }

        if (count > 2) {
            current_exam = false;
        }

        // ========  Дополнительные вопросы  ==========
        int currentCount = listExamViewModel.size();
        // Extra questions start right after the base twenty. A value of 0 means no extra round
        // exists.
        int firstExtra = (currentCount > COUNT_BASE_QUERIES) ? COUNT_BASE_QUERIES : 0;

        if (current_exam && (firstExtra != 0)) {
            // One counter per extra block of five. If any answered extra question is wrong, the
            // exam fails.
            errors = new int[(currentCount - firstExtra) / 5];

            for (int i = firstExtra; i < currentCount; i++) {
                int iUser = listExamViewModel.get(i).getUser();
                if ((iUser != 0) && (iUser != listExamViewModel.get(i).getRight()))
                    errors[(i - firstExtra) / 5]++;
            }
        } else
            return current_exam;

        for (int i = 0; i < errors.length; i++) {
            if (errors[i] > 0)
                return false; // Если в новых вопросах есть ошибка экзамен не сдан!!!
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the timer's countdown is cancelled here; it is not restarted by any code in this
        // class.
        timer.countTimer.cancel();
        FragmentManager myFragmentManager = getActivity().getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, so the count
        // drops to zero and the loop ends after the first pass.
        for (int i = 0; i < myFragmentManager.getBackStackEntryCount(); i++) {
            myFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Puts back the green action bar set in onCreateView, replacing the pass or fail color set
        // by AbortExam.
        colorDrawable = new ColorDrawable(Color.parseColor("#0F9D58"));
        actionBar.setBackgroundDrawable(colorDrawable);
    }

    /**
     * Wraps the current title in one color span that covers the whole text; it must run after
     * setTitle, since it reads the title back.
     */
    private void setActionbarTextColor(ActionBar actionBar, int color) {
        String title = actionBar.getTitle().toString();
        Spannable spannable = new SpannableString(title);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannable);
    }

    ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // A selection is recorded only while a user drag is being tracked, so programmatic
            // jumps made when mPos is -1 are ignored.
            super.onPageSelected(position);
            if (mPos >= 0)
                mPoscall = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);

            int total = listExamViewModel.size();

            if (state == ViewPager2.SCROLL_STATE_SETTLING) {
                // When a drag starts on the last or first page and settles on another page, the
                // pager has wrapped or overscrolled, so tracking is cancelled and no skip runs.
                if (((mPos == (total - 1)) && (mPoscall != (total - 1)))
                        || ((mPos == 0) && (mPoscall != 0)))
                    mPos = -1;
            } else if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                // The page at the start of the drag is the base for the skip done when the pager
                // becomes idle.
                mPos = vpHorizontal.getCurrentItem();
            } else if (state == ViewPager2.SCROLL_STATE_IDLE) {

                // A drag that started on page 0 never triggers a skip, because mPos must be above
                // zero.
                if (mPos > 0) {
                    if (mPoscall > mPos) {   // Свайп вперёд

                        NextQuery();

                    } else if (mPoscall >= 0) {   // Свайп назад

                        // If the drag returned to the starting page, mPoscall equals mPos and no
                        // skip runs.
                        if (mPoscall < mPos) {

                            PreviousQuery();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The current page is read before Init and restored after it, so rotation keeps the user
        // on the same question.
        int idx = vpHorizontal.getCurrentItem();
        Init(newConfig.orientation);
        vpHorizontal.setCurrentItem(idx, true);
    }

    /**
     * Applies the layout for an orientation. It first dismisses the open answer dialog, because
     * confirmation mode, and with it the kind of dialog, can change.
     */
    private void Init(int orientation) {
        if (alert != null)
            alert.dismiss();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBar.hide();
            txtExamTitle.setVisibility(View.GONE);
            txtExamTime.setVisibility(View.GONE);
            numericAdapter.setVisibility(View.GONE);
            isConfirm = isConfirmExam;
            isConfirmExam = false;  // В горизонтальной ориентации ответ без подтверждения
        } else {
            actionBar.show();
            txtExamTitle.setVisibility(View.VISIBLE);
            txtExamTime.setVisibility(View.VISIBLE);
            numericAdapter.setVisibility(View.VISIBLE);
            isConfirmExam = isConfirm;
        }
    }

    /**
     * Tapping the time label calls the timer's pause and then its start.
     */
    private View.OnClickListener ProceedTime = new View.OnClickListener() {
        public void onClick(View v) {
            timer.Pause();
            timer.StartTimer();
        }
    };

    /**
     * Uses the field alert, i.e. the last dialog created. The buttons are re-enabled before it is
     * dismissed. A tap still pending when the exam has ended (the time ran out) is dropped.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (!txtExamTime.isEnabled())
                return true;
            // arg2 is the 0-based row from the dialog, and adding 1 gives the 1-based value stored
            // as the answer.
            AcceptAnswer(msg.arg1, msg.arg2 + 1);

            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
            alert.dismiss();
            return true;
        }
    });

}
