/*
 * Lists the questions that share one number, read from a bundled SQLite database and narrowed by
 * category and an optional text filter, and shows the right answer when a row is tapped. onCreate
 * reads the arguments and prepares the database copy. onCreateView then calls Init, which sets the
 * action bar title and builds the SQL in strQuery, and only after that calls populateList, which
 * runs that SQL. populateList turns each row into a GeneralModel by matching column names, and the
 * resulting list feeds a GeneralAdapter. An empty result opens a dialog whose only button leaves
 * the screen.
 */
package com.garronor.exambookandroid.ui.query;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.ListFragment;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.DBHelper;
import com.garronor.exambookandroid.ui.GeneralAdapter;
import com.garronor.exambookandroid.ui.GeneralModel;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ConstantConditions")
public class QueryFragment extends ListFragment {
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private Cursor cursor;
    private GeneralAdapter queryAdapter;
    private int numQuery;
    private String categoryName;
    private boolean isCheckViewComment;
    private String strQuery;
    private String textFilter;
    private ArrayList<GeneralModel> modelArrayList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys match the ones QueryGridFragment puts into its navigation bundle.
        Bundle arguments = getArguments();

        categoryName = arguments.getString("categoryName");
        numQuery = arguments.getInt("numQuery");
        isCheckViewComment = arguments.getBoolean("isCheckViewCommentQuery");
        textFilter = arguments.getString("textFilter");

        // copyDataBase is called here, before populateList calls openDataBase on the same helper.
        dbHelper = new DBHelper(getContext());

        // подготовка данных для работы с БД
        dbHelper.copyDataBase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View root = inflater.inflate(R.layout.fragment_query_list, container, false);

        Configuration config = getResources().getConfiguration();
        // Init must run before populateList because it builds strQuery, the SQL that populateList
        // executes.
        Init(config.orientation);

        modelArrayList = populateList();

        // When no rows are left after the query and the filter, the dialog is shown, and the
        // adapter is still set with the empty list.
        if (modelArrayList.size() == 0){
            MessageEmptyQuery();
        }

        queryAdapter = new GeneralAdapter(getContext(), modelArrayList);
        setListAdapter(queryAdapter);

        return root;
    }

    @SuppressLint("Range")
    private ArrayList<GeneralModel> populateList() {
        ArrayList<GeneralModel> arrayList = new ArrayList<>();

        db = dbHelper.openDataBase();

        // numQuery is bound to the single placeholder on numbers_in_card. The category condition
        // is already part of the SQL text.
        cursor = db.rawQuery(strQuery, new String[]{String.valueOf(numQuery)});

        if (cursor.moveToFirst()) {
            do {
                // id_task is read once per row, before the column loop, because the image step
                // below needs it.
                int columnIndex_id_task = cursor.getColumnIndex("id_task");
                int id_task = cursor.getInt(columnIndex_id_task);

                GeneralModel dataModel = new GeneralModel();
                // Each column is routed by its name. Columns that match none of the names are
                // ignored.
                for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); columnIndex++){
                    if (cursor.getColumnName(columnIndex).equals("card")){
                        dataModel.setCard(cursor.getInt(columnIndex));
                    } else
                        if (cursor.getColumnName(columnIndex).equals("numbers_in_card")){
                        dataModel.setNumbers_in_card(cursor.getInt(columnIndex));
                    } else
                        if (cursor.getColumnName(columnIndex).equals("text")){
                        dataModel.setQuery(cursor.getString(columnIndex));
                    } else
                        if ( cursor.getColumnName(columnIndex).toLowerCase().contains("answer") &&
                                !cursor.getColumnName(columnIndex).isEmpty()){
                        String str = cursor.getColumnName(columnIndex);
                        Pattern pattern = Pattern.compile("\\d+");
                        Matcher matcher = pattern.matcher(str);
                        matcher.find();
                        dataModel.setAnswers(Integer.parseInt(matcher.group())-1, cursor.getString(columnIndex));
                    } else
                        if (cursor.getColumnName(columnIndex).equals("image")){
                        if (cursor.getBlob(columnIndex) != null){
                            byte[] byte_image = cursor.getBlob(columnIndex);
                            // The cast keeps only the low 8 bits of id_task, so id_task 300 gives
                            // key 44. The first ten bytes are XORed with this key before
                            // BitmapFactory decodes the whole array. A null blob leaves the model
                            // without an image.
                            byte key = (byte) id_task;
                            for ( int i = 0;  i < 10; i++) {         // 10 - количество расшифровываемых байтов
                                byte_image[i] ^= key;
                            }
                            dataModel.setImage(BitmapFactory.decodeByteArray(byte_image, 0, byte_image.length));
                        }
                    } else
                        if (cursor.getColumnName(columnIndex).equals("comment") && isCheckViewComment){
                        dataModel.setComment(cursor.getString(columnIndex));
                    } else
                        if (cursor.getColumnName(columnIndex).equals("right")){
                        dataModel.setRight(cursor.getInt(columnIndex));
                    } else
                        if (cursor.getColumnName(columnIndex).equals("task_type")) {
                        dataModel.setTask_type(cursor.getString(columnIndex));
                    }
                }
                // With a non-blank filter, the question text and its answers up to the first empty
                // one are joined with spaces and searched without regard to case. For example, the
                // filter "знак" keeps a row whose text contains "ЗНАК". A blank filter keeps every
                // row.
                if (!textFilter.trim().isEmpty()) {
                    StringBuilder text = new StringBuilder();
                    text.append(dataModel.getQuery());

                    for (int i = 0; i < dataModel.getAnswers().length; i++) {
                        if (dataModel.getAnswers()[i].isEmpty()) break;
                        text.append(" " + dataModel.getAnswers()[i]);
                    }

                    if (text.toString().toUpperCase().contains(textFilter.toUpperCase())) {
                        arrayList.add(dataModel);
                    }
                }
                else{ arrayList.add(dataModel);}

            } while (cursor.moveToNext());
        }
        // The cursor and the helper are closed after each fill, so each call to this method
        // reopens the database.
        cursor.close();
        dbHelper.close();

        return arrayList;
    }

    @SuppressLint("SetTextI18n")
    private void MessageEmptyQuery(){
        @SuppressLint("InflateParams")

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Заголовок
        TextView textHeader = new TextView(getContext());
        // For numQuery 5 the header reads "Нечего показывать" followed by "(вопросы № 5)" on a
        // second line.
        textHeader.setText("Нечего показывать" + String.format("\n(вопросы № %s)", numQuery));
        textHeader.setTextSize(32);
        textHeader.setPadding(1, 70, 0, 0);
        textHeader.setTextColor(Color.BLACK);
        textHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        textHeader.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(textHeader);

        // Сообщение
        builder.setMessage(R.string.query_empty_message);

        builder.setNegativeButton("Назад", (dialog, which) -> getActivity().onBackPressed());

        // The dialog cannot be cancelled, so its "Назад" button is the only way to leave it, and
        // that button also backs out of this screen.
        builder.setCancelable(false);
        // Создаем AlertDialog:
        AlertDialog alert = builder.create();

        // findViewById and getButton are called only after show(), because the dialog builds its
        // views when it is first shown.
        alert.show();
        TextView message = alert.findViewById(android.R.id.message);
        message.setTextSize(24);

        Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(28);
        btnNegative.setAllCaps(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // modelArrayList is the same list that was given to the adapter, so position indexes the
        // tapped row.
        GeneralModel dataModel = modelArrayList.get(position);

        int itemRight = dataModel.getRight();
        int itemCard = dataModel.getCard();
        int itemNumbersInCard = modelArrayList.get(position).getNumbers_in_card();
        String itemTaskType = modelArrayList.get(position).getTask_type();

        // Example: position 0, card 12, numbers_in_card 5, task_type "AB" and right 2 give "1)
        // 12_5 (AB). Ответ: 2".
        String strRight = String.valueOf(position + 1) + ") " + String.valueOf(itemCard) + "_" +
                String.valueOf(itemNumbersInCard) + " (" + itemTaskType + ")"+". Ответ: " +
                String.valueOf(itemRight);

        // Перенесем сообщение в textView c центровкой
        Snackbar snackbar = Snackbar.make(v, null, Snackbar.LENGTH_SHORT);
        // Layout gravity places the snackbar at the top center instead of its usual bottom
        // position.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        View sbView = snackbar.getView();
        // The snackbar's own text view is restyled and given the answer text.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setText(strRight);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.argb(255, 255,255,200));
        textView.getPaint().setFakeBoldText(true);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        snackbar.show();
    }

    @SuppressLint("SetTextI18n")
    private void Init(int orientation){
        // Builds both the title and the SQL from the current category and orientation.
        String strMode = "";
        String strTitleQuery = "";
        String strCondition = "";

        // Landscape hides the bar and uses full words; portrait shows the bar and uses short
        // forms.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            strMode = "Категории ";
            strTitleQuery = "Вопрос №";
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            strMode = "Кат. ";
            strTitleQuery = "В.";
        }
        // AB and CD keep any task_type that contains those letters. All adds no condition. OnlyCD
        // requires task_type to be exactly 'CD'. A name that matches none of these leaves the
        // prefix without a category and adds no condition, so every type is listed.
        if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorAB))) {
            strMode = strMode + "'AB'";
            strCondition = " AND task_type LIKE '%AB%'";
        } else {
            if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorCD))) {
                strMode = strMode + "'CD'";
                strCondition = " AND task_type LIKE '%CD%'";
            } else {
                if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorAll))) {
                    strMode = strMode + "'ABCD'";
                } else {
                    if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorOnlyCD))) {
                        strMode = "Только CD";
                        strCondition = " AND task_type='CD'";
                    }
                }
            }
        }

        // Example: in portrait with AB and numQuery 7, the title becomes " Кат. 'AB', В.7" once
        // the leading space below is added.
        strMode = strMode + ", " + strTitleQuery + String.valueOf(numQuery);

        // For CD the full SQL is "SELECT * FROM task WHERE numbers_in_card=? AND task_type LIKE
        // '%CD%' ORDER BY card, task_type ASC".
        String preparedSQL = "SELECT * FROM task WHERE numbers_in_card=?" + strCondition;
        preparedSQL = preparedSQL + " ORDER BY card, task_type ASC";
        strQuery = preparedSQL;

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(" " + strMode);

        SpannableString spannableString = new SpannableString(actionBar.getTitle().toString());
        int actionBarTitleSize = spannableString.length();

        // The whole title is enlarged 1.5x in landscape and 1.2x in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString.setSpan(new RelativeSizeSpan(1.2f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        actionBar.setTitle(spannableString);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the title and strQuery for the new orientation. The list that is already loaded
        // stays as it is.
        Init(newConfig.orientation);
    }

    @Override
    public void onStop() {
        // Shows the action bar again, because Init hides it in landscape.
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

}
