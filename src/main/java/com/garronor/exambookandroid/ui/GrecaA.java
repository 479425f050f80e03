/*
 * Checks whether this device holds a valid signature and fetches that signature from a server.
 * IsCorrect verifies a Base64 RSA signature kept in shared preferences against the device's
 * uppercased ANDROID_ID using a public key from string resources. StartSend posts params to path
 * on a worker thread; the handler then receives the reply on the main thread, stores it, and
 * writes ERROR, the reply, YES or NO into resultReg. The static block needs MainActivity to supply
 * a context before this class is first touched.
 */
package com.garronor.exambookandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import com.garronor.exambookandroid.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.net.ssl.HttpsURLConnection;

public class GrecaA extends Activity {
    private String path;
    private String params;
    private static Context context;

    private static final String APP_PREFERENCES = "fileSettings";
    private static SharedPreferences mSettings;
    private static SharedPreferences.Editor mEditor;

    /**
     * Not read anywhere in this class.
     */
    public static final int LIMITED_MODE = 3;

    static {
        context = MainActivity.getContextOfApplication();
        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        // Writes the key back with an empty value when it is missing or empty.
        String str = mSettings.getString("contentFromSite", "");
        if (str.isEmpty()) {
            mEditor.putString("contentFromSite", str);
            mEditor.commit();
        }
    }

    /**
     * Never placed in a layout; it only carries the outcome text that handleMessage writes.
     */
    public EditText resultReg;

    public GrecaA(String path, String params) {
        this.path = path;
        this.params = params;
        resultReg = new EditText(context);
    }

    public GrecaA() {
        resultReg = new EditText(context);
    }

    public static boolean IsCorrect() {
        boolean result = false;
        String str = mSettings.getString("contentFromSite", "");
        // No stored signature means not verified, without touching the key.
        if (str.isEmpty()) return result;
        byte[] data = str.getBytes();
        byte[] signature = new byte[0];
        try {
            // A string that fails to decode leaves a zero-length signature, so the check below
            // ends false either way.
            signature = Base64.decode(data, 0);
        } catch (Exception ex) {
            ex.getMessage();
        }
        // The signed message is the ANDROID_ID in upper case, so the server must sign that exact
        // form.
        byte[] messageBytes = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase().getBytes();
        try {
            result = GrecaA.verify(messageBytes, signature, context.getString(R.string.PublicKey));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean verify(byte[] data, byte[] signature, String publicKeyString) throws GeneralSecurityException {
        // Decode public key string to public key object
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKeyString, 0)));

        // Create signature instance and init it for verify
        Signature sig = Signature.getInstance("SHA256withRSA");
        // The public key string must be Base64 of an X.509-encoded RSA key; a bad key throws, and
        // IsCorrect then returns false.
        sig.initVerify(publicKey);

        // Feed signature object with data
        sig.update(data);

        // Verify signature
        return sig.verify(signature);
    }

    public void StartSend() {
        Thread threadSend = new Thread(new Runnable() {
            String contentFromSite = "";
            @Override
            public void run() {
                try {
                    contentFromSite = ExecSendCall();
                } catch (Exception ex) {
                    ex.getMessage();
                } finally {
                    // Sent from finally so the handler always gets a reply, with an empty string
                    // if the call threw.
                    Bundle bundle = new Bundle();
                    bundle.putString("contentFromSite", contentFromSite);
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        threadSend.start();
    }

    /**
     * Any failure, a non-200 status, or a path that is not an https URL (the cast fails) all yield
     * an empty string.
     */
    private String ExecSendCall() {
        String inputLine;
        String respond = "";
        try {
            //Create a URL object holding our url
            URL url = new URL(path);
            //Create a connection
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // Each of connect and read may take up to 15 seconds before the call gives up.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");

            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Create a new OutputStreamWriter
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));

            //Write Request to output stream to scriptURL
            writer.write(params);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                //Create a new buffered reader
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                //check if the string was able to be read
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators, so a body of "ab" and "cd" becomes
                    // "abcd".
                    respond += inputLine; //return the data that was written back to our url.
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return respond;
    }

    public static boolean InternetIsConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Only Wi-Fi or mobile counts; any other active network type returns false.
        return (networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)); //проверка связи с интернетом
    }

    // получение строки версии
    public static String GetVersion() {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stays empty if the package lookup fails.
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread, where setting resultReg's
     * text is allowed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            String res = msg.getData().getString("contentFromSite");
            // Any reply without "version", even an empty one, replaces the stored signature; this
            // must happen before IsCorrect, which reads it back from preferences.
            if (!res.contains("version")) {
                mEditor.putString("contentFromSite", res);
                mEditor.commit();
            }
            if (res.isEmpty()) resultReg.setText("ERROR");
            else if (res.contains("version")) {
                resultReg.setText(res);
            } else if (IsCorrect()) resultReg.setText("YES");
            else resultReg.setText("NO");
        }
    };

    /**
     * Generates a 2048-bit RSA pair and stores both encoded keys as unwrapped Base64 under
     * PublicKey and PrivateKey in the same preferences file.
     */
    public void GeneratorKeyStr() {
        SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();

        KeyPair keyPair = getKeyPair();
        PublicKey publicKey = keyPair.getPublic();
        PrivateKey privateKey = keyPair.getPrivate();

        byte[] publicKeyBytes = publicKey.getEncoded();
        mEditor.putString("PublicKey", new String(Base64.encode(publicKeyBytes, Base64.NO_WRAP)));

        byte[] privateKeyBytes = privateKey.getEncoded();
        mEditor.putString("PrivateKey", new String(Base64.encode(privateKeyBytes, Base64.NO_WRAP)));

        mEditor.commit();
    }

    private KeyPair getKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

            // Initialize the generator with needed keys length
            keyPairGenerator.initialize(2048);
            // Generate keys
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Null only when no RSA key generator is available.
        return keyPair;
    }
}
