/*
 * Stand-in for Amazon In-App Purchasing (not served): the billing service of Kindle devices.
 * It answers unpaid: no purchase goes through and no item is owned.
 */
package com.amazon.device.iap.model;

/** An item's store data. */
public final class Product {
    /**
     * Never set, so every getter gives null; the real store fills them.
     */
    private String sku, productType, description, price, title;

    public String getSku() {
        return sku;
    }

    public String getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
