/*
 * Lets the user pick a category from the options menu, set a comments checkbox and a text filter,
 * then tap a numbered button in a grid to open the question list for that number. The category and
 * the checkbox state are kept in the "fileSettings" preferences: they are written on each change
 * and read back when the menu is built. The portrait and landscape tables sit in one layout.
 * OrientationChanged shows one table, hides the other and calls runGrid, which numbers the visible
 * buttons and attaches the click handler. Each click passes categoryName, numQuery,
 * isCheckViewCommentQuery and textFilter to the question list screen.
 */
package com.garronor.exambookandroid.ui.query;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

@SuppressWarnings({"ConstantConditions", "SwitchStatementWithTooFewBranches", "NullableProblems"})
public class QueryGridFragment extends Fragment {
    private String categoryName;
    private EditText mFilter;
    private TextView textViewPortrait;
    private LinearLayout layoutPortrait;
    private TableLayout gridLayoutPortrait;
    private TableLayout gridLayoutLandscape;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;
    private CheckBox checkViewComment;
    private boolean isCheckViewComment;
    private String promptText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Включаем панель меню в этом фрагменте
        setHasOptionsMenu(true);
        // Every read and write of the category and the checkbox in this class goes through this
        // one preferences file.
        mSettings = getActivity().getSharedPreferences("fileSettings", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_grid_query, container, false);

        layoutPortrait = root.findViewById(R.id.layout_grid_query);
        checkViewComment = root.findViewById(R.id.checkViewCommentQuery);
        mFilter = root.findViewById(R.id.textFilter);

        textViewPortrait = root.findViewById(R.id.text_grid_query);
        gridLayoutPortrait = root.findViewById(R.id.gridLayoutQuery);
        gridLayoutLandscape = root.findViewById(R.id.gridLayoutQuery_land);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        SpannableString spannableString = new SpannableString(actionBar.getTitle().toString());
        int actionBarTitleSize = spannableString.length();

        spannableString.setSpan(new RelativeSizeSpan(1.2f),
                0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        actionBar.setTitle(spannableString);

        // Runs with the current orientation, so one table is shown and numbered before the screen
        // first appears.
        OrientationChanged(getResources().getConfiguration().orientation);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Верхнее меню в фрагменте
        super.onCreateOptionsMenu(menu, inflater);
        // Every item in the menu is made visible.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(true);

        // загрузка состояния checkBox
        isCheckViewComment = mSettings.getBoolean("isCheckViewCommentQuery", true);
        // The checkbox defaults to checked when no value has been saved.
        checkViewComment.setChecked(isCheckViewComment);

        // загрузка сохранённой категории
        categoryName = mSettings.getString("categoryName", "");

        // The saved title is compared with the item titles, and the first match is checked and
        // applied again. With nothing saved, the AB item is used. If the saved title matches no
        // item, categoryName keeps the saved text and no item is checked.
        if (!categoryName.isEmpty()){
            for (int i = 0; i < menu.size(); i++){
                MenuItem item = menu.getItem(i);
                String title = item.getTitle().toString();
                if ( title.equals(categoryName)){
                    changeMenuItem(item);
                    break;
                }
            }
        } else {
            // этот пункт меню по умолчанию
            changeMenuItem(menu.findItem(R.id.menu_main_categoryAB));
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every selected item is treated as a category. An exception from changeMenuItem is
        // discarded, so the selection still reaches super.
        try {
            changeMenuItem(item);
        }
        catch (Exception ignored) { }

        return super.onOptionsItemSelected(item);
    }

    // Checks the item, makes its title the category passed on clicks and shows it in the prompt.
    // For a title X the prompt reads "Выбрано "X"" followed by the question line.
    private void changeMenuItem(MenuItem item) {
        item.setChecked(true);
        categoryName = item.getTitle().toString();

        promptText = "Выбрано" + " \"" + categoryName + "\"" + "\nКакой выберите вопрос?";
        textViewPortrait.setText(promptText);

        // запоминаем состоние нового выбранного пункта menu
        mEditor = mSettings.edit();
        mEditor.putString("categoryName", categoryName);
        // commit writes synchronously, so the new category is stored before this method returns.
        mEditor.commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        OrientationChanged(newConfig.orientation);
    }

    private void OrientationChanged(int orientation){
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            actionBar.setTitle(R.string.head_grid_query);
        } else {
            actionBar.setTitle(R.string.head_grid_query_land);
        }

        SpannableString spannableString = new SpannableString(actionBar.getTitle().toString());
        int actionBarTitleSize = spannableString.length();

        int size = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Visibility must be set before runGrid, which picks the table by whether the portrait
            // one is visible.
            layoutPortrait.setVisibility(View.GONE);
            gridLayoutPortrait.setVisibility(View.GONE);
            gridLayoutLandscape.setVisibility(View.VISIBLE);

            actionBar.setTitle(R.string.menu_categorCD);
            // The button text size in sp is 34 in landscape and 38 in portrait.
            size = 34;
        } else {
            spannableString.setSpan(new RelativeSizeSpan(1.2f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            layoutPortrait.setVisibility(View.VISIBLE);
            gridLayoutPortrait.setVisibility(View.VISIBLE);
            gridLayoutLandscape.setVisibility(View.GONE);
            promptText = textViewPortrait.getText().toString();
            actionBar.setTitle(R.string.menu_categorAB);
            size = 38;
        }
        actionBar.setTitle(spannableString);

        runGrid(size);
    }

    @SuppressLint("ResourceAsColor")
    private void runGrid(int size){

        TableLayout gridLayout;

        if (gridLayoutPortrait.getVisibility() == View.VISIBLE){
            gridLayout = gridLayoutPortrait;
        } else {
            gridLayout = gridLayoutLandscape;
        }

        // TableLayout
        int rowCount = gridLayout.getChildCount();
        // получить TableRow первой строки
        TableRow firstRow = (TableRow) gridLayout.getChildAt(0);
        int columnCount = firstRow.getChildCount();
        int num = 0;
        for (int i = 0; i < rowCount; i++) {
            // получить строку
            TableRow tableRow = (TableRow) gridLayout.getChildAt(i);
            for (int j = 0; j < columnCount; j++) {
                Button buttonNumQuery = (Button) tableRow.getChildAt(j);
                num = num + 1;
                buttonNumQuery.setText(String.valueOf(num));

                buttonNumQuery.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                buttonNumQuery.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                buttonNumQuery.setTextColor(Color.BLACK);
                buttonNumQuery.setBackgroundColor(Color.parseColor("#FFFF00"));

                // When GrecaA.IsCorrect() returns false, every button after 3 is drawn in grey.
                if ( !GrecaA.IsCorrect() && num > 3 ){
                    buttonNumQuery.setTextColor(Color.parseColor("#808080"));
                    buttonNumQuery.setBackgroundColor(Color.parseColor("#D3D3D3"));
                }

                // The tag holds the number that the click listener reads back. Numbering restarts
                // at 1 on each call, so running again after a rotation gives the same numbers.
                buttonNumQuery.setTag(num); // запоминаем номер кнопки

                // нет распорок между кнопками
                buttonNumQuery.setPadding(0,0,0,0);

                buttonNumQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These bundle keys match the ones QueryFragment reads in onCreate.
                        int numQuery = (int) v.getTag(); // номер вопроса
                        Bundle bundle = new Bundle();
                        bundle.putString ("categoryName", categoryName);
                        bundle.putInt("numQuery", numQuery);

                        isCheckViewComment = checkViewComment.isChecked();
                        bundle.putBoolean("isCheckViewCommentQuery", isCheckViewComment);
                        bundle.putString("textFilter", mFilter.getText().toString().trim());

                        // запомним состояние флага
                        mEditor = mSettings.edit();
                        mEditor.putBoolean("isCheckViewCommentQuery", isCheckViewComment);
                        mEditor.commit();

                        // When GrecaA.IsCorrect() returns false, only questions 1 to 3 open the
                        // list, and taps on the other buttons do nothing.
                        if  (!GrecaA.IsCorrect()) {
                            if  (numQuery <= 3) {
                                Navigation.findNavController(v).navigate(R.id.action_nav_grid_query_to_nav_query, bundle);
                            }
                        } else {
                            Navigation.findNavController(v).navigate(R.id.action_nav_grid_query_to_nav_query, bundle);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the checkbox when the screen stops, so a change made without tapping a button is
        // also kept.
        isCheckViewComment = checkViewComment.isChecked();
        // запомним состояние флага
        mEditor = mSettings.edit();
        mEditor.putBoolean("isCheckViewCommentQuery", isCheckViewComment);
        mEditor.commit();
    }
}
