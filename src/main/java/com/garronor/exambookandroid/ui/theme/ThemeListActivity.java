/*
 * Shows the questions of one exam theme, taken from the bundled SQLite database, as a list. The
 * activity reads the theme number from the launching intent and the chosen category from
 * preferences. Init builds the SQL query and the action-bar title from these. SplitThemeBlocks
 * counts the matching rows and cuts them into offset/limit blocks. Display and populateList then
 * load one block into GeneralModel items for the adapter. The "more" button opens a dialog that
 * switches blocks. Tapping a row shows that question's card, number, type and right answer in a
 * top Snackbar.
 */
package com.garronor.exambookandroid.ui.theme;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.DBHelper;
import com.garronor.exambookandroid.ui.GeneralAdapter;
import com.garronor.exambookandroid.ui.GeneralModel;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemeListActivity extends AppCompatActivity {

    /**
     * Theme number as digits only, cut out of the intent extra; bound as the id_subject parameter
     * in every query.
     */
    String theme;
    String categoryName;
    /**
     * Built by Init as the SELECT with the category filter, and reused by SplitThemeBlocks for
     * counting and by populateList with LIMIT/OFFSET appended.
     */
    String strQuery;
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private Cursor cursor;
    private  ListView listView;
    private GeneralAdapter ticketAdapter;
    private ArrayList<GeneralModel> modelArrayList;
    /**
     * Each entry is {offset, limit} as strings, ready to bind as SQL parameters; empty when the
     * theme has no questions.
     */
    private List<String[]> splitTheme;
    /**
     * Top margin of the list in pixels, leaving room for the block button; stays 0 when there is
     * only one block.
     */
    private int heightButton = 0;
    /**
     * Index into splitTheme of the block on screen; preselected in the choice dialog.
     */
    private int currentBlock;
    private Button btnMore;
    /**
     * Non-null only when there are several blocks, which is how Init knows whether to show the
     * button and set the margin.
     */
    private ViewGroup.MarginLayoutParams mlp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        btnMore = findViewById(R.id.btnMoreTheme);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the number of blocks so the dialog lists every block.
                MenuChoiceBlocks(splitTheme.size());
            }
        });

        theme = getIntent().getStringExtra("theme");
        // The text after the first space, up to the first dot, must be the theme number, so the
        // extra must contain a space before it and a dot after it. Otherwise substring throws
        // here.
        theme = theme.substring(theme.indexOf(' ')).trim();
        theme = theme.substring(0,theme.indexOf('.'));
        // The result is discarded; parseInt only checks the value and throws NumberFormatException
        // if it is not an integer.
        Integer.parseInt(theme); // номер темы должен быть числом

        SharedPreferences sprefManager = getSharedPreferences("fileSettings",MODE_PRIVATE);
        categoryName = sprefManager.getString("categoryName", "");
        ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setIcon(R.mipmap.ic_launcher_exam_round);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        dbHelper = new DBHelper(this);
        // The database file must be in place before SplitThemeBlocks opens it below.
        dbHelper.copyDataBase();

        int orientation = getResources().getConfiguration().orientation;
        // Must run before SplitThemeBlocks, because it is what fills strQuery.
        Init(orientation);

        splitTheme = SplitThemeBlocks();
        currentBlock = 0;

        listView = findViewById(R.id.listViewTheme);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListItemClick(view, i, l);
            }
        });

        if(splitTheme.size()>1){
            // Fallback height used when the platform has no navigation_bar_height dimension.
            heightButton = 170;
            Resources resources = this.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
            if (resourceId > 0) {
                heightButton = resources.getDimensionPixelSize(resourceId);
            }
            mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            mlp.setMargins(0, heightButton, 0, 0);
        }
        else {
            btnMore.setVisibility(View.GONE);
            // With zero blocks the dialog is shown and onCreate stops, so listView never gets an
            // adapter.
            if(splitTheme.size()==0) {
                MessageEmptyTheme();
                return;
            }
        }
        // Second call, now that mlp is set, so the button visibility and margin match the current
        // orientation.
        Init(orientation); //заголовок страницы с именем темы
        // The first block is shown initially, matching currentBlock = 0.
        Display(splitTheme.get(0)[0], splitTheme.get(0)[1]);
    }

    private void Display(String offset, String limit){

        // The list is kept in a field because ListItemClick indexes it by the tapped position.
        modelArrayList = populateList(offset, limit);
        ticketAdapter = new GeneralAdapter(this, modelArrayList);
        listView.setAdapter(ticketAdapter);
    }


    /**
     * Splits the theme into blocks of 20, folding a remainder of 1 to 5 into the last block. For
     * 45 rows: {0,20},{20,25}. For 47 rows: {0,20},{20,20},{40,7}. For 13 rows: {0,13}. For 0
     * rows: an empty list.
     */
    private List<String[]> SplitThemeBlocks(){ int numberQuestions=0; // число вопросов по теме в БД

        db = dbHelper.openDataBase();
        // Counts rows by running the full query, with the same category filter as the list itself.
        cursor = db.rawQuery(strQuery, new String[]{theme});
        numberQuestions = cursor.getCount();
        cursor.close();
        dbHelper.close();
        List<String[]> list = new ArrayList<String[]>();
        if(numberQuestions>0) {
            if (numberQuestions < 20) {
                list.add(new String[]{"0", String.valueOf(numberQuestions)});
            } else {
                for (int i = 0; i < numberQuestions / 20; i++) {
                    list.add(new String[]{String.valueOf(i * 20), String.valueOf(20)});
                }
                if (numberQuestions % 20 > 0) {
                    if (numberQuestions % 20 < 6) {
                        // Remainder 1–5: the last block's limit is raised instead, e.g. 45 % 20 =
                        // 5 turns {20,20} into {20,25}.
                        String[] t = list.get(list.size() - 1);
                        int limit = Integer.parseInt(t[1]);
                        t[1] = String.valueOf(limit + (numberQuestions % 20));
                        list.remove(list.size() - 1);
                        list.add(list.size(), t);
                    } else {
                        // The new block starts right after the full blocks: list.size() * 20, e.g.
                        // 2 * 20 = 40 for 47 rows.
                        list.add(new String[]{String.valueOf(list.size() * 20), String.valueOf(numberQuestions % 20)});
                    }
                }
            }
        }
        // Logs every block under the "Dialog" tag.
        for (int i =0; i< list.size(); i++)
        {
            String[] s = list.get(i);
            Log.d("Dialog", String.format("theme: %s;   offset = %s; limit = %s", theme, s[0], s[1]));
        }
        return list;
    }

    private void MessageEmptyTheme(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        TextView title =  new TextView(this);
        title.setText(R.string.theme_empty_title);
        title.setTextSize(24);
        title.setPadding(1,70,0,0);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTypeface(null, Typeface.BOLD);
        ad.setCustomTitle(title);
        ad.setMessage(R.string.theme_empty_message);
        ad.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onBackPressed(); //переход на предыдущую Activity
            }
        });

        // Not cancelable, so the only way out is the button that returns to the previous screen.
        ad.setCancelable(false);
        AlertDialog alertDialog = ad.create();
        alertDialog.show();
        // Text sizes and button styling are set after show(), once the dialog's views exist.
        TextView tv = alertDialog.findViewById(android.R.id.message);
        tv.setTextSize(24);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextSize(20);
        negativeButton.setTextColor(Color.parseColor("#FF0000"));
        negativeButton.setAllCaps(false);
    }

    private void MenuChoiceBlocks(int sizeSplitTheme) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.MyDialogThemeExam);
        AlertDialog.Builder ad = new AlertDialog.Builder(wrapper);
        TextView title =  new TextView(this);
        title.setText("Вопросы темы " + theme);
        title.setTextSize(26);
        title.setPadding(2,0,2,20);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTypeface(null, Typeface.BOLD);
        ad.setCustomTitle(title);
        ad.setCancelable(false);

        //заполнение данными
        CharSequence [] items =  new CharSequence [sizeSplitTheme];
        // Labels give 1-based question ranges: block {20,25} becomes "2) с 21 по 45".
        for (int i =0; i< items.length ; i++) items[i] = String.format ("%s) с %s по %s", String.valueOf(i+1),
                String.valueOf(1+Integer.parseInt(splitTheme.get(i)[0])), String.valueOf(Integer.parseInt(splitTheme.get(i)[0])+Integer.parseInt(splitTheme.get(i)[1])));

        // The click listener is empty. The checked row is read when the positive button is
        // pressed.
        ad.setSingleChoiceItems(items, currentBlock, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        ad.setPositiveButton("Принять", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The list is reloaded only when a different block was chosen.
                int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                if(currentBlock !=position) {
                    currentBlock = position;
                    Display(splitTheme.get(currentBlock)[0], splitTheme.get(currentBlock)[1]);
                }
            }
        });
        ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // отмена
            }
        });

        AlertDialog alertDialog = ad.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(20);
        positiveButton.setAllCaps(false);
        positiveButton.setTextColor(Color.parseColor("#FF0000"));
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextSize(20);
        negativeButton.setAllCaps(false);
        negativeButton.setTextColor(Color.parseColor("#FF0000"));
    }

    // нажатие кнопки "Назад" в ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar Up arrow closes this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title, the button visibility and the list margin for the orientation. It also
     * rebuilds strQuery from categoryName. Landscape hides the action bar and the block button and
     * uses the longer labels.
     */
    private void Init(int orientation){
        String strExamCategor ="Кат. ";
        String strQuestionNumber = "Т.";
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){ //Горизонталь
            getSupportActionBar().hide();
            if(mlp != null){
                btnMore.setVisibility(View.GONE);
                mlp.setMargins(0, 0, 0, 0);
            }
            strExamCategor = "Категории ";
            strQuestionNumber = "Тема №";

        }
        else { //Портрет
            getSupportActionBar().show();
            if(mlp != null){
                btnMore.setVisibility(View.VISIBLE);
                mlp.setMargins(0, heightButton, 0, 0);
            }
        }
        String block = "";
        String cat = getResources().getString(R.string.menu_categorAB);
        // The category checks run in order, and each match overwrites block. categoryName matching
        // none of them leaves no filter and no category suffix.
        if(categoryName.equals(cat)){
            strExamCategor = strExamCategor + "'AB'";
            block = " AND task_type LIKE '%AB%'";
        }
        cat = getResources().getString(R.string.menu_categorCD);
        if(categoryName.equals(cat)){
            strExamCategor = strExamCategor + "'CD'";
            block = " AND task_type LIKE '%CD%'";
        }
        cat = getResources().getString(R.string.menu_categorAll);
        // "All" adds only the label; with no filter, every task type in the theme is counted and
        // listed.
        if(categoryName.equals(cat)){
            strExamCategor = strExamCategor + "'ABCD'";
        }
        cat = getResources().getString(R.string.menu_categorOnlyCD);
        if(categoryName.equals(cat)){
            // Replaces the whole prefix and filters for an exact task_type of CD, unlike the LIKE
            // matches above.
            strExamCategor = "Только CD";
            block = " AND task_type='CD'";
        }

        String title = String.format("%s, %s", strExamCategor, strQuestionNumber + theme);
        // Parameter order is fixed: id_subject first, so populateList must bind the theme first
        // and then the LIMIT and OFFSET values.
        strQuery = "SELECT * FROM task WHERE id_subject=?" + block;
        strQuery = strQuery + " ORDER BY card, numbers_in_card, task_type ASC";

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(" " + title);
        // Rebuilt from the title set just above, so the size span covers the leading space too.
        SpannableString s = new SpannableString(actionBar.getTitle().toString());
        // задаем размер текста
        int len = s.length();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //Горизонталь
            s.setSpan(new RelativeSizeSpan(1.5f), 0, len,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
            s.setSpan(new RelativeSizeSpan(1.2f), 0, len,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running Init keeps the title, action bar and margins in step with the new
        // orientation. strQuery is rebuilt unchanged, since categoryName has not changed.
        Init(newConfig.orientation);
    }

    /**
     * Loads one block: binds theme, limit and offset in the order the placeholders appear. Each
     * row is mapped by column name into a GeneralModel, and unknown columns are ignored.
     */
    private ArrayList<GeneralModel> populateList(String offset, String limit){
        ArrayList<GeneralModel> list = new ArrayList<>();
        db = dbHelper.openDataBase();

        String query = strQuery + " LIMIT ? OFFSET ?";
        cursor = db.rawQuery(query, new String[] {theme, limit, offset});

        if(cursor.moveToFirst()) {
            do{
                // id_task is read before the column loop because the image column below needs it.
                int colIndex = cursor.getColumnIndex("id_task");
                int key = cursor.getInt(colIndex);
                GeneralModel generalModel = new GeneralModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if(cursor.getColumnName(i).equals("card")) { //карта билета
                        generalModel.setCard(cursor.getInt(i));
                    }
                    else if(cursor.getColumnName(i).equals("numbers_in_card")) {//номер вопроса в билете
                        generalModel.setNumbers_in_card(cursor.getInt(i));
                    }
                    else if(cursor.getColumnName(i).equals("text")) { //вопрос
                        generalModel.setQuery(cursor.getString(i));
                    }
                    else if(cursor.getColumnName(i).toLowerCase().contains("answer") && !cursor.getColumnName(i).isEmpty()) { //варианты ответов
                        //поиск индексов ответов в БД
                        String name = cursor.getColumnName(i);
                        Pattern p = Pattern.compile("\\d+");
                        Matcher m = p.matcher(name);
                        m.find();
                        int numAnswer = Integer.parseInt(m.group()) - 1;
                        generalModel.setAnswers(numAnswer, cursor.getString(i));
                    }
                    else if(cursor.getColumnName(i).equals("image")){ // патч: первые 10 байт изображения сдвинуты через XOR с id_task
                        if(cursor.getBlob(i) != null){
                            byte[] blob = cursor.getBlob(i);
                            // The cast keeps only the low 8 bits of id_task, e.g. 300 becomes 44.
                            // The loop assumes the blob holds at least 10 bytes.
                            byte y = (byte) key;
                            for (int bi = 0; bi < 10; bi++) {
                                blob[bi] ^= y;
                            }
                            // The bitmap is decoded only after the leading bytes are XORed;
                            // decodeByteArray returns null if the bytes are not a supported image.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                            generalModel.setImage(bitmap);
                        }
                    }
                    else if(cursor.getColumnName(i).equals("comment")) {
                        generalModel.setComment(cursor.getString(i));
                    }
                    else if(cursor.getColumnName(i).equals("right")) {
                        generalModel.setRight(cursor.getInt(i));
                    }
                    else if(cursor.getColumnName(i).equals("task_type")) {
                        generalModel.setTask_type(cursor.getString(i));
                    }
                }
                list.add(generalModel);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // The database is opened and closed on every call, so each block switch reopens it.
        dbHelper.close();
        return list;
    }

    public void ListItemClick(View v, int position, long id) {
        // position indexes the current block's list, not the whole theme. The "N)" number in the
        // message therefore restarts at 1 in each block.
        int right = modelArrayList.get(position).getRight();
        int card = modelArrayList.get(position).getCard();
        int numbers_in_card = modelArrayList.get(position).getNumbers_in_card();
        String task_type = modelArrayList.get(position).getTask_type();

        // Example: position 0, card 12, question 3, type AB, answer 2 → "1) 12_3 (AB). Ответ: 2".
        String msg = String.format("%s) %s_%s (%s). Ответ: %s", String.valueOf(position + 1), String.valueOf(card), String.valueOf(numbers_in_card), task_type, String.valueOf(right));
        Snackbar snackbar = Snackbar.make(v, null, Snackbar.LENGTH_SHORT);

        // The cast assumes the Snackbar view sits in a FrameLayout parent. Setting the gravity
        // moves it from the bottom to the top centre.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)snackbar.getView().getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        snackbar.getView().setLayoutParams(params);

        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setText(msg);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.argb(255, 255, 255, 200));
        TextPaint paint = textView.getPaint();
        paint.setFakeBoldText(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


        snackbar.show();
    }
}
