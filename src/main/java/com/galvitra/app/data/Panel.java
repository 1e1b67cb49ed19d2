/*
 * Holds data for one panel: its id, a panel type marker, and the periph and wizard lists shown on
 * it. All are public fields with no checks.
 */
package com.galvitra.app.data;

import java.util.List;

public class Panel {
	// panel ID
	public int id;
	// periph info
	public List<Periph> periphList;
	// forms
	public List<Wizard> wizardList;
	// type of panel (marker)
	public int panelType;
	
	// constructors
	public Panel(int id, int panelType, List<Periph> perList, List<Wizard> wizList) {
		this.id = id;
		this.periphList = perList;
		this.wizardList = wizList;
		this.panelType = panelType;
	}
	
	/**
	 * Defaults to id 0, type 0 and null lists, so callers must set or null-check the lists before
	 * use.
	 */
	public Panel() {
		this.id = 0;
		this.periphList = null;
		this.wizardList = null;
		this.panelType = 0;
	}
}
