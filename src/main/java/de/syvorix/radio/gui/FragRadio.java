/*
 * Shows ten radio stations as tiles and a header for the station now playing, and lets the user
 * switch stations or start and stop playback through the host activity's stream service. onResume
 * reads the playing station from the service, then refreshTracks fetches what is on air for each
 * station and each reply flows through refreshStation into its tile and, for the current station,
 * into the header. currentTracks, stationTitles and stationImages share the index 0 to 9, which is
 * also the station number passed to the service. stateHandler receives playback state changes only
 * between onResume and onPause, and it switches the play/stop icon.
 */
package de.syvorix.radio.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.NewTrackApi;
import de.syvorix.radio.api.SyvorixApi;
import de.syvorix.radio.api.model.BaseTrack;
import de.syvorix.radio.api.model.NewStation;
import de.syvorix.radio.api.model.Track;
import de.syvorix.radio.stream.StreamService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment for radio stations
 */
public class FragRadio extends Fragment {

    /**
     * Both API clients come from the application object; api serves station 0 and trackApi serves
     * stations 1 to 9.
     */
    private SyvorixApi api;
    private NewTrackApi trackApi;
    private Picasso picasso;
    private ExecutorService picassoExecutor;

    private ImageView currentImage;
    private ImageView currentPP;
    private TextView currentTrack;
    private TextView currentStation;
    private TextView currentStationPlaceholder;
    /**
     * Filled in onCreateView; index i holds the tile for station i, so the click listener and
     * refreshStation can address tiles by number.
     */
    private TextView[] stationTitles = new TextView[10];
    private ImageView[] stationImages = new ImageView[10];
    /**
     * Display names from resources, indexed like the tiles; the array needs at least ten entries
     * or onCreateView fails with an out-of-bounds error.
     */
    private String[] stations;

    /**
     * Last known on-air track per station, seeded with empty Track objects in onCreate and
     * replaced as network replies arrive.
     */
    private BaseTrack[] currentTracks = new BaseTrack[10];
    /**
     * Index of the station the header shows; starts at 0 and is overwritten from the stream
     * service in onResume and by switchStation.
     */
    private int currentStationNumber = 0;
    /**
     * Created in onCreateView, which always runs before onResume registers it with the activity.
     */
    private Handler stateHandler;
    private ActMain activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every slot gets an empty Track here, so switching to a station whose reply has not yet
        // arrived still has an object to read.
        for (int i = 0; i < currentTracks.length; i++) {
            currentTracks[i] = new Track();
        }

        // This is a private Picasso instance. RGB_565 uses two bytes per pixel instead of four, so
        // a 200x200 image needs 80,000 bytes instead of 160,000. The single-thread executor loads
        // the tile images one at a time. Both end in onDestroy.
        picassoExecutor = Executors.newSingleThreadExecutor();
        picasso = new Picasso.Builder(getContext()).defaultBitmapConfig(Bitmap.Config.RGB_565).executor(picassoExecutor).build();

        // Both casts need the host application to be SyvorixApplication; another host would throw
        // ClassCastException here.
        api = ((SyvorixApplication) getActivity().getApplication()).getApi();
        trackApi = ((SyvorixApplication) getActivity().getApplication()).getTrackApi();

        // The host activity must be ActMain; it owns the stream service, the selected-station
        // state and the state callbacks.
        activity = (ActMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_radio_new, container, false);
        currentStation = (TextView) view.findViewById(R.id.current_station);
        currentStationPlaceholder = (TextView) view.findViewById(R.id.current_station_placeholder);
        currentTrack = (TextView) view.findViewById(R.id.current_track);
        currentImage = (ImageView) view.findViewById(R.id.current_image);
        currentPP = (ImageView) view.findViewById(R.id.current_pp);

        // Each of the ten blocks below has the same pattern: name label and its placeholder stay
        // local, the title and image go into the arrays, and the image gets the shared click
        // listener.
        TextView station1Name = (TextView) view.findViewById(R.id.station_1_name);
        TextView station1NamePlaceholder = (TextView) view.findViewById(R.id.station_1_name_placeholder);
        stationTitles[0] = (TextView) view.findViewById(R.id.station_1_title);
        stationImages[0] = (ImageView) view.findViewById(R.id.station_1_image);
        stationImages[0].setOnClickListener(listener);

        TextView station2Name = (TextView) view.findViewById(R.id.station_2_name);
        TextView station2NamePlaceholder = (TextView) view.findViewById(R.id.station_2_name_placeholder);
        stationTitles[1] = (TextView) view.findViewById(R.id.station_2_title);
        stationImages[1] = (ImageView) view.findViewById(R.id.station_2_image);
        stationImages[1].setOnClickListener(listener);

        TextView station3Name = (TextView) view.findViewById(R.id.station_3_name);
        TextView station3NamePlaceholder = (TextView) view.findViewById(R.id.station_3_name_placeholder);
        stationTitles[2] = (TextView) view.findViewById(R.id.station_3_title);
        stationImages[2] = (ImageView) view.findViewById(R.id.station_3_image);
        stationImages[2].setOnClickListener(listener);

        TextView station4Name = (TextView) view.findViewById(R.id.station_4_name);
        TextView station4NamePlaceholder = (TextView) view.findViewById(R.id.station_4_name_placeholder);
        stationTitles[3] = (TextView) view.findViewById(R.id.station_4_title);
        stationImages[3] = (ImageView) view.findViewById(R.id.station_4_image);
        stationImages[3].setOnClickListener(listener);

        TextView station5Name = (TextView) view.findViewById(R.id.station_5_name);
        TextView station5NamePlaceholder = (TextView) view.findViewById(R.id.station_5_name_placeholder);
        stationTitles[4] = (TextView) view.findViewById(R.id.station_5_title);
        stationImages[4] = (ImageView) view.findViewById(R.id.station_5_image);
        stationImages[4].setOnClickListener(listener);

        TextView station6Name = (TextView) view.findViewById(R.id.station_6_name);
        TextView station6NamePlaceholder = (TextView) view.findViewById(R.id.station_6_name_placeholder);
        stationTitles[5] = (TextView) view.findViewById(R.id.station_6_title);
        stationImages[5] = (ImageView) view.findViewById(R.id.station_6_image);
        stationImages[5].setOnClickListener(listener);

        TextView station7Name = (TextView) view.findViewById(R.id.station_7_name);
        TextView station7NamePlaceholder = (TextView) view.findViewById(R.id.station_7_name_placeholder);
        stationTitles[6] = (TextView) view.findViewById(R.id.station_7_title);
        stationImages[6] = (ImageView) view.findViewById(R.id.station_7_image);
        stationImages[6].setOnClickListener(listener);

        TextView station8Name = (TextView) view.findViewById(R.id.station_8_name);
        TextView station8NamePlaceholder = (TextView) view.findViewById(R.id.station_8_name_placeholder);
        stationTitles[7] = (TextView) view.findViewById(R.id.station_8_title);
        stationImages[7] = (ImageView) view.findViewById(R.id.station_8_image);
        stationImages[7].setOnClickListener(listener);

        TextView station9Name = (TextView) view.findViewById(R.id.station_9_name);
        TextView station9NamePlaceholder = (TextView) view.findViewById(R.id.station_9_name_placeholder);
        stationTitles[8] = (TextView) view.findViewById(R.id.station_9_title);
        stationImages[8] = (ImageView) view.findViewById(R.id.station_9_image);
        stationImages[8].setOnClickListener(listener);

        TextView station10Name = (TextView) view.findViewById(R.id.station_10_name);
        TextView station10NamePlaceholder = (TextView) view.findViewById(R.id.station_10_name_placeholder);
        stationTitles[9] = (TextView) view.findViewById(R.id.station_10_title);
        stationImages[9] = (ImageView) view.findViewById(R.id.station_10_image);
        stationImages[9].setOnClickListener(listener);

        // Read after all views are found because the loops below index it by the same station
        // numbers.
        stations = getResources().getStringArray(R.array.station_names);

        // The name and placeholder labels of each tile show the same station name.
        station1Name.setText(stations[0]);
        station2Name.setText(stations[1]);
        station3Name.setText(stations[2]);
        station4Name.setText(stations[3]);
        station5Name.setText(stations[4]);
        station6Name.setText(stations[5]);
        station7Name.setText(stations[6]);
        station8Name.setText(stations[7]);
        station9Name.setText(stations[8]);
        station10Name.setText(stations[9]);

        station1NamePlaceholder.setText(stations[0]);
        station2NamePlaceholder.setText(stations[1]);
        station3NamePlaceholder.setText(stations[2]);
        station4NamePlaceholder.setText(stations[3]);
        station5NamePlaceholder.setText(stations[4]);
        station6NamePlaceholder.setText(stations[5]);
        station7NamePlaceholder.setText(stations[6]);
        station8NamePlaceholder.setText(stations[7]);
        station9NamePlaceholder.setText(stations[8]);
        station10NamePlaceholder.setText(stations[9]);

        // The large header image doubles as the play/stop button for the current station.
        currentImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Stop when playing; otherwise start the station the header shows. A
                    // RemoteException from the service is only printed, so the click then has no
                    // effect.
                    if (activity.getStreamService().isPlaying()) {
                        activity.getStreamService().stop();
                    } else {
                        activity.getStreamService().init(currentStationNumber);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        });

        // Created in onCreateView on the main thread, so handleMessage runs there and may touch
        // currentPP. Buffering and playing show the stop icon. Every other state shows play.
        stateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // msg.what carries a StreamService state constant; both buffering and playing
                // count as active.
                switch (msg.what) {
                    case StreamService.STATE_BUFFERING:
                    case StreamService.STATE_PLAYING:
                        currentPP.setImageResource(R.drawable.media_stop);
                        break;
                    default:
                        currentPP.setImageResource(R.drawable.media_play);
                        break;
                }
            }

        };

        return view;
    }

    /**
     * Starts ten asynchronous requests at once; each reply updates only its own slot, so replies
     * may arrive and redraw in any order.
     */
    private void refreshTracks() {
        // Station 0 uses the playlist endpoint and takes its first entry. An empty or null list
        // leaves the previous track in place.
        api.getPlaylist(new Callback<List<Track>>() {

            @Override
            public void success(List<Track> tracks, Response response) {
                // Example: a reply with three tracks stores tracks.get(0) in slot 0; the other two
                // are ignored.
                if (tracks != null && tracks.size() > 0) {
                    FragRadio.this.currentTracks[0] = tracks.get(0);
                    refreshStation(0);
                }
            }

            // A failed request leaves the earlier track and tile unchanged; there is no retry
            // here.
            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Stations 1 to 9 each have their own endpoint, and the on-air field of the reply fills
        // slot N for getStationN.
        trackApi.getStation1(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[1] = station.onair;
                refreshStation(1);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation2(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[2] = station.onair;
                refreshStation(2);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation3(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[3] = station.onair;
                refreshStation(3);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation4(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[4] = station.onair;
                refreshStation(4);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation5(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[5] = station.onair;
                refreshStation(5);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation6(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[6] = station.onair;
                refreshStation(6);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation7(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[7] = station.onair;
                refreshStation(7);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation8(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[8] = station.onair;
                refreshStation(8);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        trackApi.getStation9(new Callback<NewStation>() {

            @Override
            public void success(NewStation station, Response response) {
                FragRadio.this.currentTracks[9] = station.onair;
                refreshStation(9);
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Draws one tile from currentTracks[station], and the header too when station is the current
     * one.
     */
    private void refreshStation(int station) {
        String artist = currentTracks[station].getArtist();
        String title = currentTracks[station].getTitle();
        // The tile text is two lines, artist then title.
        Spannable text = new SpannableString(String.format("%s\n%s", artist, title));
        // Only the artist part is black. For artist "Abc" the span covers characters 0 to 3, so
        // the newline and title keep the view's default color.
        text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, artist.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stationTitles[station].setText(text);
        // The small image is scaled to fit the tile; the large one below is also center-cropped.
        picasso.load(currentTracks[station].getSmallImage()).fit().into(stationImages[station]);

        // The header is redrawn only for the current station, so replies for other stations leave
        // it alone.
        if (currentStationNumber == station) {
            BaseTrack track = currentTracks[station];
            currentStation.setText(stations[station]);
            currentStationPlaceholder.setText(stations[station]);
            // The header reverses the tile order and shows "title - artist" on one line.
            currentTrack.setText(String.format("%s - %s", track.getTitle(), track.getArtist()));
            picasso.load(track.getImage()).fit().centerCrop().into(currentImage);
        }
    }

    /**
     * The order matters: the field must change before refreshStation, or the header would not be
     * redrawn for the new station. Playback starts last.
     */
    private void switchStation(int station) {
        // Tells the activity which station is selected before local state and the service change.
        activity.setSelectedStation(station);
        currentStationNumber = station;
        refreshStation(station);
        // A RemoteException is only printed; the header then already shows the new station even
        // though the stream did not start.
        try {
            activity.getStreamService().init(station);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener for all ten tile images; it maps each view id to its station index.
     */
    private OnClickListener listener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Any id not listed falls through and does nothing.
            switch (view.getId()) {
                case R.id.station_1_image:
                    switchStation(0);
                    break;
                case R.id.station_2_image:
                    switchStation(1);
                    break;
                case R.id.station_3_image:
                    switchStation(2);
                    break;
                case R.id.station_4_image:
                    switchStation(3);
                    break;
                case R.id.station_5_image:
                    switchStation(4);
                    break;
                case R.id.station_6_image:
                    switchStation(5);
                    break;
                case R.id.station_7_image:
                    switchStation(6);
                    break;
                case R.id.station_8_image:
                    switchStation(7);
                    break;
                case R.id.station_9_image:
                    switchStation(8);
                    break;
                case R.id.station_10_image:
                    switchStation(9);
                    break;
            }
        }

    };

    /**
     * Syncs with the service, then fetches fresh tracks and starts listening for state changes.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Read before refreshTracks so the replies redraw the header for the station that is
            // really playing. On failure the old value is kept.
            currentStationNumber = activity.getStreamService().getCurrentStation();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Runs on every resume, so returning to the screen always reloads all ten stations.
        refreshTracks();

        // Paired with removeStateCallback in onPause, so icon updates reach this fragment only
        // while it is visible.
        activity.addStateCallback(stateHandler);

        // Flurry
        FlurryAgent.logEvent(getString(R.string.flurry_radio));
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no state message arrives for a paused fragment.
        activity.removeStateCallback(stateHandler);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The private Picasso and its loader thread end with this fragment; onCreate builds new ones.
        picasso.shutdown();
        // Picasso is shut down before its executor.
        picassoExecutor.shutdown();
        super.onDestroy();
    }

}
