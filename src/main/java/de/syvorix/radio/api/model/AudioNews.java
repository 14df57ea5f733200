/*
 * Gson model whose JSON keys Pfad, Zeit and Titel are mapped onto url, time and title.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.SerializedName;

public class AudioNews {
	@SerializedName("Pfad")
	public String url;

	@SerializedName("Zeit")
	public String time;

	@SerializedName("Titel")
	public String title;

	/**
	 * Joins title and time with nothing between them, so "News" and "12:00" give "News12:00".
	 */
	public String getDescription() {
		return title + time;
	}
}
