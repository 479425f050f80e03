/*
 * Takes a coupon key from the user, sends it with the device's Android ID through GrecaA, and
 * shows the registration outcome. The Start handler checks connectivity and key length, locks the
 * input, builds the query string on the pathCoupon resource and starts the request. The answer
 * arrives as text written into textEditEvent, which is handed to the client as resultReg. Its
 * TextWatcher swaps the form for the result view and chooses the message from that text. Without a
 * connection, the same result view is shown at once with a network error.
 */
package com.garronor.exambookandroid.ui.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

public class RegistrationCouponActivity extends AppCompatActivity {
    ProgressBar progressBar;
    EditText textEditKey;
    EditText textEditEvent;
    TextView lettersLatin;
    TextView textView;
    Button btnStart;
    Button btnCancel;
    /**
     * Set in onCreate and returned by getContextOfApplication; it stays null until an instance of
     * this activity has been created.
     */
    private static Context contextOfApplication;
    /**
     * Replaced on each Start press by a new GrecaA built with the URL and parameters; the instance
     * made in onCreate only fills the field until then.
     */
    GrecaA client;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_coupon);
        getSupportActionBar().setTitle(getResources().getString(R.string.head_registration_coupon));

        contextOfApplication=getApplicationContext();
        textView = findViewById(R.id.textView);
        textEditKey = findViewById(R.id.textEditKey);
        // Created in code and never placed in the layout: it only receives the server's answer
        // through client.resultReg, so that its TextWatcher can update the screen.
        textEditEvent = new EditText(this);
        btnStart = findViewById(R.id.btnStart);
        btnCancel = findViewById(R.id.btnCancel);
        lettersLatin = findViewById(R.id.lettersLatin);
        progressBar=findViewById(R.id.progressBar);
        String androidId=Settings.Secure.getString(getContextOfApplication().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        client=new GrecaA();
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GrecaA.InternetIsConnected()){
                    // Keys shorter than 7 characters are rejected before any request; for example,
                    // "AB12CD" (6 characters) opens the MessageEmptyKey dialog and leaves the form
                    // enabled.
                    if (textEditKey.getText().toString().length()<7) {
                        MessageEmptyKey();
                        return;
                    }
                    // Input and Start stay disabled from here on, so one press sends one request.
                    // The form is never re-enabled, only hidden by the watcher once a result
                    // arrives.
                    textEditKey.setEnabled(false);
                    btnStart.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    String url=contextOfApplication.getString(R.string.pathCoupon);
                    // Both query values are upper-cased, and coupon_key and email carry the same
                    // entered text.
                    String param="user_id="+androidId;
                    param+="&coupon_key="+textEditKey.getText().toString().toUpperCase();
                    param+="&email="+textEditKey.getText().toString().toUpperCase();
                    client = new GrecaA(url,param);
                    client.StartSend();
                    client.resultReg=textEditEvent;
                } else {
                    // Offline, the form is replaced at once by the result view with the network
                    // error, and the relabelled Cancel button becomes the way to leave.
                    textView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    btnStart.setVisibility(View.GONE);
                    textEditKey.setVisibility(View.GONE);
                    lettersLatin.setVisibility(View.GONE);
                    btnCancel.setText("Продолжить");
                    String message="Регистрация не выполнена!\nНет подключения к сети!\nУстраните причину и повторите попытку!";
                    textView.setText(message);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
       textEditEvent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            // Метод, вызываемый во время ввода текста
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count ) {
                // Any change to the hidden field, including one made by GrecaA, switches the
                // screen to result mode: the text view appears, the progress bar and form are
                // hidden, and Cancel is relabelled to continue.
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                btnStart.setVisibility(View.GONE);
                textEditKey.setVisibility(View.GONE);
                lettersLatin.setVisibility(View.GONE);
                btnCancel.setText("Продолжить");
            }
            // Метод, вызываемый после внесения измений
            @Override
            public void afterTextChanged(Editable s)
            {

                // The answer is compared exactly: "YES" gives success, "NO" gives the wrong-key
                // message, and anything else, such as empty text or "yes", keeps the
                // server-unreachable message.
                String textResult = s.toString();
                String message="Регистрация не выполнена!\nНе удалось связаться с сервером!\nПопробуйте повторить попытку позднее!";
               if (textResult.equals("YES")) {
                    message = "Регистрация выполнена!";
                } else if (textResult.equals("NO")) {
                    message="Регистрация не выполнена!\nВведен неверный номер ключа из купона!\nУстраните причину и повторите попытку!";
                }
                textView.setText(message);
            }
        });


    }
    /**
     * Warns about a too-short key with a non-cancelable dialog whose only button just closes it.
     */
    private void MessageEmptyKey() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.coupon_empty_title);
        myMsg.setTextSize(24);
        myMsg.setPadding(1, 70, 0, 0);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTypeface(null, Typeface.BOLD);
        alertDialog.setCustomTitle(myMsg);
        alertDialog.setMessage(R.string.coupon_empty_message);
        alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.setCancelable(false);
        final AlertDialog alert = alertDialog.create();
        alert.show();
        // The message view and the button exist only once the dialog is shown, so their text size
        // and colour are set after show().
        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setTextSize(24);
        Button btnYes = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnYes.setTextSize(20);
        btnYes.setTextColor(Color.parseColor("#FF0000"));
        btnYes.setAllCaps(false);
    }

    /**
     * Only delegates to the default back handling; Cancel calls it, so it acts like the system
     * back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static Context getContextOfApplication()
    {
        return contextOfApplication;
    }
}
