/*
 * Stand-in for Amazon In-App Purchasing (not served): the billing service of Kindle devices.
 * It answers unpaid: no purchase goes through and no item is owned.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** The store data of the asked items, and the items the store does not know. */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;
    /**
     * Always empty; the real one maps known SKUs to data.
     */
    private final Map<String, Product> productData = new java.util.HashMap<>();

    /** An answer that knows none of the asked items. */
    public ProductDataResponse(RequestStatus requestStatus, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
