/*
 * Shows a bundled HTML document from the app assets in a WebView, starting at its contents page,
 * and keeps link navigation inside that view. onCreateView configures the view through setSettings
 * before it either restores the saved history or loads the start page, and onSaveInstanceState
 * writes the state that the restore path reads back. Back presses step through the page history
 * first and pass to the activity only when no earlier page is left. Init runs on creation and on
 * orientation changes: it hides the action bar in landscape and sizes its title, and onStop shows
 * the bar again.
 */
package com.garronor.exambookandroid.ui.pdd;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;

@SuppressWarnings({"NullableProblems", "DanglingJavadoc", "StatementWithEmptyBody", "CommentedOutCode"})
public class PddFragment extends Fragment {

    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pdd, container, false);

        // With saved state, restoreState brings back the earlier page and its history, so the
        // start URL is not loaded again. setSettings runs first on both paths, so the client and
        // the key handling are in place before any page appears.
        if (savedInstanceState!=null) {
            webView = root.findViewById(R.id.webView);
            setSettings();
            Bundle bundleWebView = savedInstanceState.getBundle("webViewState");
            webView.restoreState(bundleWebView);
        } else {
            webView = root.findViewById(R.id.webView);
            setSettings();
            webView.loadUrl(url);
        }

        Configuration config = getResources().getConfiguration();
        Init(config.orientation);

        return root;
    }

    // Start page: the contents document in the PDD folder of the app's assets.
    final String url = "file:///android_asset/PDD/contents.htm";

    // Keeps the page and its back history under the key that onCreateView restores from.
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundleWebView = new Bundle();
        webView.saveState(bundleWebView);
        outState.putBundle("webViewState", bundleWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setSettings(){

        webView.setWebViewClient(new WebViewer());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Turns the device back key into page-history navigation inside the WebView.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean  onKey(View v, int keyCode, KeyEvent event) {

                // Every event that is not a press, key release included, is consumed here, so only
                // the ACTION_DOWN press reaches the back logic below.
                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if ( keyCode == KeyEvent.KEYCODE_BACK) {
                    if(webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                // Any other key returns false, so the WebView handles it itself.
                return false;
            }
        });
    }

    // Loads each requested URL into the same view and returns true, so followed links stay inside
    // this WebView instead of going to another app.
    private class WebViewer extends WebViewClient{
        @SuppressLint("ResourceAsColor")
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Init(newConfig.orientation);
    }

    // In landscape the action bar is hidden, but the title is still set and scaled, so it is
    // already correct when the bar is shown again. The whole title is enlarged 1.5x in landscape
    // and 1.2x in portrait.
    private void Init(int orientation){
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        }

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        String actionBarTitle = getResources().getString(R.string.head_pdd);

        actionBar.setTitle(actionBarTitle);

        SpannableString spannableString = new SpannableString(actionBar.getTitle().toString());
        int actionBarTitleSize = spannableString.length();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spannableString.setSpan(new RelativeSizeSpan(1.2f),
                    0, actionBarTitleSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        actionBar.setTitle(spannableString);
    }

    // Shows the action bar again, because Init may have hidden it in landscape and the bar belongs
    // to the shared activity.
    @Override
    public void onStop() {
        super.onStop();

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

}
