/*
 * Runs a timed practice session over one theme's tasks. The theme number from the launching intent
 * and the category from saved settings form an SQL query. Its matching rows are cut into blocks of
 * about twenty, and one block at a time is loaded into a ViewPager2 of questions beside a strip of
 * numbered items. Each answer passes through a single-choice dialog, a 300 ms worker thread and a
 * main-thread Handler into AcceptAnswer, which locks that item and moves on. When no item is left
 * open, or the user aborts, AbortTask colors the results. Init builds strQuery, so it must run
 * before any query.
 */
package com.garronor.exambookandroid.ui.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.DBHelper;
import com.garronor.exambookandroid.ui.exam_task.ExamAdapter;
import com.garronor.exambookandroid.ui.exam_task.ExamViewModel;
import com.garronor.exambookandroid.ui.exam_task.HorizontalListViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskListActivity extends AppCompatActivity implements HorizontalListViewAdapter.IHorizontalCallback {

    TextView txtTaskTitle, txtTaskTime;
    /**
     * Strip of numbered items, one per task. An item is enabled while its task is unanswered and
     * disabled once answered, and that enabled state is what callbackTapAnswer, NextQuery,
     * PreviousQuery and AcceptAnswer test.
     */
    HorizontalListViewAdapter numericAdapter;
    Button btnMore;
    ExamAdapter examAdapter;
    ActionBar actionBar;

    private DBHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Shared by every query method: each one reassigns it and closes it before returning.
     */
    private Cursor cursor;
    /**
     * categoryName is compared in Init with the menu category strings to pick the task_type
     * filter; theme holds only the numeric part of the intent extra.
     */
    String theme,categoryName;
    int categoryIndex;
    /**
     * Built by Init with a single placeholder bound to theme. SplitThemeBlocks counts its rows,
     * and populateList appends LIMIT and OFFSET to page through them.
     */
    String strQuery;
    /**
     * Started by a tap on txtTaskTime, restarted by Display for each block, and stopped by
     * AbortTask and onStop.
     */
    TimerTextHelper clock;
    /**
     * Tasks of the block on screen. An index here is also the ViewPager2 page and the strip item
     * of that task, so all three must be rebuilt together, as Display does.
     */
    ArrayList<ExamViewModel> listExamViewModel = new ArrayList<>();
    ViewPager2 vpHorizontal;
    /**
     * mPos is the page on which a user drag began, or -1 when no drag is tracked. mPoscall is the
     * page selected during that drag, or -1.
     */
    int mPoscall = -1, mPos = -1;
    // Блоки задач темы: {смещение, количество}
    private List<String[]> SplitThemeBlocks;
    /**
     * Index into SplitThemeBlocks of the block on screen. It is 0 after onCreate and becomes the
     * user's choice in MenuChoiceBlocks.
     */
    int currentBlock;
    int addCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        // The views are looked up before Init runs below, because Init changes their visibility.
        txtTaskTitle = findViewById(R.id.txtTaskTitle);
        txtTaskTime = findViewById(R.id.txtTaskTime);
        clock = new TimerTextHelper(txtTaskTime);
        txtTaskTime.setOnClickListener(ProceedTime);

        // слушатель на элементы списка ответов
        listener = (v, position) -> {
            // Нажатие на позицию ответа
            callbackTapAnswer(v, position);
        };

        numericAdapter = findViewById(R.id.horizontal_listview);
        vpHorizontal = findViewById(R.id.vp_horizontal);
        // Registered before any adapter is set, so drags are tracked from the first page shown.
        vpHorizontal.registerOnPageChangeCallback(onPageChangeCallback);
        // Поворот экрана по датчику ориентации
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        theme = getIntent().getStringExtra("theme");
        // The extra must contain a space and then a period. For "Topic 12. Signs" the text after
        // the first space, trimmed, is "12. Signs", and cutting at the period leaves "12". Without
        // a space, indexOf gives -1 and substring throws. The parseInt below throws if the result
        // is not a number.
        theme = theme.substring(theme.indexOf(' ')).trim();
        theme = theme.substring(0, theme.indexOf('.'));
        // Номер темы должен быть числом
        Integer.parseInt(theme);

        // Чтение параметров приложения: категория
        SharedPreferences pref = getSharedPreferences("fileSettings", Context.MODE_PRIVATE);
        // The empty default matches none of the category strings in Init, so no task_type filter
        // is added.
        categoryName = pref.getString("categoryName", "");

        actionBar = getSupportActionBar();
        getSupportActionBar().setIcon(R.mipmap.ic_launcher_exam_round);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Для случая когда устройство при запуске приложения находится в ландшафтном положении
        int orientation = getResources().getConfiguration().orientation;
        // Init is called with the opposite orientation first and then with the real one. Both
        // visibility branches run in turn, and the final state matches the device. Either call
        // also builds strQuery, and alert is still null, so nothing is dismissed.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            Init(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            Init(Configuration.ORIENTATION_PORTRAIT);
        }
        Init(orientation);

        // Загрузка данных задач по выбранной теме по выделенным блокам
        dbHelper = new DBHelper(this);
        // dbHelper must exist before SplitThemeBlocks, which opens the database through it.
        dbHelper.copyDataBase();
        SplitThemeBlocks = SplitThemeBlocks();
        currentBlock = 0;
        btnMore = findViewById(R.id.btnMoreTask);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuChoiceBlocks(SplitThemeBlocks.size());
            }
        });

        // Если не одной задача не найдено, выведем сообщение и вернемся на предыдущую страницу
        if (SplitThemeBlocks.size() == 0) {
            // Returning here skips Display, so the pager gets no adapter and listExamViewModel
            // stays empty; the dialog's only button leaves the screen.
            MessageEmptyTheme();
            return;
        }

        // The first block is shown. Any other block is chosen later through btnMore.
        Display(listener, SplitThemeBlocks.get(currentBlock)[0], SplitThemeBlocks.get(currentBlock)[1]);
    }

    // Нажатие на кнопку возврат в меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, acts as Back.
        onBackPressed();
        return true;
    }

    // обратный вызов из класса HorizontalListViewAdapter
    @Override
    public void callbackHorizontalClick(int position) {
        // mPos stays -1 unless a drag is in progress, so this programmatic jump does not set off
        // the redirect in onPageChangeCallback.
        vpHorizontal.setCurrentItem(position);
    }

    /**
     * Заполнение адаптеров информацией
     * @param listener
     * @param tOffset
     * @param tLimit
     */
    private void Display(ExamAdapter.RecyclerViewClickListener listener, String tOffset, String tLimit) {
        // Replaces the task list with the block at tOffset holding up to tLimit rows. The pager,
        // the strip, the counter, the timer and the title are then reset for it.
        listExamViewModel = populateList(tOffset, tLimit);
        int count = listExamViewModel.size();
        // ViewPager для отображения вопросов теста
        examAdapter = new ExamAdapter(listener, this,listExamViewModel);
        vpHorizontal.setAdapter(examAdapter);
        // список заполнения доступности для нажатий
        numericAdapter.Clear();
        // One strip item per loaded task, so strip indexes match list and page indexes.
        numericAdapter.addListItems(count, this);

        // Every task of a new block starts unanswered; a block of 23 shows "Осталось 23 из 23".
        String str = String.format("Осталось %s из %s", count,count);
        txtTaskTitle.setText(str);
        txtTaskTime.setEnabled(true);
        clock.Restart();

        // Hidden until AbortTask ends this block.
        btnMore.setVisibility(View.GONE);
        actionBar.setTitle(" РЕШАЕМ Т." + theme);

        txtTaskTitle.setTextColor(Color.WHITE);  // текст белый
        txtTaskTitle.setBackgroundColor(Color.BLUE);
    }

    /**
     * Заполнение массива для вывода на экран
     * @param cards
     */
    private void populateList(String[] cards) {

        // Appends to listExamViewModel the tasks of each non-blank card in cards. It opens its own
        // DBHelper and bounds numbers_in_card by the card's position in the array.
        dbHelper = new DBHelper(this);
        dbHelper.copyDataBase();
        db = dbHelper.openDataBase();

        for (int i=0; i < cards.length; i++ ) {
            if (cards[i].trim().isEmpty()) continue;

            String query = "SELECT * FROM task WHERE " +
                    String.format("card=? AND numbers_in_card >= ? AND numbers_in_card <= ? ");
            // Использую постоянные значения категорий
            if (categoryIndex == 0)
                query += "AND task_type LIKE '%AB%' ";
            else {
                query += "AND task_type LIKE '%CD%' ";
            }
            query += "ORDER BY numbers_in_card, task_type ASC";

            // The card at index i takes questions i*5+1 to i*5+5; for i = 2 that is questions 11
            // to 15.
            cursor = db.rawQuery(query,
                    new String[] {cards[i], String.valueOf(i * 5 + 1), String.valueOf(i * 5 + 5)});

            if ( cursor.moveToFirst()) {
                do {
                    // id_task is read before the column loop, because the image key needs it
                    // whatever the column order.
                    int columnIndex = cursor.getColumnIndex("id_task");
                    int resId = cursor.getInt(columnIndex);
                    ExamViewModel examModel = new ExamViewModel();
                    for (int n = 0; n < cursor.getColumnCount(); n++) {
                        if (cursor.getColumnName(n).equals("card"))
                            // номер билета
                            examModel.setCard(cursor.getInt(n));
                        else if (cursor.getColumnName(n).equals("numbers_in_card"))
                            // номер вопроса
                            examModel.setNumbers_in_card(cursor.getInt(n));
                        else if (cursor.getColumnName(n).equals("text"))
                            // описание вопроса
                            examModel.setQuery(cursor.getString(n));
                        else if ((cursor.getColumnName(n)).toLowerCase().contains("answer") && !cursor.getColumnName(n).isEmpty()) {
                            // варианты ответов
                            String str = cursor.getColumnName(n);
                            // The answer slot is taken from the digits in the column name:
                            // "answer3" stores its text at index 2. Every answer column must carry
                            // a number, or group() throws.
                            Matcher matcher = Pattern.compile("\\d+").matcher(str);
                            matcher.find();
                            str = matcher.group();
                            examModel.setAnswers(Integer.parseInt(str) - 1, cursor.getString(n));

                        } else if (cursor.getColumnName(n).equals("image")) {
                            // continue skips only this column, so a task without an image is still
                            // added.
                            if ( cursor.getBlob(n) == null ) continue;

                            byte[] inStream = cursor.getBlob(n);

                            // Первые 10 байт изображения сохранены с XOR по id задачи
                            byte key = (byte) resId;
                            // The blob array is changed in place and then decoded. The key is the
                            // low byte of id_task, so id 300 gives key 44.
                            for (int j = 0; j < 10; j++) {
                                inStream[j] ^= key;
                            }
                            examModel.setImage(BitmapFactory.decodeByteArray(inStream, 0, inStream.length));

                        } else if (cursor.getColumnName(n).equals("comment"))
                            // пояснение правильного ответа
                            examModel.setComment(cursor.getString(n));
                        else if (cursor.getColumnName(n).equals("right"))
                            // Правильные ответ
                            examModel.setRight(cursor.getInt(n));

                        else if (cursor.getColumnName(n).equals("task_type"))
                            // тип задачи АВ или СД
                            examModel.setTask_type(cursor.getString(n));
                    }
                    // Adds to the field list rather than a new one, so earlier tasks are kept.
                    listExamViewModel.add(examModel);

                } while (cursor.moveToNext());
            } // все данные вопроса добавлены
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * начало заполнения массива для вывода на экран
     * @param tOffset
     * @param tLimit
     */
    private ArrayList<ExamViewModel> populateList(String tOffset, String tLimit) {
        // A fresh list is returned; Display puts it in listExamViewModel.
        ArrayList<ExamViewModel> listTask = new ArrayList<>();
        // Opened on each call and closed before returning, which is why dbHelper can be reused by
        // every block.
        db = dbHelper.openDataBase();

        String query = strQuery + " LIMIT ? OFFSET ?";
        // Bind order follows the placeholders: id_subject, then LIMIT, then OFFSET. Block
        // {"20","23"} reads rows 21 to 43 of the ordered query.
        cursor = db.rawQuery(query,new String[] {theme, tLimit, tOffset});
        if ( cursor.moveToFirst()) {
            do {
                // Column dispatch here matches the card-based overload, including the
                // digits-in-name rule for answers and the XOR on the first 10 image bytes.
                int columnIndex  = cursor.getColumnIndex("id_task");
                int resId = cursor.getInt(columnIndex);
                ExamViewModel examModel = new ExamViewModel();
                for (int n = 0; n < cursor.getColumnCount(); n++){
                    if (cursor.getColumnName(n).equals("card"))
                        // номер билета
                        examModel.setCard(cursor.getInt(n));
                    else if (cursor.getColumnName(n).equals("numbers_in_card"))
                        // номер вопроса
                        examModel.setNumbers_in_card(cursor.getInt(n));
                    else if (cursor.getColumnName(n).equals("text"))
                        // описание вопроса
                        examModel.setQuery(cursor.getString(n));
                    else if ((cursor.getColumnName(n)).toLowerCase().contains("answer") && !cursor.getColumnName(n).isEmpty() ) {
                        // варианты ответов
                        String str = cursor.getColumnName(n);
                        Matcher matcher = Pattern.compile("\\d+").matcher(str);
                        matcher.find();
                        str = matcher.group();
                        examModel.setAnswers(Integer.parseInt(str) - 1, cursor.getString(n));

                    } else if (cursor.getColumnName(n).equals("image")) {
                        if( cursor.getBlob(n) == null ) continue;

                        byte[] inStream = cursor.getBlob(n);

                        // Первые 10 байт изображения сохранены с XOR по id задачи
                        byte key = (byte) resId;
                        // Same key as the other overload; only the first 10 bytes are changed.
                        for (int j = 0; j < 10; j++) {
                            inStream[j] ^= key;
                        }
                        examModel.setImage(BitmapFactory.decodeByteArray(inStream, 0, inStream.length));

                    }
                    else if (cursor.getColumnName(n).equals("comment"))
                        // пояснение правильного ответа
                        examModel.setComment(cursor.getString(n));
                    else if (cursor.getColumnName(n).equals("right"))
                        // Правильные ответ
                        examModel.setRight(cursor.getInt(n));

                    else if (cursor.getColumnName(n).equals("task_type"))
                        // тип задачи АВ или СД
                        examModel.setTask_type(cursor.getString(n));
                }

                listTask.add(examModel);

            } while (cursor.moveToNext());
        }

        cursor.close();
        dbHelper.close();
        return listTask;
    }

    /**
     * Событие нажатие на элемент Позиция ответа
     * @param position - позиция ответа на вопрос
     */
    private void callbackTapAnswer(View v, int position) {
        // Answered tasks have disabled strip items, so a second tap on them opens no dialog.
        if ( !numericAdapter.getItemEnabled(position) ) {
            return;
        }
        ChoiceAnswerNotConfirm(position);
    }

    ExamAdapter.RecyclerViewClickListener listener;
    AlertDialog alert = null;

    /**
     * Выбор - согласиться ли с ответом
     * @param position - позиция с ответом
     */
    private void ChoiceAnswerNotConfirm(int position) {
        // Non-cancelable dialog listing one choice per answer of the task at position, plus Cancel
        // and Abort.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AlertDialogCustom);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        TextView tv = new TextView(this);
        tv.setText("Ваш ответ:");
        tv.setTextSize(26);
        tv.setPadding(2, 0, 2, 20);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);  // Центр
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);

        builder.setCancelable(false);
        String[] str = listExamViewModel.get(position).getAnswers();

        // Определение количества заполненности массива ответов
        ArrayList<String> s = new ArrayList<>();
        for (int i = 0; i < str.length; i++) {
            // Only the leading non-blank answers count: for {"a","b","","d"} two choices are shown
            // and "d" is never offered.
            if (str[i].trim().isEmpty()) break;
            s.add(str[i]);
        }

        CharSequence[] cs = new CharSequence[s.size()];
        for (int i = 0; i < cs.length; i++) {
            // Choices are numbered from 1, matching the 1-based answer stored by the handler.
            cs[i] = String.format("Верный ответ %s  ", String.valueOf(i + 1));
        }
        // -1 leaves no choice preselected, so the first tap is always a real choice.
        builder.setSingleChoiceItems(cs, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // Cancel and Abort are disabled while the delayed answer is pending, so the dialog
                // cannot be closed or the test aborted during those 300 ms, and a second tap is
                // dropped.
                if (!alert.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled()) return;
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
                // item is the 0-based choice; the handler adds 1 before storing it.
                new SleepAlertDialogThread(position, item);
            }
        });

        // если пользователь нажмёт - Отмена, ничего не происходит
        builder.setNegativeButton( "Отмена",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // если пользователь нажмёт - Прервать, то решение задач прекращается
        builder.setNeutralButton("Прервать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Ends the block at once. Tasks with no answer are shown as unanswered by
                // AbortTask.
                AbortTask();
            }
        });
        // Kept in the field so the handler can close it and Init can dismiss it on rotation.
        alert = builder.create();
        alert.show();
        // Настройки кнопок диалогового окна
        Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor("#FF0000"));

        b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor("#FF0000"));
    }

    // Обработчик возврата  результата в диалоговое окно
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 is the task position and arg2 the 0-based choice, so choice index 2 stores
            // answer 3, comparable with getRight().
            AcceptAnswer(msg.arg1, msg.arg2 + 1);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            // Dismissed last, after AcceptAnswer has moved the pager or ended the block.
            alert.dismiss();
            return true;
        }
    });

    /**
     * Started from its own constructor, so a new expression alone sends the answer. After 300 ms
     * it posts position and answer to handler, which runs AcceptAnswer on the thread that created
     * the Activity.
     */
    private class SleepAlertDialogThread extends Thread {
        // position - позиция с ответом ; answer - ответ пользователя
        int position, answer;

        SleepAlertDialogThread(int position, int answer) {
            this.position = position;
            this.answer = answer;
            setPriority(Thread.MAX_PRIORITY);
            start();
        }

        @Override
        public void run() {
            try {
                // If the sleep is interrupted, no message is sent and the dialog keeps its buttons
                // disabled.
                Thread.sleep(300);
                Message msg = handler.obtainMessage(0, position, answer);
                handler.sendMessage(msg);
            } catch (Exception ignored) {
            }
        }
    }

    // Слушаем событие задержки прокручивания экрана и при необходимости переходим на другой вопрос
    ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Pages are recorded only while a drag is tracked; programmatic jumps with mPos at -1
            // are ignored.
            if (mPos >= 0)
                mPoscall = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            // состояние листания / прокручивания экрана
            int TaskSize = listExamViewModel.size();

            // A drag that began on the last page, or on the first, and landed on another page is
            // not redirected; mPos = -1 keeps the idle branch from acting.
            if (state == ViewPager2.SCROLL_STATE_SETTLING) {
                // Сброс позиции, если пользователь повернул на экране принудительно последнюю страницу
                if ((mPos == TaskSize - 1 && mPoscall != TaskSize - 1)
                        || (mPos == 0 && mPoscall != 0))
                    mPos = -1;
            } else if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                // Начало прокрутки, получаем позицию
                mPos = vpHorizontal.getCurrentItem();
            } else if (state == ViewPager2.SCROLL_STATE_IDLE && mPos > 0) {
                // Остановка прокрутки страницы, если страница была пролистана на один шаг
                if (mPoscall > mPos) {
                    // A forward swipe goes on to the next open task after the start page. A drag
                    // starting on page 0 leaves mPos at 0, and the idle branch needs mPos > 0, so
                    // such a drag is never redirected.
                    NextQuery();
                } else if (mPoscall >= 0 && mPoscall < mPos) {
                    PreviousQuery();
                }
            }
        }
    };

    /**
     * Обработчики прокручивания при установке вопроса
     */
    private void NextQuery() {
        // Searches forward from mPos+1 with wraparound. With 5 tasks and mPos 3 it checks 4, 0, 1,
        // 2, 3. If none is open the pager stays where the swipe left it.
        int itemsCount = listExamViewModel.size();
        // Прокручиваем вопросы вправо пока не встретим тот не отвеченный, который указал пользователь
        for (int i = 0; i < itemsCount; i++) {
            int pos = (mPos + 1 + i ) % itemsCount;
            if (numericAdapter.getItemEnabled(pos)) {
                vpHorizontal.setCurrentItem(pos);
                break;
            }
        }
        // Both are reset synchronously, so the states reported for the scroll just started cannot
        // trigger another jump.
        mPoscall = -1;
        mPos = -1;
    }

    /**
     * Searches backward from mPos-1 with wraparound. With 5 tasks and mPos 1 it checks 0, 4, 3, 2,
     * 1.
     */
    private void PreviousQuery() {
        int itemsCount = listExamViewModel.size();
        for (int i = 0; i < itemsCount; i++) {
            int pos = mPos - 1 - i;
            if (pos < 0)
                pos += itemsCount;
            if (numericAdapter.getItemEnabled(pos)) {
                vpHorizontal.setCurrentItem(pos);
                break;
            }
        }
        // Обнуление декактирующей переменной
        mPoscall = -1;
        mPos = -1;
    }

    /**
     * ответ пользователя на задачу
     * @param position - позиция на экране
     * @param answer - ставим предполагаемый ответ пользователя
     */
    private void AcceptAnswer(int position, int answer) {
        // ставим ответ пользователя
        listExamViewModel.get(position).setUser(answer);

        // ответ задачи Отвечено, запрещаем дальнейшие нажатия
        numericAdapter.setItemSettings(position, Color.LTGRAY, false);

        // Прокручиваем вопросы вправо пока не встретим тот не отвеченный, который указал пользователь
        boolean stop_task = true;
        // The task at position was just disabled, so the wraparound search checks it last and can
        // only stop on another open task. If none is found, stop_task stays true.
        int itemsCount = listExamViewModel.size();
        int m;
        // Ищем следующий за текущим вопрос с возможностью ответа
        for (int i = 0; i < itemsCount; i++) {
            int pos = (position + 1 + i ) % itemsCount;
            if ( numericAdapter.getItemEnabled(pos) ) {
                vpHorizontal.setCurrentItem(pos);
                stop_task = false;
                break;
            }
        }

        // Ищем сколько еще есть незаданных вопросов
        m = 0;
        // Counts the tasks still open; with 10 tasks and 3 answered the title reads "Осталось 7 из
        // 10".
        for (int i = 0; i < itemsCount; i++) {
            if (numericAdapter.getItemEnabled(i))
                m++;
        }

        // Ставим счетчик вопросов в заголовке
        String str = String.format("Осталось %s из %s", m, itemsCount);
        txtTaskTitle.setText(str);

        // The block ends by itself once the last open task is answered.
        if (stop_task) AbortTask();
    }

    // Обработчик нажатия на таймер: запуск отсчёта времени
    private View.OnClickListener ProceedTime = new View.OnClickListener() {
        @Override
        public  void onClick(View view) {
            // txtTaskTime is disabled by AbortTask, so after the block ends taps no longer start
            // the timer.
            clock.Start();
        }
    };

    /**
     * прекращение заполнения теста
     */
    private void AbortTask() {
        // Stopping first freezes the time shown for the finished block.
        clock.Stop();
        // Если задачи темы разбиты на несколько блоков, то разрешаем выводить кнопку "Ещё"
        if (SplitThemeBlocks.size() > 1) btnMore.setVisibility(View.VISIBLE);

        // отображение задач по цветам
        int mSize = listExamViewModel.size();
        // Starts at the task count and drops by one per correct answer, so unanswered tasks count
        // as errors. With 10 tasks, 6 correct, 2 wrong and 2 unanswered, it reads "Ошибок 4 из
        // 10".
        int errorCount = mSize;
        boolean stoping = false;
        for (int i = 0; i < mSize; i++) {
            // Отмечаем завершение решения
            listExamViewModel.get(i).setStopingExam(true);

            int userAnswer = listExamViewModel.get(i).getUser();
            int rightAnswer = listExamViewModel.get(i).getRight();
            if (userAnswer == 0) {
                // задача без ответа
                numericAdapter.setItemSettings(i, Color.YELLOW,true);
                stoping = true;
            }
            else if (userAnswer == rightAnswer) {
                // задача решена верно
                errorCount--;
                numericAdapter.setItemSettings(i,Color.GREEN,true);
            } else
                // задача неверно
                numericAdapter.setItemSettings(i, Color.RED,true);
        }

        // Jumps back to the first task for review of the results.
        vpHorizontal.setCurrentItem(0, true);
        actionBar = getSupportActionBar();
        String str = String.format("Ошибок %s из %s", errorCount ,mSize);
        txtTaskTitle.setText(str);
        txtTaskTime.setEnabled(false);
        // Any unanswered task marks the block as aborted, with a yellow title, even when every
        // answered task was correct.
        if (stoping) {
            // Тест прерван
            actionBar.setTitle(" ПРЕРВАНО Т." + theme);
            txtTaskTitle.setTextColor(Color.BLACK);  // текст черный
            txtTaskTitle.setBackgroundColor(Color.YELLOW);
        } else {
            actionBar.setTitle(" ЗАВЕРШЕНО Т." + theme);
            if (errorCount != 0) {
                txtTaskTitle.setTextColor(Color.WHITE);  // текст белый
                txtTaskTitle.setBackgroundColor(Color.RED);
            } else {
                txtTaskTitle.setTextColor(Color.WHITE);  // текст белый
                txtTaskTitle.setBackgroundColor(Color.parseColor("#0F9D58"));
            }
        }
        // Принудительное вызов формирования экрана, т.к. иначе цвета на экране некорректно
        examAdapter = new ExamAdapter(null, this,listExamViewModel);
        // The adapter is rebuilt from the updated models, and with no click listener.
        vpHorizontal.setAdapter(examAdapter);
    }

    /**
     * Подготовка массива данных по которым сортируются все нужные задачи
     */
    /* Разделение наборов задач по 20 */
    private List<String[]> SplitThemeBlocks() {
        // The full query is run once just to count rows for paging.
        db = dbHelper.openDataBase();
        cursor = db.rawQuery(strQuery,new String[] {theme});
        int count = cursor.getCount();
        cursor.close();
        dbHelper.close();

        List<String[]> list = new ArrayList<>();
        if (count > 0) {
            // Blocks of 20 with small remainders merged. For 15 rows the result is {0,15}, for 47
            // it is {0,20},{20,20},{40,7}, and for 43 it is {0,20},{20,23}. Offsets and counts are
            // kept as strings because populateList passes them straight as SQL arguments.
            if (count < 20)
                list.add(new String[]{"0", String.valueOf(count)});
            else {
                // разделение на группы
                for (int i = 0; i < count / 20; i++) {
                    list.add(new String[]{String.valueOf(i * 20), String.valueOf(20)});
                }
                // Добавление в конец остатка
                int remainder = count % 20;
                if (remainder > 0) {
                    // A remainder under 6 is added to the last block's count instead of forming
                    // its own block.
                    if (remainder < 6) {
                        // Объединяем с другими задачами на один экран
                        int p = list.size() - 1;
                        String[] s = list.get(p);
                        int r = Integer.parseInt(s[1]) + remainder;
                        s[1] = String.valueOf(r);
                        list.remove(p);
                        list.add(p, s);
                    } else
                        list.add(new String[]{String.valueOf(list.size() * 20), String.valueOf(remainder)});
                }
            }
        }

        // Logs each block's offset and limit under the tag "Dialog".
        for (int i = 0; i < list.size(); i++) {
            String[] strArr = list.get(i);
            Log.d("Dialog", String.format("theme: %s;   offset = %s; limit = %s",
                    theme, strArr[0], strArr[1]));

        }
        return list;
    }

    private void MessageEmptyTheme() {
        // Non-cancelable notice for a theme with no matching tasks; its only button leaves the
        // screen through onBackPressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView tv = new TextView(this);
        tv.setText(R.string.theme_empty_title);
        tv.setTextSize(24);
        tv.setPadding(1, 70, 0, 0);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);  // Центр
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);
        builder.setMessage(R.string.theme_empty_message);

        builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

        // Размеры шрифтов диалогового окна
        ((TextView) alert.findViewById(android.R.id.message)).setTextSize(24);
        // Настройки кнопок диалогового окна
        Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextSize(20);
        b.setTextColor(Color.parseColor("#FF0000"));
        b.setAllCaps(false);
    }

    /**
     * Lets the user pick another block. count is the number of blocks, and each label shows
     * 1-based row numbers.
     */
    private void MenuChoiceBlocks(int count) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.MyDialogThemeExam);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);

        TextView tv = new TextView(this);
        tv.setText("Вопросы темы " + theme);
        tv.setTextSize(26);
        tv.setPadding(2, 0, 2, 20);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);  // Центр
        tv.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(tv);

        builder.setCancelable(false);
        CharSequence[] cs = new CharSequence[count];
        for (int i = 0; i < cs.length; i++) {
            // Block {"20","23"} at index 1 is labeled "2) с 21 по 43".
            cs[i] = String.format("%s) с %s по %s", String.valueOf(i + 1), Integer.parseInt(SplitThemeBlocks.get(i)[0]) + 1,
                    Integer.parseInt(SplitThemeBlocks.get(i)[0]) + Integer.parseInt(SplitThemeBlocks.get(i)[1]));
        }
        // The block on screen is preselected, so Accept without a new choice reloads the same
        // block.
        builder.setSingleChoiceItems(cs, currentBlock, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // The 'which' argument contains the index position of the selected item
            }
        });
        builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the checked row from the dialog's list, which is why the item click
                // handler does nothing.
                currentBlock = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                Display(listener, SplitThemeBlocks.get(currentBlock)[0], SplitThemeBlocks.get(currentBlock)[1]);
            }
        });

        // если пользователь нажмёт - Отмена
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Настройки кнопок диалогового окна
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor("#FF0000"));

        b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextSize(20);
        b.setAllCaps(false);
        b.setTextColor(Color.parseColor("#FF0000"));
    }

    @Override
    public void onStop() {
        // The timer is stopped whenever the screen is left, whether or not the block has ended.
        super.onStop();
        // Останавливаем вне зависимости если что
        clock.Stop();

        FragmentManager fm = getSupportFragmentManager();
        // popBackStackImmediate with a null name and POP_BACK_STACK_INCLUSIVE pops every entry of
        // the fragment back stack.
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // Смена режима горизонтальног и вертикального смотра
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The current page is saved, because Init only changes visibility and rebuilds strQuery
        // and does not reload the pager.
        int numItem = vpHorizontal.getCurrentItem();
        Init(newConfig.orientation);
        vpHorizontal.setCurrentItem(numItem, true);
    }

    private void Init(int orientation) {
        // An open answer dialog is closed on each call, including rotation.
        if (alert != null ) alert.dismiss();
        // Landscape hides the action bar, the counter, the timer and the strip, leaving only the
        // question pager.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
            txtTaskTitle.setVisibility(View.GONE);
            txtTaskTime.setVisibility(View.GONE);
            numericAdapter.setVisibility(View.GONE);
        } else {
            getSupportActionBar().show();
            txtTaskTitle.setVisibility(View.VISIBLE);
            txtTaskTime.setVisibility(View.VISIBLE);
            numericAdapter.setVisibility(View.VISIBLE);
        }

        String query = "";
        // AB and CD match any task_type containing those letters. OnlyCD needs task_type to be
        // exactly 'CD'. All and any unknown category add no filter.
        if (categoryName.equals(getResources().getString(R.string.menu_categorAB)))
            query = " AND task_type LIKE '%AB%'";
        else {
            if (categoryName.equals(getResources().getString(R.string.menu_categorCD)))
                query = " AND task_type LIKE '%CD%'";
            // Другие категории не актуальны
            else if (!categoryName.equals(getResources().getString(R.string.menu_categorAll))) {
                if (categoryName.equals(getResources().getString(R.string.menu_categorOnlyCD)))
                    query = " AND task_type='CD'";
            }
        }
        // For category AB the result is "SELECT * FROM task WHERE id_subject=? AND task_type LIKE
        // '%AB%' ORDER BY card, numbers_in_card, task_type ASC". The fixed order keeps LIMIT and
        // OFFSET pages consistent between blocks.
        strQuery = "SELECT * FROM task WHERE id_subject=?" + query;
        strQuery +=   " ORDER BY card, numbers_in_card, task_type ASC";
    }
}
