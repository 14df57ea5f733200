/*
 * Common track view that lets a playlist Track and a feed NewTrack be shown alike.
 */
package de.syvorix.radio.api.model;

public interface BaseTrack {
	public String getTitle();

	public String getArtist();

	public String getImage();
	
	public String getSmallImage();

}
