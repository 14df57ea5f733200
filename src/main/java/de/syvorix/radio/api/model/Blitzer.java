/*
 * Unannotated model for getBlitzer entries, with fields matched to payload keys by name.
 */
package de.syvorix.radio.api.model;

public class Blitzer {

	
	public String beschreibung;
	public String datum;
	public String ort;
	public String strasse;
	public String name;
}
