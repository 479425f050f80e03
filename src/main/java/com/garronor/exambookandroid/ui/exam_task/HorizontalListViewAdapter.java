package com.garronor.exambookandroid.ui.exam_task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garronor.exambookandroid.R;

/**
 * Shows a row of numbered boxes labelled 1..N. A click reports the 0-based index of the box.
 */
public class HorizontalListViewAdapter extends LinearLayout {

    private Context mContext;
    // this is where we hold the items array
    private String[] mItemArray;
    // container that holds the item views
    private LinearLayout mll_contatinerlistview;

    IHorizontalCallback callback;

    //constructor
    public HorizontalListViewAdapter(Context context) {
        super(context);
        mContext=context;

        initlayout();
    }

    public HorizontalListViewAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        initlayout();
    }

    public HorizontalListViewAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext=context;

        initlayout();
    }

    private void initlayout()
    {
        // load the fragment_exam_horizontal_list layout into this view
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // attachToRoot is true, so the inflated layout becomes a child of this view and the
        // container can be found under it.
        View view = mInflater.inflate(R.layout.fragment_exam_horizontal_list, this, true);
        mll_contatinerlistview = view.findViewById(R.id.ll_contatinerlistview);
    }

    /*this is a custom  class that will implement onClick for all our list items*/
    class CustomOnClickListener implements OnClickListener {
        public void onClick(View v) {
            // the view id is the item index
            int position = v.getId();
            // This is the callback passed to the latest addListItems call.
            callback.callbackHorizontalClick(position);
        }
    }

    /**
     * Clearing the array makes the next addListItems start numbering again at 1.
     */
    public void Clear(){
        mItemArray = null;
        mll_contatinerlistview.removeAllViewsInLayout();
    }

    public void addListItems(int items, IHorizontalCallback cb)
    {
        // A zero or negative count changes nothing, not even the callback.
        if (items <= 0) return;

        callback = cb;

        int ignoresize = 0;
        if (mItemArray == null)
        {
            //we feed the items into a string array that we will use for keeping trak of the items
            mItemArray = new String[items];
            for (int i = 0; i < mItemArray.length; i++) {
                mItemArray[i] = String.valueOf(i + 1);
            }
        }
        else
        {
            String[] temp = mItemArray;
            // The array grows and only the new tail gets views. For example, 3 existing items plus
            // 2 give a length of 5, ignoresize 3, and new labels "4" and "5".
            mItemArray = new String[temp.length + items];

            System.arraycopy(temp, 0, mItemArray,
                    0, temp.length);

            ignoresize = mItemArray.length - items;

            for (int i = ignoresize; i < mItemArray.length; i++) {
                mItemArray[i] = String.valueOf(i + 1);
            }
        }
        //*******here we have constructed our textviews using the string array
        // that was produced eralier **********************************

        for (int index = ignoresize; index < mItemArray.length; index++) {
            TextView t = new TextView(mContext);
            t.setId(index);
            // The tag equals the label (index+1). getItemEnabled and setItemSettings look items up
            // by this tag.
            t.setTag(mItemArray[index]);
            t.setText(mItemArray[index]);
            t.setTextColor(Color.BLACK);
            t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            t.setTextSize(23);

            t.setOnClickListener(new CustomOnClickListener());

            // The size is 100x100 raw pixels, not dp.
            LayoutParams layout = new LayoutParams(100, 100);

            if (index == mItemArray.length-1) {
                layout.setMargins(10, 10, 25, 10);
            } else {
                layout.setMargins(10, 10, 25, 10);
            }

            t.setGravity(Gravity.CENTER);
            t.setLayoutParams(layout);

            //this code will add the textview
            mll_contatinerlistview.addView(t);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.WHITE); // Changes this drawbale to use a single color instead of a gradient
            gd.setCornerRadius(25);
            gd.setStroke(10, Color.BLACK);

            t.setBackground(gd);
        }

    }

    /**
     * Valid only after addListItems has added items. Before that and after Clear the array is
     * null.
     */
    public int getCountItems()
    {
        return mItemArray.length;
    }

    /**
     * position is 0-based and must match an existing item, since the found view is read without a
     * null check.
     */
    public boolean getItemEnabled(int position)
    {
        String filter = String.valueOf(position + 1);
        TextView t = null;
        // find the item whose tag matches the position
        for (int k = 0; k < mItemArray.length; k++) {
            View vchild = mll_contatinerlistview.getChildAt(k);
            if(vchild.getTag().toString().equalsIgnoreCase(filter)) {
                t = (TextView) vchild;
            }
        }

        return t.isEnabled();
    }

    public void setItemSettings(int position, int color, boolean enableReading)
    {
        String filter = String.valueOf(position + 1);

        // find the item whose tag matches the position
        for (int k = 0; k < mItemArray.length; k++) {
            View vchild = mll_contatinerlistview.getChildAt(k);

            if(vchild.getTag().toString().equalsIgnoreCase(filter)) {
                TextView t = (TextView) vchild;

                // A disabled item no longer fires onClick, so the callback is not called for it.
                vchild.setEnabled(enableReading);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(color); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadius(25);
                // The stroke and radius match those set in addListItems, so only the fill color
                // changes.
                gd.setStroke(10, Color.BLACK);

                t.setBackground(gd);
            }


        }
    }

    public interface IHorizontalCallback {
        // callback
        void callbackHorizontalClick(int index);
    }
}
