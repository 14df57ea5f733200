/*
 * Shows one TextNews read from the host activity's intent. It has an optional header image loaded
 * with Picasso and a caption, the title, and HTML content whose colored spans become font tags.
 * When the item has an otone URL, a player block is shown. Its buttons and seek bar drive a
 * StreamManager made when the view is built, and a Handler maps StreamInfo reports to the bar, the
 * duration text and the play icon in the same way as the news list. Playback stops in onPause.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.api.model.TextNews;
import de.syvorix.radio.stream.StreamInfo;
import de.syvorix.radio.stream.StreamManager;

public class FragNewsDetail extends Fragment {

	/**
	 * Set only when a news item was found. onPause checks it for null.
	 */
	private StreamManager mNewsStreamManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_news_detail, container, false);
		ImageView ivHeader = (ImageView)view.findViewById(R.id.news_detail_iv_header);
		TextView tvTitle = (TextView)view.findViewById(R.id.news_detail_tv_title);
		TextView tvContent = (TextView)view.findViewById(R.id.news_detail_tv_content);
		TextView tvCaption = (TextView)view.findViewById(R.id.news_detail_tv_caption);
		View layoutStreamplayer = view.findViewById(R.id.news_detail_include_streamplay);
		// With no news in the intent, the layout stays as inflated and no player is wired.
		TextNews news = (TextNews)this.getActivity().getIntent().getSerializableExtra(this.getString(R.string.intent_news));

		if(news != null)
		{
			//Header-Image sezten
			if(!TextUtils.isEmpty(news.image))
			{
				//load from picasso
				Picasso.with(this.getActivity())
					.load(news.image+getString(R.string.www_news_image_postfix))
					.into(ivHeader);
				ivHeader.setVisibility(View.VISIBLE);
				
				//Bildunterschrift unter headerpic
				tvCaption.setVisibility(View.VISIBLE);
				tvCaption.setText(news.caption);
			}

			//Subtitle und Description setzen
			tvTitle.setText(news.title);
			
			//Farbe setzen
			tvContent.setText(Html.fromHtml(news.content.replaceAll("<span style='color:(.*?)'>(.*?)<\\/span>", "<font color=\"$1\">$2</font>")));
			
			//Streamplayer anzeigen, falls vorhanden
			if(!TextUtils.isEmpty(news.otone))
			{
				// The player block is made visible only for a non-empty otone, but the buttons
				// below are wired in either case.
				layoutStreamplayer.setVisibility(View.VISIBLE);
			}
				
			final ImageButton btnPlay = (ImageButton)view.findViewById(R.id.news_iv_play);
			ImageButton btnStop = (ImageButton)view.findViewById(R.id.news_iv_stop);
			final SeekBar seekbar = (SeekBar)view.findViewById(R.id.news_seekbar);
			seekbar.setProgress(0);
			seekbar.setEnabled(false);
			final TextView tvDuration = (TextView)view.findViewById(R.id.news_tv_duration);
			// The same state-to-view mapping as the news list: pause icon while preparing or
			// playing, and seeking allowed once prepared.
			Handler handler = new Handler()
			{

					@Override
				    public void handleMessage(Message msg) {
				    		StreamInfo newsStreamInfo = (StreamInfo)msg.obj;
					    	
					    	//Zeit
						    if(!TextUtils.isEmpty(newsStreamInfo.stringPositionDuration))
						    	tvDuration.setText(newsStreamInfo.stringPositionDuration);
							
							//Buffering
							if(newsStreamInfo.bufferPercent >= 0 && newsStreamInfo.bufferPercent <= 100)
								seekbar.setSecondaryProgress(newsStreamInfo.bufferPercent);

							//Stream
							if(newsStreamInfo.positionPercent >= 0 && newsStreamInfo.positionPercent <= 100)
								seekbar.setProgress(newsStreamInfo.positionPercent);
					    		
					    		//State
					    		switch(newsStreamInfo.playerState) {
					    		
								case PREPARING:
									btnPlay.setImageResource(R.drawable.music_pause_r);
									seekbar.setEnabled(false);
									break;

								case PREPARED:
								case STARTED:
									btnPlay.setImageResource(R.drawable.music_pause_r);
									seekbar.setEnabled(true);
									break;
								case PAUSED:
									btnPlay.setImageResource(R.drawable.music_play_r);
									seekbar.setEnabled(true);
									break;
									
								default:
									btnPlay.setImageResource(R.drawable.music_play_r);
									seekbar.setProgress(0);
									seekbar.setSecondaryProgress(0);
					    			seekbar.setEnabled(false);
					    			break;
								}
					    
				    }
			    };
			
			//new player initialisieren
			mNewsStreamManager=StreamManager.getInstance(news.otone, handler);
			
			btnPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// The host must be ActMain. Its main stream stops before the otone plays,
						// and a failed remote call is only logged.
						ActMain actMain = (ActMain)getActivity();
						if (actMain.getStreamService().isPlaying())
							actMain.getStreamService().stop();
					} catch (RemoteException e) {
						e.printStackTrace();
					}			
					mNewsStreamManager.uiPlayPause();
				}
			});
			btnStop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mNewsStreamManager.uiStop();
				}
			});
			
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					mNewsStreamManager.uiSeekTo(seekbar.getProgress());			
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
		}
		
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the detail view stops the otone. The check covers views built without a news
		// item.
		if ( mNewsStreamManager!=null )
			mNewsStreamManager.uiStop();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		//analytics
		FlurryAgent.logEvent(this.getString(R.string.flurry_news_details));
	}

}
