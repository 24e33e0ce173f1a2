/*
 * Callback a product cell uses to report the tapped product.
 */
package com.allalin.kiosk.adapter;

import com.allalin.kiosk.IAP.model.Product;

public interface IProductSelectedListener {
    void itemSelected(Product p);
}
