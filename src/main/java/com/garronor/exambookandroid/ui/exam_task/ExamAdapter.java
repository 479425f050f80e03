/*
 * Shows a list of exam tasks as cards built from the fragment_exam_list layout, one ExamViewModel
 * per row. Each bind fills the title, the optional image, the question, the comment and the
 * numbered answer rows that ExamViewModel.getTableLayout appends to the card's table. Once an item
 * is flagged as stopped, the title is coloured by comparing the user's answer with the right one,
 * and a result line is shown. Taps on a card's root layout go to the listener passed to the
 * constructor, together with the card's current adapter position.
 */
package com.garronor.exambookandroid.ui.exam_task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garronor.exambookandroid.R;

import java.util.ArrayList;

public class ExamAdapter extends RecyclerView.Adapter<ExamAdapter.ViewHolder> {
    /**
     * The adapter keeps the caller's list reference itself, and getItemCount reads its size.
     */
    private ArrayList<ExamViewModel> examViewModel;
    private Context context;

    private RecyclerViewClickListener mListener;

    public interface RecyclerViewClickListener{
        // callback for onClick listener
        void callbackOnClick(View view, int position);
    }

    // RecyclerView  Adapter
    public ExamAdapter(RecyclerViewClickListener listener, Context context, ArrayList<ExamViewModel> examModel){
        this.context = context;
        this.examViewModel = examModel;
        this.mListener = listener;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_exam_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        int card = examViewModel.get(position).getCard();
        int number_in_card= examViewModel.get(position).getNumbers_in_card();
        String task_type = examViewModel.get(position).getTask_type();

        // Builds a title of the form "row) card_number (type)", with the row number 1-based. For
        // example, position 0, card 3, number 7 and type "A" give "1) 3_7 (A)".
        String titleMain = String.format("%s) %s_%s (%s)", String.valueOf(position+1), String.valueOf(card), String.valueOf(number_in_card),task_type);
        holder.textTitle.setText(titleMain);

        Bitmap image = examViewModel.get(position).getImage();
        holder.imageView.setImageBitmap(image);
        if(image != null){ holder.imageView.setVisibility(View.VISIBLE);}
        else {holder.imageView.setVisibility(View.GONE);}

        holder.textQuery.setText(examViewModel.get(position).getQuery());
        holder.textComment.setText(examViewModel.get(position).getComment());

        // getTableLayout only appends rows, so the rows left from the item this holder showed
        // before must be cleared first, or the old answers would stay above the new ones.
        holder.tableLayout.removeAllViewsInLayout();
        holder.tableLayout = examViewModel.get(position).getTableLayout(context, holder.tableLayout);

        // если задания завершены - то
        if(examViewModel.get(position).isStopingExam())
        {
            int user = examViewModel.get(position).getUser();
            int right = examViewModel.get(position).getRight();

            // A user value of 0 means no answer was given, which gives yellow. Otherwise user 2
            // with right 2 gives green, and user 3 with right 2 gives red.
            if(user == 0){
                holder.textTitle.setBackgroundColor(Color.YELLOW);
            }
            else{
                if(user == right){
                    holder.textTitle.setBackgroundColor(Color.GREEN);
                }
                else{
                    holder.textTitle.setBackgroundColor(Color.RED);
                }
            }

            holder.showResult.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

            String result;
            // The result line reads "Your answer: X; Correct: Y", or "No answer; Correct: Y" when
            // user is 0.
            if(user != 0) {
                result = String.format("Ваш ответ: %s;    Верно: %s", user, right);
            }else{
                result = String.format("Без ответа;    Верно: %s", right);
            }

            holder.showResult.setText(result);
            // The comment is made visible here, in the finished state.
            holder.textComment.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return examViewModel.size();
    }



    // class inner ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textTitle;
        private ImageView imageView;
        private TextView textQuery;
        private TextView showResult;
        private TextView textComment;
        private TableLayout tableLayout;
        private ConstraintLayout layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textTitle);
            imageView = itemView.findViewById(R.id.imageView);
            textQuery = itemView.findViewById(R.id.textQuery);
            tableLayout = itemView.findViewById(R.id.tableLayout);
            showResult =  itemView.findViewById(R.id.showResult);
            textComment = itemView.findViewById(R.id.textComment);
            tableLayout = itemView.findViewById(R.id.tableLayout);
            // Column 1 holds the answer text added by getTableLayout. Making it shrinkable lets
            // long answers wrap inside the row width instead of pushing past it.
            tableLayout.setColumnShrinkable(1, true);

            layout = itemView.findViewById(R.id.layout);
            // The listener is checked once, when the holder is created. With a null listener the
            // cards are never clickable.
            if(mListener !=null){layout.setOnClickListener(this);}


        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, not stored at bind time, so it matches the
            // item's current place in the adapter.
            int position = getAdapterPosition();

            mListener.callbackOnClick(view, position);
        }
    }

}
