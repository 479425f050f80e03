/*
 * Inflates the home screen and enlarges the action bar title according to screen orientation: 1.5
 * times in landscape and 1.2 times in portrait. The scaling runs when the view is created and
 * again on each configuration change.
 */
package com.garronor.exambookandroid.ui.home;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_home, container, false);

        int orientation = getResources().getConfiguration().orientation;
        Init(orientation);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Init(newConfig.orientation);
    }

    /**
     * The host must be an AppCompatActivity with a support action bar. The title is read back, and
     * toString() drops any earlier span, so repeated calls do not compound: landscape after
     * portrait gives 1.5, not 1.8. Any other orientation value leaves the title unscaled.
     */
    private void Init(int OrientationMode){

        final AppCompatActivity activity = (AppCompatActivity) HomeFragment.this.getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();

        CharSequence title = actionBar.getTitle();
        SpannableString spanString = new SpannableString(title.toString());

        int end = spanString.length();


        if(OrientationMode == Configuration.ORIENTATION_LANDSCAPE) {
            spanString.setSpan(new RelativeSizeSpan(1.5f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else{
            if(OrientationMode == Configuration.ORIENTATION_PORTRAIT) {
                spanString.setSpan(new RelativeSizeSpan(1.2f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        actionBar.setTitle(spanString);

    }

}
