/*
 * Binds a list of GeneralModel questions to inflated ticket rows for a list view. getView reuses a
 * recycled row when one is offered, keeping its child views in a ViewHolder stored as the row's
 * tag, then fills the title, optional image, query, comment and answer table from the model at
 * that position.
 */
package com.garronor.exambookandroid.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garronor.exambookandroid.R;

import java.util.ArrayList;

public class GeneralAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<GeneralModel> modelArrayList;

    public GeneralAdapter(Context context, ArrayList<GeneralModel> modelArrayList) {
        this.context = context;
        this.modelArrayList = modelArrayList;
    }

    @Override
    public int getCount() {
        return modelArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return modelArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // GeneralModel does not override equals, so indexOf matches by identity; if one object
        // appears twice, both positions get the first index.
        return modelArrayList.indexOf(getItem(i));
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent passed, the layout's root attributes are not resolved against a
            // container; the list view attaches the row itself.
            view = inflater.inflate(R.layout.fragment_ticket, null, true);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int card = modelArrayList.get(i).getCard();
        int numbers = modelArrayList.get(i).getNumbers_in_card();
        int numberInList = i + 1;
        String task = modelArrayList.get(i).getTask_type();
        // Position 0 of a model with card 3, numbers_in_card 7 and task "A" yields "1) 3_7 (A)".
        String title = String.format("%s) %s_%s (%s)", String.valueOf(numberInList), String.valueOf(card), String.valueOf(numbers), task);
        holder.textTitle.setText(title);
        Bitmap bImage = modelArrayList.get(i).getImage();
        holder.imageView.setImageBitmap(bImage);
        // GONE instead of INVISIBLE removes the image space entirely for questions without a
        // picture.
        if (bImage != null) holder.imageView.setVisibility(View.VISIBLE);
        else holder.imageView.setVisibility(View.GONE);
        holder.textQuery.setText(modelArrayList.get(i).getQuery());
        holder.textComment.setText(modelArrayList.get(i).getComment());
        // The table is rebuilt on every bind because a recycled row still holds the previous
        // question's answer rows.
        holder.tableLayout = modelArrayList.get(i).getTableLayout(view, this.context);

        return view;
    }

    private class ViewHolder {
        private TextView textTitle, textQuery, textComment;
        private TableLayout tableLayout;
        private ImageView imageView;

        ViewHolder(View v) {
            textTitle = v.findViewById(R.id.textTitle);
            imageView  = v.findViewById(R.id.imageView);
            textQuery = v.findViewById(R.id.textQuery);
            tableLayout = v.findViewById(R.id.tableLayout);
            textComment = v.findViewById(R.id.textComment);
            // Column 1 holds the answer text, so letting it shrink wraps long answers instead of
            // widening the table past the row.
            tableLayout.setColumnShrinkable(1, true);
        }
    }
}
