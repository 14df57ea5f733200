/*
 * Shows a pull-to-refresh list of text news and a player for one audio news item, both loaded
 * through the SyvorixApi taken from the application. Each created view asks for the audio news.
 * The text news are asked for only while the kept list is empty, and a pull asks for both again.
 * The Retrofit callbacks replace the list with its adapter and switch the play button and
 * description. Play first stops the activity's stream service, then drives a StreamManager for the
 * audio URL. The manager reports back through a Handler that maps StreamInfo to the seek bar,
 * duration text and play icon. Tapping an item puts that news into the host activity's intent and
 * opens the detail fragment by name.
 */
package de.syvorix.radio.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.SyvorixApi;
import de.syvorix.radio.api.model.AudioNews;
import de.syvorix.radio.api.model.TextNews;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.gui.utils.ListAdapterNews;
import de.syvorix.radio.stream.StreamInfo;
import de.syvorix.radio.stream.StreamManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FragNews extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Kept for the fragment's lifetime, so a recreated view shows it again. Success replaces it
	 * with the received list, and an empty list makes onCreateView ask again.
	 */
	private List<TextNews> mNewsArray = new ArrayList<TextNews>();
	private ListAdapterNews mListAdapter;
	private PullToRefreshListView mListview;
	private ImageButton mBtnPlay;
	private TextView mTvDescription;
	/**
	 * Null until play is first pressed. The stop button checks for that.
	 */
	private StreamManager mNewsStreamManager;
	private Handler mHandler;
	/**
	 * The latest audio news received. It may be null, and then the play button stays disabled.
	 */
	private AudioNews mNewsStreamInfo;
	
	private SyvorixApi api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast needs the host's application to be a SyvorixApplication.
		api = ((SyvorixApplication) getActivity().getApplication()).getApi();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_news, container, false);

		//Members initialisieren
		mListview = (PullToRefreshListView)view.findViewById(R.id.news_lv_lastnews);
		//Streamplayer
		mBtnPlay = (ImageButton)view.findViewById(R.id.news_iv_play);
		// android:enabled in the layout is not read by an ImageButton, so the state is set here:
		// usable only once the audio news has come.
		mBtnPlay.setEnabled(mNewsStreamInfo != null && !TextUtils.isEmpty(mNewsStreamInfo.url));
		ImageButton btnStop = (ImageButton)view.findViewById(R.id.news_iv_stop);
		
		final SeekBar seekbar = (SeekBar)view.findViewById(R.id.news_seekbar);
		// The bar starts at 0 and disabled. Only a PREPARED, STARTED or PAUSED state from the
		// handler enables it.
		seekbar.setProgress(0);
		seekbar.setEnabled(false);
		
		final TextView tvDuration = (TextView)view.findViewById(R.id.news_tv_duration);
		mTvDescription = (TextView)view.findViewById(R.id.news_tv_description);
		
		// Created on the main thread, so its messages run there and can touch the views. Each
		// message's obj must be a StreamInfo.
		mHandler = new Handler()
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
			    		
						// PREPARING shows the pause icon but keeps seeking off until the stream is
						// ready.
						case PREPARING:
							mBtnPlay.setImageResource(R.drawable.music_pause_r);
							seekbar.setEnabled(false);
							break;

						case PREPARED:
						case STARTED:
							mBtnPlay.setImageResource(R.drawable.music_pause_r);
							seekbar.setEnabled(true);
							break;
						case PAUSED:
							mBtnPlay.setImageResource(R.drawable.music_play_r);
							seekbar.setEnabled(true);
							break;
							
						// Any other state resets both bar levels to 0 and disables seeking, so the
						// next play starts from an empty bar.
						default:
							mBtnPlay.setImageResource(R.drawable.music_play_r);
							seekbar.setProgress(0);
							seekbar.setSecondaryProgress(0);
			    			seekbar.setEnabled(false);
			    			break;
						}
			    }
			};
		
		mBtnPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The host must be ActMain. Its stream is stopped first so that only the news
					// audio plays. A failed remote call is only logged, and the news audio still
					// starts.
					ActMain actMain = (ActMain)getActivity();
					if (actMain.getStreamService().isPlaying())
						actMain.getStreamService().stop();					
				} catch (RemoteException e) {
					e.printStackTrace();
				}			
				// The manager is fetched again on each press with the current URL and this view's
				// handler.
				mNewsStreamManager=StreamManager.getInstance(mNewsStreamInfo.url, mHandler);
				mNewsStreamManager.uiPlayPause();
			}
		});
		btnStop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNewsStreamManager != null)
					mNewsStreamManager.uiStop();			
			}
		});
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek uses the bar's progress value, which the handler keeps within 0 to 100.
				mNewsStreamManager.uiSeekTo(seekbar.getProgress());			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		//Pull-to-refresh Listview
		ListView actualListView = mListview.getRefreshableView();
		// The adapter wraps the same list object as mNewsArray. The text news callback replaces
		// both together.
		mListAdapter = new ListAdapterNews(this.getActivity(), mNewsArray);
		actualListView.setAdapter(mListAdapter);
		actualListView.setOnItemClickListener(this);
		
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows the date and time of this pull, with abbreviated names.
				String label = DateUtils.formatDateTime(FragNews.this.getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	
				refreshView.getLoadingLayoutProxy()
						.setLastUpdatedLabel(label);
	
                // Both feeds reload. The text news response, success or failure, finishes the
                // refresh indicator.
                api.getAudioNews(audioNewsCallback);
	            api.getTextNews(textNewsCallback);
			}
		});
		
		

		// The audio news is asked for with every view, so a recreated view fills its play button and
		// description again. The text news go out only while the list is empty; a recreated view
		// with kept news shows them without a new request.
		api.getAudioNews(audioNewsCallback);
		// Only while the list is empty does a "Lade.." text act as the list's empty view.
		if(mNewsArray.size() == 0)
		{
			api.getTextNews(textNewsCallback);

			TextView tv = new TextView(getActivity());
			tv.setText("Lade..");
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(16);
			mListview.setEmptyView(tv);
		}
		
		return view;
	}
	
	
    /**
     * Retrofit callbacks run on the main thread, so they can set views directly. On success a new
     * adapter is set on the pull-to-refresh wrapper, and onRefreshComplete ends the indicator on
     * both outcomes.
     */
    private final retrofit.Callback<List<TextNews>> textNewsCallback = new retrofit.Callback<List<TextNews>>() {
        @Override
        public void success(List<TextNews> news, Response response) {
            mNewsArray = news;
            mListAdapter = new ListAdapterNews(FragNews.this.getActivity(), mNewsArray);
            mListview.setAdapter(mListAdapter);
            mListview.onRefreshComplete();
        }

        @Override
        public void failure(RetrofitError error) {
            // A response that arrives after the app was left finds no activity, and no toast is shown.
            if (FragNews.this.getActivity() != null)
                Toast.makeText(FragNews.this.getActivity(), FragNews.this.getActivity().getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
            mListview.onRefreshComplete();
        }
    };

    private final retrofit.Callback<AudioNews> audioNewsCallback = new retrofit.Callback<AudioNews>() {
        @Override
        public void success(AudioNews news, Response response) {
            // Stored even when null, so a view created later also finds the play button disabled.
            mNewsStreamInfo = news;
            // A missing body or an empty URL shows the error text and disables the play button, which
            // an earlier audio news may have enabled.
            if (mNewsStreamInfo == null || TextUtils.isEmpty(mNewsStreamInfo.url)) {
                mBtnPlay.setEnabled(false);
                mTvDescription.setText(R.string.news_stream_info_error);
            }
            else {
                mBtnPlay.setEnabled(true);
                mTvDescription.setText(mNewsStreamInfo.getDescription());
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (FragNews.this.getActivity() != null)
                Toast.makeText(FragNews.this.getActivity(), FragNews.this.getActivity().getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
        }
    };

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The news is placed under the intent_news key of the host activity's intent, where
		// FragNewsDetail reads it.
		FragmentUtil fragmentUtil = new FragmentUtil();
		fragmentUtil.startFragment(this.getString(R.string.nav_nachrichten_detail));
		// position counts the list's added header row, so the first news row arrives as 1 and maps
		// to item 0.
		TextNews news = mListAdapter.getItem(position-1);
		Intent intent = this.getActivity().getIntent();
		intent.putExtra(this.getString(R.string.intent_news), news);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//analytics
		FlurryAgent.logEvent(this.getString(R.string.flurry_news));
	}
	

}
