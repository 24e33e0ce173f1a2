package com.allalin.kiosk.IAP.util;

/**
 * The result of a request to the billing service.
 */
public class IabResult {
	// Behaviour comes with the purchases issue.
}
