/*
 * Checks with a server whether this device is registered, identifying it by its upper-cased
 * ANDROID_ID. With a connection, Start disables itself, shows progress and hands GrecaA the
 * address from R.string.pathCheck and the user_id parameter, along with an off-screen EditText as
 * resultReg. Text arriving in that field fires the watcher, which hides progress and Start and
 * shows the verdict. Without a connection, the same end state is reached at once with a network
 * message.
 */
package com.garronor.exambookandroid.ui.registration;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

public class RegistrationCheckActivity extends AppCompatActivity {
    private static Context contextOfApplication;
    TextView textView;
    Button btnStart;
    Button btnCancel;
    ProgressBar progressBar;
    GrecaA client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_check);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.head_registration_check));

        RegistrationCheckActivity.contextOfApplication = getApplicationContext();
        textView = (TextView) findViewById(R.id.textView);
        // Never added to the layout; it only serves as a channel whose text changes drive the
        // TextWatcher below.
        final EditText textEditEvent = new EditText(this);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Looked up after contextOfApplication is assigned, since it goes through the getter.
        final String androidId = Settings.Secure.getString(getContextOfApplication().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GrecaA.InternetIsConnected()) {
                    btnStart.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);

                    // адрес скрипта проверки регистрации
                    String adres = contextOfApplication.getString(R.string.pathCheck);
                    // For an identifier a1b2 the parameter becomes user_id=A1B2, since the id was
                    // upper-cased above.
                    String parametr = "user_id=" + androidId;
                    client = new GrecaA(adres, parametr);
                    client.StartSend();
                    // сюда приходит ответ с сервера после проверки кода
                    client.resultReg = textEditEvent;
                } else {
                    progressBar.setVisibility(View.GONE);
                    btnStart.setVisibility(View.GONE);
                    btnCancel.setText("Продолжить");
                    textView.setText("Регистрация не проверена!\n" +
                            "Нет подключения к сети!\n" +
                            "Устраните причину и повторите попытку!");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textEditEvent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on any text change, so the screen leaves its waiting state whatever the
                // server returned, empty text included.
                progressBar.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                btnCancel.setText("Продолжить");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String fromServer = editable.toString();
                String message = "";

                // Only an exact, case-sensitive YES or NO counts. Anything else, such as yes or
                // YES with a trailing newline, is reported as a failure to reach the server.
                if (fromServer.equals("YES"))
                    message = "Программа активирована - работайте!";
                else if (fromServer.equals("NO"))
                    message = "Регистрация отсутствует!";
                else
                    message = "Регистрация не проверена!\n" +
                            "Не удалось связаться с сервером!\n" +
                            "Попробуйте повторить попытку позднее!";

                textView.setText(message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns null until onCreate has run, because the field is only set there.
     */
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }
}
