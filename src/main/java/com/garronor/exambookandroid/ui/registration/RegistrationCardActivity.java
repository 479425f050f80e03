/*
 * Sends a licence code by SMS to a fixed number together with the device's ANDROID_ID, then locks
 * the form. onCreate asks for SEND_SMS when it is missing and no rationale is due, and
 * onRequestPermissionsResult only reports the answer with a toast. SendSms checks the permission
 * again at send time, so a refusal leads to a reminder toast rather than a send. The Start handler
 * rejects codes shorter than seven characters through a dialog before any message is built.
 */
package com.garronor.exambookandroid.ui.registration;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garronor.exambookandroid.R;

import java.util.ArrayList;

public class RegistrationCardActivity extends AppCompatActivity {
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 0;
    private static Context contextOfApplication;
    TextView textView;
    EditText textEditLicense;
    Button btnStart;
    Button btnCancel;
    /**
     * Request code for the SEND_SMS prompt; onRequestPermissionsResult only reacts to this value.
     */
    final int SEND_SMS_PERMISSION_REQUEST_CODE = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_card);
        this.getSupportActionBar().setTitle(this.getResources().getString(R.string.head_registration_card));

        // проверяем доступность SMS-фнкций
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SEND_SMS_PERMISSION_REQUEST_CODE);

        // Must run before the ANDROID_ID lookup below, which reaches the content resolver through
        // getContextOfApplication; until this assignment the getter returns null.
        RegistrationCardActivity.contextOfApplication = getApplicationContext();
        textView = (TextView) findViewById(R.id.textView);
        textEditLicense = (EditText) findViewById(R.id.textEditLicense);
        btnStart = (Button) findViewById(R.id.btnStart);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // Read once per onCreate and upper-cased, so every message sent from this screen carries
        // the same identifier.
        final String androidId = Settings.Secure.getString(getContextOfApplication().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The length counts the raw text, spaces included: "123456" shows the dialog,
                // while "1234567" is sent.
                if (textEditLicense.getText().toString().length() < 7) {
                    MessageEmptyLicense();
                    return;
                }

                String taskNumber = "Card";
                taskNumber += " " + textEditLicense.getText().toString();

                // For licence ABC1234 the body is "Card ABC1234 " followed by the identifier.
                String smsBodyText = taskNumber + " " + androidId;

                String phoneNumber = "80000000000";
                SendSms(phoneNumber, smsBodyText);

                // Disabling the field and the button after the send means one press produces one
                // message; the cancel button is relabelled and still leaves the screen.
                textEditLicense.setEnabled(false);
                btnStart.setEnabled(false);
                btnCancel.setText("Назад");
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void MessageEmptyLicense() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView title = new TextView(this);
        title.setText(R.string.card_empty_title);
        title.setTextSize(24);
        title.setPadding(1, 70, 0, 0);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTypeface(null, Typeface.BOLD);

        builder.setCustomTitle(title);
        builder.setMessage(R.string.card_empty_message);

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Not cancelable, so only the button closes the dialog; its click handler is empty because
        // an AlertDialog button dismisses the dialog on its own.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The message and button views are styled after show(), because the dialog builds them
        // only then and getButton would return null earlier.
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTextSize(24);

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextSize(20);
        negativeButton.setTextColor(Color.parseColor("#FF0000"));
        negativeButton.setAllCaps(false);
    }

    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SEND_SMS_PERMISSION_REQUEST_CODE: {
                // An empty result array, as when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Разрешение получено
                    Toast.makeText(this, "Спасибо за разрешение!", Toast.LENGTH_LONG).show();
                } else {
                    // Разрешение не получено
                    Toast.makeText(this, "Необходимо разрешить отправку СМС", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Uses the device's default SMS manager. The permission is rechecked here because the user can
     * deny or revoke it after onCreate.
     */
    public synchronized void SendSms(String phoneNum, String smsBody) {
        if (checkPermission(Manifest.permission.SEND_SMS)) {
            SmsManager sms = SmsManager.getDefault();

            Toast.makeText(this, "Сообщение отправлено!", Toast.LENGTH_LONG).show();

            // Seventy characters is the single-part limit for UCS-2 encoded text. An 80-character
            // body is split by divideMessage and sent as a multipart message.
            if (smsBody.length() <= 70) {
                sms.sendTextMessage(phoneNum, null, smsBody, null, null);
            } else {
                ArrayList<String> smsBodyParts = sms.divideMessage(smsBody);
                sms.sendMultipartTextMessage(phoneNum, null, smsBodyParts, null, null);
            }
        } else
            Toast.makeText(this, "Разрешите отправку СМС!", Toast.LENGTH_LONG).show();
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
