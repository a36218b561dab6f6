/*
 * newInstance stores the URL in the fragment's arguments, and each onCreateView builds a fresh
 * WebView that loads it.
 */
package com.ixrania.mobile.android.ui.sections.webview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URL = "url";

    public static WebViewFragment newInstance(String url) {
        Bundle arguments = new Bundle();
        // Arguments survive recreation, when the system rebuilds the fragment through its empty
        // constructor.
        arguments.putString(ARG_URL, url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
