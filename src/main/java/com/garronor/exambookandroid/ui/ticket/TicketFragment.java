/*
 * Shows the questions of one exam ticket as a list, read from the `task` SQLite table for the
 * ticket number and category passed in the fragment arguments. `onCreate` reads the arguments and
 * prepares the database helper. `onCreateView` then calls `Init`, which builds the SQL text and
 * the action-bar title, before `populateList` runs that query and fills one `GeneralModel` per
 * row. An empty result opens a blocking dialog that leads back. Tapping a row shows that
 * question's answer in a snackbar at the top. `onStop` shows the action bar again, since `Init`
 * hides it in landscape.
 */
package com.garronor.exambookandroid.ui.ticket;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

public class TicketFragment extends ListFragment {
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	private Cursor cursor;
	private GeneralAdapter ticketAdapter;
	/**
	 * SQL text written by `Init` with one `?` placeholder, which `populateList` binds to
	 * `numTicket`; it is null until `Init` has run.
	 */
	private String strQuery;
	private ArrayList<GeneralModel> modelArrayList;
	private String categoryName;
	private int numTicket;
	/**
	 * When false, `populateList` leaves the comment of each model unset.
	 */
	private boolean isCheckViewComment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The keys match the bundle built by `TicketGridFragment`'s button listener; this assumes
        // the fragment was created with arguments.
        categoryName = getArguments().getString("categoryName");
        numTicket = getArguments().getInt("numTicket");	
        isCheckViewComment = getArguments().getBoolean("isCheckViewCommentTicket");
        dbHelper = new DBHelper(getContext());
        // Runs before any `openDataBase` call in `populateList`.
        dbHelper.copyDataBase();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_ticket_list, container, false);

		int currentOrientation = getResources().getConfiguration().orientation;
		// Must precede `populateList`, because `Init` is what assigns `strQuery`.
		Init(currentOrientation);
		
		modelArrayList = populateList();
		// The adapter is still set on the empty list, so the list area stays valid behind the
		// dialog.
		if (modelArrayList.size() == 0) MessageEmptyTicket();
		ticketAdapter = new GeneralAdapter(getContext(), modelArrayList);
		setListAdapter(ticketAdapter);

		return root;
	}

	private ArrayList<GeneralModel> populateList() {
		ArrayList<GeneralModel> listModels = new ArrayList<>();
		db = dbHelper.openDataBase();
		// For category AB and ticket 5 this runs `SELECT * FROM task WHERE card=? AND task_type
		// LIKE '%AB%' ORDER BY numbers_in_card, task_type ASC` with `?` = "5".
		cursor = db.rawQuery(strQuery, new String[]{String.valueOf(numTicket)});
		
		if (cursor.moveToFirst()){
	        do {
	        	// Read before the column loop, because the image key below needs it whatever
	        	// position the image column has.
	        	int idTask = cursor.getInt(cursor.getColumnIndex("id_task"));
	        	GeneralModel model = new GeneralModel(); 
	        
	        	// Each column is matched by name, so the column order in the table does not
	        	// matter; unmatched columns are ignored.
	        	for (int i = 0; i < cursor.getColumnCount(); i++){
	        		if (cursor.getColumnName(i).equals("card"))model.setCard(cursor.getInt(i));
	        		else if (cursor.getColumnName(i).equals("numbers_in_card"))model.setNumbers_in_card(cursor.getInt(i));
	        		else if (cursor.getColumnName(i).equals("text"))model.setQuery(cursor.getString(i));
	        		else if (cursor.getColumnName(i).toLowerCase().contains("answer") && !cursor.getColumnName(i).isEmpty()){
	        			String nameColumn = cursor.getColumnName(i);
	        			final Pattern pattern = Pattern.compile("\\d+"); 
	        			final Matcher matcher = pattern.matcher(nameColumn); 
	        			matcher.find();
	        			// The first digit run in the name gives a one-based answer number; for
	        			// example, "answer3" is stored at index 2.
	        			model.setAnswers(Integer.parseInt(matcher.group()) - 1, cursor.getString(i));
	        		} else if (cursor.getColumnName(i).equals("image")) {
	        			if (cursor.getBlob(i) != null) {
		        			byte[] image = cursor.getBlob(i);
		        			//defining the decoding keys
		        			final byte[] keyImage = {
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask,
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask, 
		        				(byte) idTask};
		        			//decoding
		        			for(int k = 0; k < 10; k++){
		        				// XORs only bytes 0 to 9 with the low byte of `id_task` (`idTask`
		        				// 300 gives (byte)44), so the blob must hold at least ten bytes.
		        				image[k] ^= keyImage[k];
		        			}
		        			
		        			model.setImage(BitmapFactory.decodeByteArray(image, 0, image.length));
	        			}
	        		} else if (cursor.getColumnName(i).equals("comment") && isCheckViewComment)model.setComment(cursor.getString(i));
	        		else if (cursor.getColumnName(i).equals("right"))model.setRight(cursor.getInt(i));
	        		else if (cursor.getColumnName(i).equals("task_type"))model.setTask_type(cursor.getString(i));
				}//for (int i = 0; i < cursor.getColumnCount(); i++)
				
				listModels.add(model);
	        } while (cursor.moveToNext()); 
		}//if (cursor.moveToFirst())
					
	    // The cursor and helper are closed on every call, so each `populateList` call opens the
	    // database again.
	    cursor.close();
	    dbHelper.close();
	    
		return listModels;
	}
	
	/**
	 * Builds the alert for a ticket with no questions under the chosen filter; it is not
	 * cancelable, so "Назад" is the only way out, and it pops back via the activity.
	 */
	private void MessageEmptyTicket(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        TextView myMsg = new TextView(getContext());
        myMsg.setText(R.string.theme_empty_title);
        myMsg.setTextSize(32);
        myMsg.setPadding(1, 70, 0, 0);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(myMsg);
        builder.setMessage(R.string.ticket_empty_message);
        builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        // The dialog must be shown before the message view and button exist, so the size changes
        // below come after `show()`.
        alertDialog.show();
        
        TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextSize(24);
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btn.setTextSize(28); 
        btn.setAllCaps(false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		GeneralModel generalModel = modelArrayList.get(position);
		int right = generalModel.getRight();
		int card = generalModel.getCard();
		int numbers_in_card = modelArrayList.get(position).getNumbers_in_card();
		String task_type = modelArrayList.get(position).getTask_type();
		int numQuery = position + 1;
		
		// For position 0, card 5, `numbers_in_card` 3, type "AB" and right answer 2, this gives
		// "1) 5_3 (AB). Ответ: 2".
		String str = String.format("%s) %s_%s (%s). Ответ: %s", String.valueOf(numQuery), String.valueOf(card), String.valueOf(numbers_in_card), task_type, String.valueOf(right));

        // It is created with null text; the text and look are set directly on the snackbar's own
        // `TextView` below. The cast on the next line requires the snackbar to sit in a
        // `CoordinatorLayout`.
        Snackbar snackbar = Snackbar.make(v, null, Snackbar.LENGTH_SHORT);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        // снекбар наверху
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setText(str);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
		textView.setBackgroundColor(Color.argb(255,255,255,200)); //Желтый фон
		textView.getPaint().setFakeBoldText(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        snackbar.show();
	}
	
	/**
	 * Sets action-bar visibility, title text and size by orientation, and builds `strQuery` from
	 * `categoryName`. Long labels are used in landscape and short ones in portrait. A category
	 * matching none of the four menu strings adds no filter and no category suffix.
	 */
	private	void Init(int currentOrientation){
		String strCategory = "";
		String strTicketNum = "";
		
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){ //Горизонталь ландшафт
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
			
			strCategory = "Категории ";
			strTicketNum = "Билет №";
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().show();
			
			strCategory = "Кат. ";
			strTicketNum = "Б.";
		}
		
		String strWhere = "";
		if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorAB))){
			strCategory = strCategory + "'AB'";
			// `LIKE '%AB%'` matches any task type containing AB, while the "only CD" case below
			// needs `task_type` to be exactly 'CD'.
			strWhere = " AND task_type LIKE '%AB%'";
		} else if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorCD))){
			strCategory = strCategory + "'CD'";
			strWhere = " AND task_type LIKE '%CD%'";
		} else if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorAll))){
			strCategory = strCategory + "'ABCD'"; 
		} else if (categoryName.equals(getContext().getResources().getString(R.string.menu_categorOnlyCD))){
			strCategory = "Только CD";
			strWhere = " AND task_type='CD'";
		} 
		strTicketNum = strTicketNum + String.valueOf(numTicket);
        String strTitle = String.format("%s, %s", strCategory, strTicketNum);
        
        strQuery = "SELECT * FROM task WHERE card=?" + strWhere;
        strQuery = strQuery + " ORDER BY numbers_in_card, task_type ASC";
        
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // A portrait title looks like " Кат. 'AB', Б.5"; it is then rewrapped as a span scaled
        // 1.5× in landscape or 1.2× in portrait.
        ab.setTitle(" " + strTitle);
        SpannableString s = new SpannableString(ab.getTitle().toString());
        int n = s.length();
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
        	s.setSpan(new RelativeSizeSpan(1.5f), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
        	s.setSpan(new RelativeSizeSpan(1.2f), 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ab.setTitle(s);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the title, action-bar visibility and query text are redone; the list already loaded
        // is not re-queried.
        Init(newConfig.orientation);
    }
	
	@Override
	public void onStop() {
		super.onStop();
        
        //Включить ActionBar
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Undoes the landscape `hide()` from `Init` so the next screen has its action bar.
        ab.show();
	}

}
