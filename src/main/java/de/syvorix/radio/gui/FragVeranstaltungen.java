/*
 * Shows the events web page in a WebView with a progress bar that is hidden when loading reaches
 * 100 percent. Unlike the other web fragment, it does not enable JavaScript. With no connection, a
 * short text message replaces the page. goBackIfPossible lets the host step back through page
 * history, and onResume logs an analytics event.
 */
package de.syvorix.radio.gui;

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
 * Fragment for veranstaltungen
 */
public class FragVeranstaltungen extends Fragment {
    /**
     * Set in onCreateView; goBackIfPossible relies on it existing.
     */
    private WebView mWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        mWebview = (WebView) view.findViewById(R.id.webview_webiew);
        final ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
        // Keeps navigation inside this view rather than opening another app.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.loadUrl(getString(R.string.www_events));
        // Progress below 100 shows the bar, and exactly 100 hides it; the bar value is updated on
        // every call.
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
        // If offline, this replaces the page requested above with a plain text notice.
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
     * Logs an event on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Flurry
        FlurryAgent.logEvent(getString(R.string.flurry_veranstaltungen));
    }

}
