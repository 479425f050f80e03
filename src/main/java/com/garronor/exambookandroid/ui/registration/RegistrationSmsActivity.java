/*
 * Registers by text message. It asks for the SEND_SMS permission on opening, and the Request
 * button sends "Sms " followed by the upper-cased Android ID to a fixed number. SendSms checks the
 * permission again at send time and chooses a single or multipart message by length.
 * onRequestPermissionsResult only reports the user's choice in a toast. The Request button is
 * disabled after one press, and Cancel goes back.
 */
package com.garronor.exambookandroid.ui.registration;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garronor.exambookandroid.R;

import java.util.ArrayList;

public class RegistrationSmsActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int SEND_SMS_PERMISSION_REQUEST_CODE = 111;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_sms);
        getSupportActionBar().setTitle(getResources().getString(R.string.head_registration_sms));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when no rationale is due. After an earlier refusal, opening
            // the screen asks for nothing, and a send shows the permission toast instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.SEND_SMS}, SEND_SMS_PERMISSION_REQUEST_CODE);
            }
        }
        btnRequest = findViewById(R.id.btnRequest);
        btnCancel = findViewById(R.id.btnCancel);
        String androidId=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();

        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "Sms "+androidId;
                SendSms("89000000000", message );
                // One press per opening of the screen; Cancel then reads as back.
                btnRequest.setEnabled(false);
                btnCancel.setText("Назад");
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    Button btnRequest;
    Button btnCancel;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SEND_SMS_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Спасибо за разрешение!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Необходимо разрешить отправку СМС", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    /**
     * Sends with null sent and delivery PendingIntents, so no result is reported back; the success
     * toast appears before the send and says nothing about the outcome.
     */
    public synchronized void SendSms (String smsNotificationNumber, String smyMessage) {
        if (checkPermission(Manifest.permission.SEND_SMS))
        {
            String smsNumber  = smsNotificationNumber;
            SmsManager smsMan = SmsManager.getDefault();
            int characterLimit = 70;
            Toast.makeText(this, "Сообщение отправлено!", Toast.LENGTH_LONG).show();
            // Up to 70 characters go as one message; longer text is split by divideMessage and
            // sent as parts. For example, "Sms " plus a 16-character ID makes 20 characters, so it
            // is sent as a single message.
            if (smyMessage.length() <= characterLimit)
                smsMan.sendTextMessage(smsNumber, null, smyMessage, null, null);
            else
            {
                ArrayList<String> smsBodyParts = smsMan.divideMessage(smyMessage);
                smsMan.sendMultipartTextMessage(smsNumber, null, smsBodyParts, null, null);
            }

        } else {
            Toast.makeText(this, "Разрешите отправку СМС!", Toast.LENGTH_LONG).show();
        }
    }
    private boolean checkPermission(String permission)
    {
        // True only when the permission is granted right now; it is checked on each send because
        // the user can revoke it at any time.
        int checkPermission = ContextCompat.checkSelfPermission(this, permission);
        return (checkPermission == PackageManager.PERMISSION_GRANTED);
    }
}
