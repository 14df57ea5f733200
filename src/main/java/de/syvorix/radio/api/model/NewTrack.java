/*
 * Simple XML model of the item a channel feed marks as on air. It exposes the item through
 * BaseTrack and builds full cover URLs from the bare cover file name.
 */
package de.syvorix.radio.api.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NewTrack implements BaseTrack {

    @Element(name = "title")
    public String title;

    @Element(name = "artist")
    public String artist;
    
    /**
     * cover may be absent, and both image getters then return null.
     */
    @Element(name = "cover", required = false)
    public String cover;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getImage() {
        return (cover == null) ? null : "http://service.stream-covers.example/channel/" + cover;
    }

    @Override
    public String getSmallImage() {
        String result = null;
        if (cover != null) {
            // Inserts "_600" before the last four characters, the extension, so "abc.jpg" becomes
            // "abc_600.jpg" under the 600 folder.
            String smallCover = cover.substring(0, cover.length() - 4) + "_600" + cover.substring(cover.length() - 4);
            result = "http://service.stream-covers.example/channel/600/" + smallCover;
        }
        return result;
    }
}
