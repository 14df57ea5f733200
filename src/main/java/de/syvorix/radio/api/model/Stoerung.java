/*
 * Unannotated model shared by the getLokales, getBaustellen and getStau lists.
 */
package de.syvorix.radio.api.model;

public class Stoerung {

	public String category;
	public String icon;
	public String title;
	public String subtitle;
	public String from;
	public String strasse;
	public String till;
	
}
