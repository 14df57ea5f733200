/*
 * Shows a web page inside the fragment with JavaScript enabled and a progress bar that tracks
 * loading. When ConnectionUtil reports no connection, a short text message replaces the page. The
 * host can call goBackIfPossible to move back in the page history. Each onResume logs an analytics
 * event.
 */
package de.syvorix.radio.gui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.utils.ConnectionUtil;

/**
 * FragmentSparbox
 */
public class FragSparbox extends Fragment {
    /**
     * Set in onCreateView; goBackIfPossible must not be called before the view exists.
     */
    private WebView mWebview;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** URL */
        final String url = getString(R.string.www_sparbox_webview);
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        final ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
        mWebview = (WebView) view.findViewById(R.id.webview_webiew);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport below, the page is zoomed out to fit its full width on
        // screen.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.loadUrl(url);
        // The progress bar is visible while progress is below 100 and hidden when it reaches 100.
        mWebview.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                if (progress < 100) {
                    progressbar.setVisibility(ProgressBar.VISIBLE);
                }
                progressbar.setProgress(progress);
                if (progress == 100) {
                    progressbar.setVisibility(ProgressBar.INVISIBLE);
                }
            }
        });
        // The URL load has already started; when offline, this text-only load replaces it with a
        // notice.
        if (!ConnectionUtil.isOnline(getActivity())) {
            String mimeType = "";
            String encoding = "";
            String failUrl = "";
            String data = "Kein Internet vorhanden";
            mWebview.loadDataWithBaseURL(failUrl, data, mimeType, encoding, failUrl);
        }
        return view;
    }

    /**
     * Steps back one page if history exists. Returns true when it did.
     */
    public boolean goBackIfPossible() {
        if (mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return false;
    }

    /**
     * Logs one event each time the fragment resumes, not just once per creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Flurry
        FlurryAgent.logEvent(getString(R.string.flurry_sparbox));
    }

}
