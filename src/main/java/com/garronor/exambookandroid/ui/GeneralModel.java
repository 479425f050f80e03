/*
 * Holds one exam question: its card and position, task type, query text, up to five answers, the
 * index in right, a comment and an optional image. getTableLayout turns the answers into numbered
 * rows inside a row view's table, and the adapter calls it on every bind.
 */
package com.garronor.exambookandroid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garronor.exambookandroid.R;

public class GeneralModel {
    private int card;
    private int numbers_in_card;
    private String task_type;
    private int right;
    private String query;
    /**
     * Fixed at five slots, so setAnswers accepts indices 0 to 4 only.
     */
    private String[] answers = new String[5];
    private String comment;
    private Bitmap image;

    public int getCard() {return card; }
    public void setCard(int n) {card = n;}

    public String getTask_type() {return task_type; }
    public void setTask_type(String n) {task_type = n;}

    public int getRight() {return right; }
    public void setRight(int n) {right = n;}

    public int getNumbers_in_card() {return numbers_in_card; }
    public void setNumbers_in_card(int n) {numbers_in_card = n;}

    public Bitmap getImage() {return image;}
    public void setImage(Bitmap bmp) {image = bmp;}

    public String getQuery() {return query; }
    public void setQuery(String s) {query = s;}

    public String[] getAnswers() {return answers; }
    public void setAnswers(int i, String s) {answers[i] = s;}

    public String getComment() {return comment; }
    public void setComment(String s) {comment = s;}

    public TableLayout getTableLayout(View view, Context context){
        TableLayout tl = view.findViewById(R.id.tableLayout);
        // Clears rows left from an earlier question before adding new ones.
        tl.removeAllViewsInLayout();
        for (int i = 0; i < answers.length; i++) {
            // Answers are read in order up to the first empty string, so slots before it must be
            // set; answers "a", "b", "" give rows "1. a" and "2. b".
            if (answers[i].isEmpty()) break;
            TableRow row= new TableRow(context);
            TextView tv1 = new TextView(context);
            tv1.setText(String.valueOf(i+1) + ". ");
            tv1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv1.setTextColor(Color.BLACK);
            row.addView(tv1, 0);
            TextView tv2= new TextView(context);
            tv2.setText(answers[i]);
            tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tv2.setTextColor(Color.BLACK);
            row.addView(tv2, 1);
            // Each row has a bold number cell at index 0 and the answer cell at index 1.
            tl.addView(row, i);
        }
        return tl;
    }
}
