/*
 * Shows the page at the address held in a string resource inside a web view, with a progress bar
 * that follows the load.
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

import de.syvorix.R;

public class FragImpressum extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String url = this.getString(R.string.www_impressum);
		View view = inflater.inflate(R.layout.frag_webview, container, false);
		final ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.webview_progressbar);
		WebView webview = (WebView) view.findViewById(R.id.webview_webiew);
		
		// A plain WebViewClient makes links tapped on the page open in this same view instead of
		// being handed to another app.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Progress runs from 0 to 100; below 100 a hidden bar is shown again, also for a
				// followed link.
				if (progress<100 && progressbar.getVisibility()!=ProgressBar.VISIBLE) {
					progressbar.setVisibility(ProgressBar.VISIBLE);
				}
				progressbar.setProgress(progress);
				// At 100 the bar is made INVISIBLE rather than GONE, so it keeps its place in the
				// layout and the page does not shift.
				if (progress==100) {
					progressbar.setVisibility(ProgressBar.INVISIBLE);
				}
			 }
		});
		
		return view;
	}
}
