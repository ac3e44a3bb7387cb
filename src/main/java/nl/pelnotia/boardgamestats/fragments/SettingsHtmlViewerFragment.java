/*
 * Shows HTML on a settings page in a WebView, loaded either from a file in the app's assets or
 * from an HTML string passed in. newInstance stores the title, asset name, HTML and a force-dark
 * flag as arguments. onCreate reads them back and turns the asset name into a full asset URL,
 * onCreateView loads the content, and onResume shows the title. The WebView stays invisible until
 * the page has finished loading.
 */
package nl.pelnotia.boardgamestats.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.pelnotia.boardgamestats.R;

public class SettingsHtmlViewerFragment extends NavFragment {

    /**
     * Argument keys. newInstance writes them and onCreate reads them.
     */
    private static final String ARG_HTML = "string";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ASSET_NAME = "assetName";
    private static final String ARG_DISALLOW_FORCE_DARK = "disallowForceDark";
    /**
     * Prefix for files bundled in the app's assets. It is also the base URL for an HTML string, so
     * relative links in that string resolve against the assets.
     */
    private static final String BASE_ASSET_PATH = "file:///android_asset/";

    private String assetUrl;
    private String html;
    private String title;
    private boolean disallowForceDark;

    public SettingsHtmlViewerFragment() {
    }

    /**
     * A null title, asset name or HTML is left out of the arguments, so onCreate reads it back as
     * null. If both an asset name and HTML are given, both are loaded, with the HTML string last.
     */
    public static SettingsHtmlViewerFragment newInstance(String title, String assetName, String html, boolean disallowForceDark) {
        SettingsHtmlViewerFragment fragment = new SettingsHtmlViewerFragment();
        Bundle args = new Bundle();
        if (assetName != null) {
            args.putString(ARG_ASSET_NAME, assetName);
        }
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        if (html != null) {
            args.putString(ARG_HTML, html);
        }
        args.putBoolean(ARG_DISALLOW_FORCE_DARK, disallowForceDark);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getNavDrawerItemId() {
        return R.id.nav_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String assetName = getArguments().getString(ARG_ASSET_NAME, null);
            if (assetName != null) {
                assetUrl = BASE_ASSET_PATH + assetName;
            }
            title = getArguments().getString(ARG_TITLE, null);
            html = getArguments().getString(ARG_HTML, null);
            disallowForceDark = getArguments().getBoolean(ARG_DISALLOW_FORCE_DARK, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_html_viewer, container, false);
        WebView webView = rootView.findViewById(R.id.webView);
        // setForceDarkAllowed exists only from API 29 (Q), so older devices skip it. Passing true
        // for disallowForceDark turns automatic darkening off for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.setForceDarkAllowed(!disallowForceDark);
        }
        // keep the view hidden until the page has been rendered
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This reveals the page once it has loaded, which pairs with the INVISIBLE set
                // above.
                webView.setVisibility(View.VISIBLE);
            }
        });
        if (assetUrl != null) {
            webView.loadUrl(assetUrl);
        }
        if (html != null) {
            webView.loadDataWithBaseURL(BASE_ASSET_PATH, html, "text/html", "UTF-8", null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume. It is null when newInstance received none.
        getActivity().setTitle(title);
    }

}
