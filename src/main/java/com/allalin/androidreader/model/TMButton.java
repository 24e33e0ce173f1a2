package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A placed button: its normal image (also the tag of its UIButton view), the image of its click
 * state that a tap toggles to, and the actions a tap runs.
 */
public class TMButton extends TwixlElement implements Serializable {

	/** image shown normally; "" for an invisible button */
	private String normal;
	/** image of the click state, swapped in by UIButton.toggle(); "" if none */
	private String click;
	private ArrayList<Action> actions;

	public TMButton() {
		normal = "";
		click = "";
		actions = new ArrayList<Action>();
	}

	public String getNormal() {
		return (normal == null) ? "" : normal;
	}

	public void setNormal(String normal) {
		this.normal = normal;
	}

	public String getClick() {
		return (click == null) ? "" : click;
	}

	public void setClick(String click) {
		this.click = click;
	}

	public ArrayList<Action> getActions() {
		// Made on demand, so even after setActions(null) callers get a list. The parser adds each
		// parsed action to the list this returns.
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		return actions;
	}

	public void setActions(ArrayList<Action> actions) {
		this.actions = actions;
	}

	/**
	 * Only the size is checked; a button with no images or actions still passes.
	 */
	public boolean isValid() {
		return isValidWidthHeight();
	}
}
