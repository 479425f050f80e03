/*
 * Shows the bundled registration instructions in a WebView whose page can call into the app
 * through a JavaScriptInterface named AndroidFunction. onCreateView configures the view, then
 * either restores the saved history or loads the asset page; the back key walks that history
 * before leaving the screen. Init hides the action bar in landscape, sizes its title by
 * orientation and runs again on configuration changes, while onStop shows the bar again. On
 * resume, a true result from GrecaA.IsCorrect() closes this screen and navigates to nav_home.
 */
package com.garronor.exambookandroid.ui.registration;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.garronor.exambookandroid.R;
import com.garronor.exambookandroid.ui.GrecaA;

public class RegistrationFragment extends Fragment {
    final String url = "file:///android_asset/Instruct/Registration.htm";
    private WebView webView;
    private SharedPreferences mSettings;
    View root;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_registration, container, false);
        webView = root.findViewById(R.id.webViewRegistration);
        // setProperties runs in both branches because the client, the JavaScript switch and the
        // interface belong to this new view, not to the saved state, and must be in place before a
        // page is restored or loaded.
        if (savedInstanceState != null) {
            setProperties();
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        } else {
            setProperties();
            webView.loadUrl(url);

        }
        Init(getResources().getConfiguration().orientation);
        return root;
    }
    // Keeps the page and its back history under the key that onCreateView restores from.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundleWebView = new Bundle();
        webView.saveState(bundleWebView);
        outState.putBundle("webViewState", bundleWebView);
    }

    public void setProperties() {
        webView.setWebViewClient(new WebViewer());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.addJavascriptInterface(new JavaScriptInterface(this.getContext(), this.getActivity()), "AndroidFunction");
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // ACTION_DOWN of Back goes one page back or, with no history, hands Back to the
                // activity. Other keys on ACTION_DOWN return false and pass on, while every other
                // action, for example ACTION_UP, is reported as consumed.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                //switch to previous page if there is one
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                } else {
                                    RegistrationFragment.this.getActivity().onBackPressed();
                                }
                                return true;
                        }
                        return false;
                }
                return true;
            }
        });
    }
    /**
     * The title is reset from the string resource on each call, so spans from an earlier
     * orientation don't stack. The span covers the whole title: 1.5 times larger in landscape, 1.2
     * times in portrait.
     */
    private void Init(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.head_registration));
        SpannableString s = new SpannableString(actionBar.getTitle().toString());
        final int endSpan = s.length();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            s.setSpan(new RelativeSizeSpan(1.5f), 0, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s.setSpan(new RelativeSizeSpan(1.2f), 0, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        actionBar.setTitle(s);
    }

    /**
     * Reapplies the bar layout when the activity handles the rotation itself; otherwise the
     * fragment view is recreated and onCreateView calls Init.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Init(newConfig.orientation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Makes every item of the options menu visible on this screen.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(true);
        }
    }
    @Override
    public void onStop() {
        // Brings the bar back so that a screen shown after this one is not left without it after a
        // landscape visit.
        super.onStop();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Returning true cancels every navigation started by the page, so links don't leave the
     * instruction page. loadUrl and goBack are not routed through this method.
     */
    private class WebViewer extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            return true;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // When GrecaA.IsCorrect() is true, the fragment first sends Back to the activity and then
        // navigates to nav_home through its own root view.
        if (GrecaA.IsCorrect()) {
            getActivity().onBackPressed();
            Navigation.findNavController(root).navigate(R.id.nav_home);
        }
    }
}
