/*
 * Text news item, where only the key oTone needs mapping to otone; the other keys match the field
 * names.
 */
package de.syvorix.radio.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TextNews implements Serializable {
	public String title;
	public String caption;
	public String content;
	public String image;

	@SerializedName("oTone")
	public String otone;
}
