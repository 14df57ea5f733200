/*
 * Shows the web page at FreierPunkt.link in a WebView with JavaScript and wide-viewport layout
 * enabled. A progress bar is shown while a page loads and hidden at 100 %. goBackIfPossible lets
 * the host step back in the page history, for example on the back key, before it handles the key
 * itself.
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

import de.syvorix.R;
import de.syvorix.radio.data.FreierPunkt;

public class FragFreierpunkt extends Fragment {
    /**
     * Set in onCreateView, so goBackIfPossible must only be called after the view has been
     * created.
     */
    private WebView mWebview;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String url = FreierPunkt.link;
        View view = inflater.inflate(R.layout.frag_webview, container, false);
        final ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
        this.mWebview = (WebView) view.findViewById(R.id.webview_webiew);
        // A plain client keeps followed links inside this WebView instead of opening them in an
        // external app.
        mWebview.setWebViewClient(new WebViewClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.loadUrl(url);
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new page starts loading after an earlier one had
                // hidden it.
                if(progress < 100){
                    progressbar.setVisibility(View.VISIBLE);
                }

                progressbar.setProgress(progress);
                if(progress == 100) {
                    progressbar.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }

    /**
     * Steps back one page if history exists. Returns true when it did.
     */
    public boolean goBackIfPossible(){
        // A false return tells the caller that the page history is empty and it must handle back
        // itself.
        if (mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        }
        return false;
    }
}
