/*
 * Hosts the app's drawer navigation and action bar, and at startup runs two checks through GrecaA.
 * When GrecaA.IsCorrect() returns true, it asks a server for the current version and shows a
 * dialog if the reply differs from GrecaA.GetVersion(). Otherwise it shows a registration dialog.
 * onCreate wires the toolbar, drawer and NavController together, and onCreateOptionsMenu restores
 * the chosen category from the preferences file named by APP_PREFERENCES. onStart hides the
 * registration drawer entry while IsCorrect() holds, and the application context is kept in a
 * static field so other classes can reach it through getContextOfApplication once onCreate has
 * run.
 */
package com.garronor.exambookandroid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.garronor.exambookandroid.R;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so getContextOfApplication can serve callers that hold no activity reference; it
     * stays null until the first onCreate sets it.
     */
    private static Context contextOfApplication;
    /**
     * Name of the private preferences file that this activity's category menu and the exam
     * settings dialog in InstructFragment both read and write.
     */
    public static final String APP_PREFERENCES = "fileSettings";
    Toolbar toolbar;
    public AppBarConfiguration mAppBarConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before IsVersion runs, because IsVersion reads the version URL resource
        // through this field.
        contextOfApplication = getApplicationContext();

        // Проверяем подьлинность устройства
        if (GrecaA.IsCorrect()){

            // Проверка на новую версию
            IsVersion();
        }
        else {
            MessageNotCorrect();

        }

        // Lets the screen follow the device sensor into landscape; InstructFragment reacts to
        // landscape by hiding the action bar and its settings button.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher_exam_round);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_exam_instruct, R.id.nav_task, R.id.nav_theme, R.id.nav_pdd,
                R.id.nav_reference, R.id.nav_grid_ticket, R.id.nav_video, R.id.nav_grid_query,
                R.id.nav_registration)
                .setDrawerLayout(drawer)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // With mAppBarConfiguration, each listed destination shows the drawer icon instead of an
        // up arrow, and the next call makes taps on drawer items navigate to their destinations.
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
    }


    /**
     * A request is sent only while connected; otherwise resultReg never receives text, the watcher
     * never fires, and no version dialog appears.
     */
    private void IsVersion(){

        final String thisVersion = GrecaA.GetVersion(); //Текущая версия приложения
        // Never placed in a layout; it is handed to the GrecaA request, and the watcher below
        // reacts whenever its text is set.
        final EditText resultReg = new EditText(this);

        if (GrecaA.InternetIsConnected()) {
            // Запрашиваем на сервере текущую версию
            String url = contextOfApplication.getString(R.string.pathVersion);
            String sendString = ""; // Данные для отправки
            GrecaA sendData = new GrecaA(url, sendString);
            sendData.StartSend();
            sendData.resultReg = resultReg;
        }

        resultReg.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String txt = editable.toString();
                        // The reply is expected as "version=<value>", and the text after the first
                        // '=' is compared as an exact string. For example, "version=2.1" yields
                        // "2.1", and any difference from GetVersion, including whitespace, shows
                        // the dialog. A reply with no '=' or nothing after it, such as an error
                        // message, is ignored.
                        if (txt.contains("version") && txt.split("=").length > 1) {
                            String newVersion = txt.split("=")[1];
                            // Если версии не совпадают
                            if (!thisVersion.equals(newVersion)) {
                                // Сообщение о новой версии
                                MessageNewVersion();
                            }
                        }
                    }
                });
    }


    /**
     * The dialog is not cancelable, so only the Ok button, whose null listener simply closes it,
     * can dismiss it.
     */
    private void MessageNewVersion(){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        TextView myMsg = new TextView(MainActivity.this);
        myMsg.setText(R.string.version_new_title);
        myMsg.setTextSize(24);
        myMsg.setPadding(1, 70, 0, 0);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(myMsg);

        builder.setMessage(R.string.version_new_message);
        builder.setNegativeButton("Ok", null);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
        // The message view and the button are looked up only after show, because the dialog builds
        // its views when it is shown.
        TextView msgView = alert.findViewById(android.R.id.message);
        msgView.setTextSize(24);
        Button msgButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        msgButton.setTextSize(24);
        msgButton.setTextColor(Color.parseColor("#FF0000"));
        msgButton.setAllCaps(false);
    }


    /**
     * Same construction as MessageNewVersion, but with the registration texts and a message size
     * of 22 instead of 24.
     */
    private void MessageNotCorrect(){

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        TextView myMsg = new TextView(MainActivity.this);
        myMsg.setText(R.string.registration_not_title);
        myMsg.setTextSize(24);
        myMsg.setPadding(1, 70, 0, 0);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTypeface(null, Typeface.BOLD);
        builder.setCustomTitle(myMsg);

        builder.setMessage(R.string.registration_not_message);
        builder.setNegativeButton("Ok", null);
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
        TextView msgView = alert.findViewById(android.R.id.message);
        msgView.setTextSize(22);
        Button msgButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        msgButton.setTextSize(24);
        msgButton.setTextColor(Color.parseColor("#FF0000"));
        msgButton.setAllCaps(false);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Each title is wrapped in a span 1.5 times larger and the item is then hidden, so none of
        // these items appear in the action bar.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);

            SpannableString s = new SpannableString(menu.getItem(i).
                                                            getTitle().
                                                            toString());
            int len = s.length();
            s.setSpan(new RelativeSizeSpan(1.5f), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);

            mi.setVisible(false);
        }

        // The stored value is a menu title, not an id, and it is matched by string comparison; the
        // first item whose title equals it is checked. A stored title that matches no item leaves
        // every item unchecked.
        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        String category = prefs.getString("categoryName", "");
        if (!category.isEmpty()) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);
                CharSequence item = mi.getTitle();
                if (item.toString().equals(category)){
                    mi.setChecked(true);
                    break;
                }
            }
        }
        else{
            // While nothing is stored, menu_main_categoryAB becomes the default and its title is
            // saved, so later calls take the matching branch instead.
            MenuItem mi = menu.findItem(R.id.menu_main_categoryAB);
            mi.setChecked(true);
            category = mi.getTitle().toString();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("categoryName", category);
            // commit writes synchronously, so the default is stored before the menu is returned.
            editor.commit();

        }



        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // From a top-level destination this opens the drawer; elsewhere it moves up the back
        // stack. The superclass is consulted only when NavigationUI does nothing.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    public static Context getContextOfApplication(){
        return contextOfApplication;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only in onCreate, so the drawer reflects IsCorrect() each
        // time the activity becomes visible; this code only hides the entry.
        if (GrecaA.IsCorrect()){
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.getMenu().findItem(R.id.nav_registration).setVisible(false);
        }
    }
}
