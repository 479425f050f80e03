/*
 * Holds one exam task: card number, number within the card, task type, optional image, question,
 * up to five answer strings, the right answer number, the user's chosen answer, a comment and a
 * finished flag. ExamAdapter reads these fields to draw a card and calls getTableLayout to add the
 * numbered answer rows.
 */
package com.garronor.exambookandroid.ui.exam_task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.ViewModel;

public class ExamViewModel extends ViewModel {

    private int card;
    private String task_type;
    private int numbers_in_card;
    private Bitmap image;
    private String query;
    /**
     * Five answer slots, indexed 0 to 4. setAnswers fills them by index, and getTableLayout stops
     * at the first empty one.
     */
    private String [] answers = new String[5];
    private int right;
    private String comment;
    /**
     * 0 stands for "no answer"; ExamAdapter colours and labels the card on that basis.
     */
    private int user;
    private boolean stopingExam;

    public boolean isStopingExam() {
        return stopingExam;
    }

    public void setStopingExam(boolean stopingExam) {
        this.stopingExam = stopingExam;
    }


    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    /**
     * Appends one row per answer until it reaches an empty string or all five slots. Each row has
     * a bold "n. " label and the answer text, both 20sp and black. Rows go in at index i-1, so
     * they keep answer order, and the same layout object is returned. For example, answers "a",
     * "b", "" give the rows "1. a" and "2. b".
     */
    public TableLayout getTableLayout(Context context, TableLayout tableLayout){
        for(int i = 0; i < answers.length; ){
            if(answers[i].isEmpty()) break;
            TableRow tableRow = new TableRow(context);

            TextView textView = new TextView(context);
            // i is advanced here so that the label is 1-based, while answers[i-1] still reads the
            // current slot.
            i++;
            textView.setText(String.valueOf( i) + ". ");
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            textView.setTextColor(Color.BLACK);

            tableRow.addView(textView,0);

            textView = new TextView(context);
            textView.setText(answers[i-1]);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            textView.setTextColor(Color.BLACK);

            tableRow.addView(textView,1);

            tableLayout.addView(tableRow, i - 1);
        }

        return tableLayout;
    }

    public int getCard() {
        return card;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getNumbers_in_card() {
        return numbers_in_card;
    }

    public void setNumbers_in_card(int numbers_in_card) {
        this.numbers_in_card = numbers_in_card;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String[] getAnswers() {
        return answers;
    }

    /**
     * position must be 0 to 4. Any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setAnswers(int position, String answer) {
        this.answers[position] = answer;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
