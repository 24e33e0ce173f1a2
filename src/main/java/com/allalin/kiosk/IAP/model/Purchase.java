package com.allalin.kiosk.IAP.model;

/**
 * A purchase made in the store.
 */
public class Purchase {
	// Behaviour comes with the purchases issue.
}
