/*
 * Shows a splash screen whose web banner loads from a URL held in the app's string resources. Once
 * the page finishes, it scales the banner to the view's width and makes the banner container
 * square. A loaded resource with one fixed URL prefix opens in an external viewer and closes the
 * screen. A load error or the next button also closes it, sliding it out downwards.
 */
package de.syvorix.radio.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import de.syvorix.R;

public class ActSplashscreen extends Activity {
    /**
     * Shared by the client callbacks below, which read its width after the page has finished and
     * laid out.
     */
    private WebView mWebview;
    private RelativeLayout mRlWebview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splashscreen);

        // Both views must exist in act_splashscreen, or the calls below fail.
        mWebview = (WebView) findViewById(R.id.splashscreen_wv_banner);
        mRlWebview = (RelativeLayout) findViewById(R.id.splashscreen_rl_webview);
        Button btnNext = (Button) findViewById(R.id.splashscreen_btn_next);
        String url = getString(R.string.www_ad_splash);

        mWebview.loadUrl(url);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Scale the 260px wide banner to the width of the webview
                final int PIC_WIDTH = 260;
                final int width = mWebview.getWidth();
                // Ratio of view width to banner width in percent: a 520 px wide view gives 520/260
                // = 2.0, times 100 is 200, so the page starts at 200 %.
                Double val = Double.valueOf(width)/Double.valueOf(PIC_WIDTH);
                val = val*100d;
                mWebview.setPadding(0, 0, 0, 0);
                mWebview.setInitialScale(val.intValue());

                // Make the container square, below the "presented by" text
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mRlWebview.getWidth(), mRlWebview.getWidth());
                // The width is used for both sides, so a 300 px wide container becomes 300 by 300.
                params.addRule(RelativeLayout.BELOW, R.id.splashscreen_tv_presented);
                mRlWebview.setLayoutParams(params);

                // The progress indicator stays visible until the first page has finished.
                findViewById(R.id.splashscreen_pb_webview).setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // The check runs for every resource the page loads, not only for top-level
                // navigation.
                if (url.startsWith("http://www.clicktracker.example/adclick.php")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Closing after handing the URL on means going back from the viewer does not
                    // return to the splash.
                    finish();
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On an error the splash is skipped, with no error shown to the user.
                finish();
                overridePendingTransition(0,R.anim.slide_out_down);
            }
        });

        // Closes the screen the same way as a load error.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, R.anim.slide_out_down);
            }
        });
    }
}
