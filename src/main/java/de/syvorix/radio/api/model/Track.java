/*
 * Playlist entry from getPlaylist. Its image field may wrap the real picture address after a
 * "file=" parameter, and both image getters return that unwrapped value.
 */
package de.syvorix.radio.api.model;

public class Track implements BaseTrack {
	/**
	 * These empty-string defaults stay when a key is missing from the JSON; only image stays null.
	 */
	public String title = "";
	public String link = "";
	public String time = "";
	public String artist = "";
	public String image;

	protected String getBigImage() {
		String result = null;
		if (image != null) {
			// For example, "thumb.php?file=a.jpg" yields "a.jpg"; when no "file=" appears past
			// index 0, the whole string is returned.
			int idx = image.indexOf("file=");
			if (idx > 0) {
				result = image.substring(idx + 5);
			} else {
				result = image;
			}
		}
		return result;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getImage() {
		return getBigImage();
	}

	@Override
	public String getSmallImage() {
		return getImage();
	}
	
	/**
	 * Compares all five fields null-safely. hashCode combines the same five fields, so equal
	 * tracks hash equally.
	 */
	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;

	    Track that = (Track) o;

	    if (title != null ? !title.equals(that.title) : that.title != null) return false;
	    if (link != null ? !link.equals(that.link) : that.link != null) return false;
	    if (time != null ? !time.equals(that.time) : that.time != null) return false;
	    if (artist != null ? !artist.equals(that.artist) : that.artist != null) return false;
	    if (image != null ? !image.equals(that.image) : that.image != null) return false;

	    return true;
	}

	@Override
	public int hashCode() {
	    int result = title != null ? title.hashCode() : 0;
	    result = 31 * result + (link != null ? link.hashCode() : 0);
	    result = 31 * result + (time != null ? time.hashCode() : 0);
	    result = 31 * result + (artist != null ? artist.hashCode() : 0);
	    result = 31 * result + (image != null ? image.hashCode() : 0);
	    return result;
	}
	
	
}
