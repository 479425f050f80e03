/*
 * Shows a bundled HTML reference page in a WebView and keeps the activity's action bar in step
 * with screen orientation. onCreateView either loads the asset page or restores the state that
 * onSaveInstanceState stored under "webViewState". It calls setSettings first in both cases, so
 * the link client, zoom, script and back-key handling are in place. Init hides the bar in
 * landscape, shows it in portrait and rescales the title. onConfigurationChanged reruns Init, and
 * onStop shows the bar again so it is not left hidden after the fragment stops.
 */
package com.garronor.exambookandroid.ui.reference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;

public class ReferenceFragment extends Fragment {
    /**
     * Loaded only on a fresh start; a restored instance shows whatever page was saved instead.
     */
    final String url = "file:///android_asset/Instruct/Reference.htm";
    private WebView webView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reference, container, false);
        webView = view.findViewById(R.id.webView);

        if (savedInstanceState != null) {
            setSettings();
            webView.restoreState(savedInstanceState.getBundle("webViewState"));
        } else {

            setSettings();
            // Загружаем страницу
            webView.loadUrl(url);
        }

        // Runs after the page is set up and reads the current orientation, so the bar matches the
        // screen on first display and after recreation.
        Init(this.getResources().getConfiguration().orientation);

        return view;
    }


    public void setSettings() {
        webView.setWebViewClient(new WebViewer());

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true); //  кнопки зумирования
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events act. Every other action, such as key-up, is consumed with
                // true whatever the key, while key-down for keys other than back returns false and
                // passes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back first walks the page history and only leaves the screen once there
                        // is nothing to go back to.
                        if (webView.canGoBack())
                            webView.goBack();
                        else
                            getActivity().onBackPressed();
                        return true;
                    }
                    return false;
                }
                return true;
            }
        });
    }

    private void Init(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        else
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // The title is reset from the string resource before its text is read back, so any earlier
        // span is discarded. Rotating twice still gives 1.5 or 1.2 times the base size rather than
        // compounding.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.head_reference));

        SpannableString s = new SpannableString(actionBar.getTitle().toString());
        int i = s.length();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            s.setSpan(new RelativeSizeSpan(1.5f), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            s.setSpan(new RelativeSizeSpan(1.2f), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        actionBar.setTitle(s);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Init(newConfig.orientation);
    }

    @Override
    public void onStop() {
        // Without this, a bar hidden in landscape would stay hidden for whatever screen is shown
        // next.
        super.onStop();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }


    // Keeps the page and its back history under the key that onCreateView restores from.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundleWebView = new Bundle();
        webView.saveState(bundleWebView);
        outState.putBundle("webViewState", bundleWebView);
    }

    private class WebViewer extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            // The link opens in this WebView, and returning true keeps it from leaving for
            // another app.
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }
}
