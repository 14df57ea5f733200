/*
 * Retrofit interface for the JSON endpoints the app reads: audio news, the playlist, text news,
 * three lists that all parse into Stoerung, and Blitzer entries. Every method is asynchronous and
 * delivers its result through the callback.
 */
package de.syvorix.radio.api;

import de.syvorix.radio.api.model.AudioNews;
import de.syvorix.radio.api.model.Blitzer;
import de.syvorix.radio.api.model.Stoerung;
import de.syvorix.radio.api.model.TextNews;
import de.syvorix.radio.api.model.Track;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;

public interface SyvorixApi {
	@GET("/mobil/audionews.json")
	public void getAudioNews(Callback<AudioNews> callback);

	@GET("/mobil/playlist.php?json=1")
	public void getPlaylist(Callback<List<Track>> callback);

	@GET("/mobil/news-android.php?json=1")
	public void getTextNews(Callback<List<TextNews>> callback);
	
	/**
	 * getLokales, getBaustellen and getStau share the Stoerung model and differ only in path.
	 */
	@GET("/mobil/lokale-meldungen-01.php")
	public void getLokales(Callback<List<Stoerung>> callback);

	@GET("/mobil/lokale-baustellen-01.php")
	public void getBaustellen(Callback<List<Stoerung>> callback);

	@GET("/mobil/tmcpro-01.php")
	public void getStau(Callback<List<Stoerung>> callback);
	
	@GET("/mobil/blitzer-01.php")
	public void getBlitzer(Callback<List<Blitzer>> callback);
}
