/*
 * Simple XML root for a channel feed: unknown elements are ignored, but onair is required.
 */
package de.syvorix.radio.api.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NewStation {
    @Element(name = "onair")
    public NewTrack onair;

}
