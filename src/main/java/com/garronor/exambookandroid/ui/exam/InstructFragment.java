/*
 * Shows the exam instructions as two tabs of local HTML pages, each held in a WebFragment, with
 * one button that navigates to the exam and another that opens a settings dialog. The dialog loads
 * the exam settings from the shared preferences file and keeps its ticket controls and
 * ticket-number label in step through three listeners. It writes all six values back only when the
 * user accepts. Init adapts the screen to orientation: landscape hides the action bar and the
 * settings button and closes any open dialog.
 */
package com.garronor.exambookandroid.ui.exam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class InstructFragment extends Fragment {

    /**
     * Holds the most recently created settings dialog, so that Init can dismiss it when the
     * orientation changes.
     */
    AlertDialog alert;
    ActionBar actionBar;
    Button btnSettings;
    Button btnStart;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_exam_tab, container, false);

        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        ViewPager viewPager = root.findViewById(R.id.view_pager);

        btnStart = root.findViewById(R.id.btnExamStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final NavController navController = Navigation.findNavController(view);
                navController.navigate(R.id.action_nav_exam_instruct_to_nav_exam);
            }
        });

        btnSettings = root.findViewById(R.id.btnExamSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogForm();
            }
        });

        // titles and urls are paired by index. prepareViewPager takes the page count from titles,
        // so urls needs at least as many entries.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        titles.add("Компьютер");
        titles.add("Смартфон");
        urls.add("file:///android_asset/Instruct/InstructMSK.htm");
        urls.add("file:///android_asset/Instruct/InstructAndroid.htm");

        prepareViewPager(viewPager, titles, urls);
        tabLayout.setupWithViewPager(viewPager);

        // Must be fetched before Init, which hides or shows it.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Настраиваем окно при изменении ориентации
        Configuration configuration = getResources().getConfiguration();
        // Init runs both at creation and from onConfigurationChanged, so the starting orientation
        // is handled as well as later changes.
        Init(configuration.orientation);

        return root;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Настраиваем окно при изменении ориентации
        Init(newConfig.orientation);
    }

    private void Init(int orientation){

        // Closes any open settings dialog; in landscape the button that would reopen it is also
        // removed.
        if (alert != null) alert.dismiss();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionBar.hide();
            btnSettings.setVisibility(View.GONE);
        } else {
            actionBar.show();
            btnSettings.setVisibility(View.VISIBLE);
        }
    }

    private void prepareViewPager(ViewPager viewPager, ArrayList<String> titles, ArrayList<String> urls){
        // The child fragment manager makes these pages belong to this fragment rather than to the
        // activity.
        MainAdapter adapter = new MainAdapter(getChildFragmentManager());
        Bundle bundle;
        // Each title gets a new WebFragment whose "url" argument WebFragment reads in
        // onCreateView.
        for (int i = 0; i < titles.size(); i++) {
            bundle = new Bundle();
            bundle.putString("url", urls.get(i));
            WebFragment webF = new WebFragment();
            webF.setArguments(bundle);
            adapter.addFragment(webF, titles.get(i));
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps pages and titles in two parallel lists filled by addFragment. getItem returns the
     * prebuilt instance at a position rather than creating a new one.
     */
    private class MainAdapter extends FragmentPagerAdapter{

        List<Fragment> fragmentList = new ArrayList<Fragment>();
        ArrayList<String> arrayTitle = new ArrayList<String>();

        public MainAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title){
            arrayTitle.add(title);
            fragmentList.add(fragment);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return arrayTitle.get(position);
        }
    }

    private void AlertDialogForm(){

        // Wraps the context in MyDialogThemeExam so the dialog is styled with that theme.
        Context context = new ContextThemeWrapper(getContext(), R.style.MyDialogThemeExam);
        AlertDialog.Builder builder =  new AlertDialog.Builder(context);

        final View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_exam_form, null, false);
        builder.setView(root);
        final RadioGroup categorRadioGroup = root.findViewById(R.id.categorRadioGroup);
        final CheckBox errorCheckBox = root.findViewById(R.id.errorCheckBox);
        final CheckBox confirmCheckBox = root.findViewById(R.id.confirmCheckBox);
        final CheckBox manualCheckBox = root.findViewById(R.id.manualCheckBox);
        final TextView numTicketTextView = root.findViewById(R.id.numTicketTextView);
        final RadioGroup numTicketRadioGroup = root.findViewById(R.id.numTicketRadioGroup);
        final SeekBar seekBar = root.findViewById(R.id.seekBar);

        // Missing keys fall back to defaults: no box ticked, the first category, the first block
        // and progress 0.
        SharedPreferences mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        boolean isError = mSettings.getBoolean("isErrorExam", false);
        boolean isConfirm = mSettings.getBoolean("isConfirmExam", false);
        boolean isManual = mSettings.getBoolean("isManualExam", false);
        int blockIndex = mSettings.getInt("blockIndexExam", 0);
        int seekProgress = mSettings.getInt("seekProgressExam", 0);
        int categoryIndex = mSettings.getInt("categoryIndexExam", 0);

        // The saved values are child positions within the groups, the same values the accept
        // button stores with indexOfChild, so getChildAt restores the same button.
        RadioButton radioBtn= (RadioButton) categorRadioGroup.getChildAt(categoryIndex);
        radioBtn.setChecked(true);

        errorCheckBox.setChecked(isError);
        confirmCheckBox.setChecked(isConfirm);
        manualCheckBox.setChecked(isManual);

        radioBtn= (RadioButton) numTicketRadioGroup.getChildAt(blockIndex);
        radioBtn.setChecked(true);
        // These setters run before any listener is attached, so they do not update the ticket
        // label yet.
        seekBar.setProgress(seekProgress);

        manualCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning manual choice on enables the block buttons and the seek bar, and
                // blockIndex becomes the position of the checked block.
                int blockIndex = 0;
                RadioButton radioBtn;
                if (isChecked) {

                    for (int i = 0; i < numTicketRadioGroup.getChildCount(); i++) {
                        View view = numTicketRadioGroup.getChildAt(i);
                        if (view instanceof RadioButton) {
                            radioBtn = (RadioButton) view;
                            radioBtn.setEnabled(true);
                            if (radioBtn.isChecked()) {
                                blockIndex = i;
                            }
                        }
                    }
                    seekBar.setEnabled(true);

                    int seekProgress = seekBar.getProgress();
                    // Ticket number is 10 × block + progress + 1. For example, block position 2
                    // with progress 4 gives ticket 25, and the first block with progress 0 gives
                    // ticket 1.
                    numTicketTextView.setText("БИЛЕТ № " + String.valueOf(10 * blockIndex + seekProgress + 1));
                }
                else {

                    for (int i = 0; i < numTicketRadioGroup.getChildCount(); i++) {
                        View view = numTicketRadioGroup.getChildAt(i);
                        if (view instanceof RadioButton) {
                            radioBtn = (RadioButton) view;
                            radioBtn.setEnabled(false);
                        }
                    }
                    seekBar.setEnabled(false);
                    // In automatic mode the label shows fixed text instead of a ticket number.
                    numTicketTextView.setText("АВТОМАТИЧЕСКИ");
                }

            }
        });

        numTicketRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unlike the checkbox listener, this one enables the controls whatever the
                // checkbox state and recomputes the label with the same formula.
                int blockIndex = 0;
                RadioButton radioBtn;
                for (int i = 0; i < numTicketRadioGroup.getChildCount(); i++) {
                    View view = numTicketRadioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        radioBtn = (RadioButton) view;
                        radioBtn.setEnabled(true);
                        if (radioBtn.isChecked()){
                            blockIndex = i;
                        }
                    }
                }
                seekBar.setEnabled(true);
                int seekProgress = seekBar.getProgress();
                numTicketTextView.setText("БИЛЕТ № " + String.valueOf(10 * blockIndex + seekProgress + 1));
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the seek bar recomputes the label the same way; it reads getProgress
                // rather than the progress argument, which holds the same value.
                int blockIndex = 0;
                RadioButton radioBtn;
                for (int i = 0; i < numTicketRadioGroup.getChildCount(); i++) {
                    View view = numTicketRadioGroup.getChildAt(i);
                    if (view instanceof RadioButton) {
                        radioBtn = (RadioButton) view;
                        radioBtn.setEnabled(true);
                        if (radioBtn.isChecked()){
                            blockIndex = i;
                        }
                    }
                }
                seekBar.setEnabled(true);
                int seekProgress = seekBar.getProgress();
                numTicketTextView.setText("БИЛЕТ № " + String.valueOf(10 * blockIndex + seekProgress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Двойное переключение, чтобы применить состояние к элементам выбора билета
        manualCheckBox.setChecked(!manualCheckBox.isChecked());
        // The first call runs the listener with the opposite state, and the second restores the
        // saved state and leaves the controls and label matching it. A single setChecked with an
        // unchanged value would not fire the listener.
        manualCheckBox.setChecked(!manualCheckBox.isChecked());

        TextView myMsg = new TextView(getContext());
        myMsg.setText("\nВыберите настройки");
        myMsg.setTextSize(20f);
        myMsg.setPadding(2, 0, 2, 20);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(myMsg);

        // Saves all six settings together, storing each radio group as the position of its checked
        // child so the next opening can restore it with getChildAt.
        builder.setPositiveButton("Принять", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                SharedPreferences.Editor editor = mSettings.edit();

                editor.putInt("categoryIndexExam", categorRadioGroup.indexOfChild(root.findViewById(categorRadioGroup.getCheckedRadioButtonId())));
                editor.putBoolean("isErrorExam", errorCheckBox.isChecked());
                editor.putBoolean("isConfirmExam", confirmCheckBox.isChecked());
                editor.putBoolean("isManualExam", manualCheckBox.isChecked());
                editor.putInt("blockIndexExam",  numTicketRadioGroup.indexOfChild(root.findViewById(numTicketRadioGroup.getCheckedRadioButtonId())));
                editor.putInt("seekProgressExam", seekBar.getProgress());

                // commit writes synchronously, so the settings are stored before the dialog
                // closes.
                editor.commit();

                dialog.cancel();
            }
        });

        // Nothing to do here: the button closes the dialog and no setting is saved.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        alert = builder.create();
        alert.show();

        // The buttons exist only after show, so they are styled after it.
        Button msgButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        msgButton.setTextSize(20);
        msgButton.setAllCaps(false);
        msgButton.setTextColor(Color.parseColor("#FF0000"));

        msgButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        msgButton.setTextSize(20);
        msgButton.setAllCaps(false);
        msgButton.setTextColor(Color.parseColor("#FF0000"));
    }

}
