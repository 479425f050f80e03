/*
 * Lets the user pick an exam ticket from a table of numbered buttons and a category from the
 * options menu. The chosen category and the "view comment" checkbox are stored in the
 * "fileSettings" preferences and restored when the menu is built. `onCreateView` and orientation
 * changes pick the portrait or landscape table, and `runGrid` numbers and colours its buttons. A
 * button click navigates to the ticket list with the category, ticket number and checkbox state in
 * a bundle. `mSettings` is only assigned in `onCreateOptionsMenu`, so the menu must be built
 * before `changeMenuItem` or `onStop` use it.
 */
package com.garronor.exambookandroid.ui.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

public class TicketGridFragment extends Fragment {
	private LinearLayout layoutGridTicket;
	private TableLayout gridLayoutPortrait;
	private TableLayout gridLayoutLandscape;
	private TextView textViewPortrait;
	private CheckBox checkViewComment;
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;
	private boolean isCheckViewComment;
	/**
	 * Button label size in sp, applied by `runGrid`.
	 */
	private int sizeTextButtons = 24;
	private String categoryName;
	private String promptText;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        // Needed so that `onCreateOptionsMenu`, which restores the saved settings, is called at
        // all.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_grid_ticket, container,
				false);
		layoutGridTicket = root.findViewById(R.id.layout_grid_ticket);
		checkViewComment = root.findViewById(R.id.checkViewCommentTicket);
		textViewPortrait = root.findViewById(R.id.text_grid_ticket);
		gridLayoutPortrait = root.findViewById(R.id.gridLayoutTicket);
		gridLayoutLandscape = root.findViewById(R.id.gridLayoutTicket_land);
		
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        SpannableString s = new SpannableString(ab.getTitle().toString());
        int n = s.length();
        s.setSpan(new RelativeSizeSpan(1.2f), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);		
		
		int currentOrientation = getResources().getConfiguration().orientation;
		OrientationChanged(currentOrientation);

		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Every item is made visible here, whatever the activity's menu had hidden.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
	        menuItem.setVisible(true);
	    }
		
        //восстанавливаем общие настройки
		mSettings = getActivity().getSharedPreferences("fileSettings", Context.MODE_PRIVATE);
        
        // With no saved value, the comment checkbox starts checked.
        isCheckViewComment = mSettings.getBoolean("isCheckViewCommentTicket", true);
        checkViewComment.setChecked(isCheckViewComment);
        
        categoryName = mSettings.getString("categoryName", "");
        // The saved category is matched against item titles, so a title change in resources makes
        // the saved value match no item, and then nothing is checked.
        if (!categoryName.isEmpty()){
        	for (int i = 0; i < menu.size(); i++) {
        		MenuItem menuItem = menu.getItem(i);
            	if (menuItem.getTitle().toString().equals(categoryName)) {
    				changeMenuItem(menuItem);
    				break;
            	}
    		}
        } else {
        	// When nothing was saved yet, the AB category is selected and then stored by
        	// `changeMenuItem`.
        	MenuItem item = menu.findItem(R.id.menu_main_categoryAB);	
        	changeMenuItem(item);
        }
		
		return;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Any exception from `changeMenuItem` is dropped, and the super result is returned
			// either way.
			changeMenuItem(item);
		} catch (Exception ex) {
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void changeMenuItem(MenuItem item){
		item.setChecked(true);
		// The item's visible title becomes the category key that `TicketFragment.Init` compares
		// with the menu strings.
		categoryName = item.getTitle().toString();
		
		promptText = "Выбрано \"" + categoryName + "\"\nКакой выберите билет?";
    	textViewPortrait.setText(promptText);
    	
		mEditor = mSettings.edit();
		mEditor.putString("categoryName", categoryName);
		mEditor.putBoolean("isCheckViewCommentTicket", isCheckViewComment);
	  	// `commit()` writes synchronously, so the category and checkbox are saved before this
	  	// returns.
	  	mEditor.commit();
	}//changeMenuItem(MenuItem item)

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        OrientationChanged(newConfig.orientation);
    }
	
	private void OrientationChanged(int currentOrientation){
		//Восстановление заголовка в ActionBar 
		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		
		//Установка заголовка в ActionBar 
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){ //Вертикаль портрет
			ab.setTitle(R.string.head_grid_ticket);
		} else {
			ab.setTitle(R.string.head_grid_ticket_land);
		}
		// The scaled title in `s` is copied from the heading just set. The later `ab.setTitle(s)`
		// replaces the category titles set in each branch, so the heading string is what stays.
		SpannableString s = new SpannableString(ab.getTitle().toString());
        int n = s.length();
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
        	s.setSpan(new RelativeSizeSpan(1.5f), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        	layoutGridTicket.setVisibility(View.GONE);
        	gridLayoutPortrait.setVisibility(View.GONE);
        	gridLayoutLandscape.setVisibility(View.VISIBLE);
        	
        	ab.setTitle(R.string.menu_categorCD);
        } else {
        	s.setSpan(new RelativeSizeSpan(1.2f), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        	layoutGridTicket.setVisibility(View.VISIBLE);
        	gridLayoutPortrait.setVisibility(View.VISIBLE);
        	gridLayoutLandscape.setVisibility(View.GONE);
        	
        	// Keeps the current prompt text when returning to portrait.
        	promptText = textViewPortrait.getText().toString();
        	
        	ab.setTitle(R.string.menu_categorAB);
        }
        
        ab.setTitle(s);
        
        // Runs after the visibility changes because `runGrid` picks its table by which one is
        // visible.
        runGrid();
	}
	
	private void runGrid(){
		TableLayout table = null;
		if (gridLayoutPortrait.getVisibility() == View.VISIBLE){
			table = gridLayoutPortrait;
		} else {
			table = gridLayoutLandscape;
		}
		
		int columns;
		int rows;
		int number = 0;
		
		rows = table.getChildCount();
		// количество столбцов берётся по первой строке
		columns = ((TableRow) table.getChildAt(0)).getChildCount();
		
		for (int i = 0; i < rows; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			for (int j = 0; j < columns; j++) {
				Button bt = (Button) row.getChildAt(j);
				// Numbers run row by row: with 3 columns, the first button of the second row is 4.
				number++;
				bt.setText(String.valueOf(number));
				bt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeTextButtons);
				bt.setTextColor(Color.BLACK);
				bt.setBackgroundColor(Color.parseColor("#00FF00")); //Зелёный
				// When `GrecaA.IsCorrect()` is false, buttons above 3 are greyed, and the click
				// handler below also ignores them.
				if (!GrecaA.IsCorrect() && number > 3) { // доступны только первые 3 билета
					bt.setTextColor(Color.parseColor("#808080")); //Серый
					bt.setBackgroundColor(Color.parseColor("#D3D3D3")); //LightGray
				}
				// The number is kept in the tag so the shared listener code can read which ticket
				// was pressed.
				bt.setTag(number);
				bt.setPadding(0, 0, 0, 0);
				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int number = (int) v.getTag();
						
						Bundle bundle = new Bundle();
				        // `categoryName` is read at click time, so the latest menu choice is sent.
				        bundle.putString("categoryName", categoryName);
				        bundle.putInt("numTicket", number);
				        // The checkbox is read at click time, so the flag sent reflects its
				        // current state even if it was never saved.
				        isCheckViewComment = checkViewComment.isChecked();
				        bundle.putBoolean("isCheckViewCommentTicket", isCheckViewComment);
						
						if (!GrecaA.IsCorrect()) { // доступны только первые 3 билета
				    		if (number <= 3) Navigation.findNavController(v).navigate(R.id.action_nav_grid_ticket_to_nav_ticket, bundle);
				    	} else {
				    		Navigation.findNavController(v).navigate(R.id.action_nav_grid_ticket_to_nav_ticket, bundle);
				    	}
					}// public void onClick(View v)
				});
			}//for (int j = 0; j < columns; j++)
		}//for (int i = 0; i<rows; i++)
	}//private void runGrid() 
	
	@Override
	public void onStop() {
		super.onStop();
        // Saves only the checkbox; this relies on `mSettings` having been set in
        // `onCreateOptionsMenu`.
        isCheckViewComment = checkViewComment.isChecked();
		mEditor = mSettings.edit();
		mEditor.putBoolean("isCheckViewCommentTicket", isCheckViewComment);
	  	mEditor.commit();
	}
}
