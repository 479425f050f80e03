/*
 * Displays one web page in a WebView, using the address from the "url" argument that
 * InstructFragment sets for each tab.
 */
package com.garronor.exambookandroid.ui.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garronor.exambookandroid.R;

public class WebFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exam_instruct, container, false);
        WebView webView = root.findViewById(R.id.web_view);
        // The fragment must be created with arguments that contain "url", as prepareViewPager
        // does; without them there is no address to load.
        String urlString = getArguments().getString("url");
        setSettings(webView);
        webView.loadUrl(urlString);
        return root;
    }

    public void setSettings(WebView webView){
        webView.setWebViewClient(new WebViewer());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    private class WebViewer extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            // Returning true stops the WebView from loading any link tapped inside the page, so
            // the page first loaded stays on screen.
            return true;
        }
    }
}
