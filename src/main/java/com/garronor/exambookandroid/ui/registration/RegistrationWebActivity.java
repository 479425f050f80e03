/*
 * Opens the web registration page for this device: the pathWeb resource with user_id set to the
 * upper-cased Android ID, shown in a WebView with JavaScript on and a JavaScriptInterface named
 * AndroidFunction.
 */
package com.garronor.exambookandroid.ui.registration;

import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.garronor.exambookandroid.R;

public class RegistrationWebActivity extends AppCompatActivity {
    private String path;
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_web);
        getSupportActionBar().setTitle(getResources().getString(R.string.head_registration_web));

        webView = findViewById(R.id.webViewRegistration);
        // Configured before loadUrl so the first page already has JavaScript and the interface;
        // the plain WebViewClient keeps followed links inside this view.
        setProperties();
        path=this.getResources().getString(R.string.pathWeb);
        String androidId=Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
        // The parameter is appended with no separator, so pathWeb must already end where a query
        // parameter can begin.
        String link=path+"user_id="+androidId;
        webView.loadUrl(link);
    }
    public void setProperties() {
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.addJavascriptInterface(new JavaScriptInterface(this.getApplicationContext(), this), "AndroidFunction");
    }
}
