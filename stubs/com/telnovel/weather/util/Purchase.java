// Stand-in for the billing helper's Purchase (Google Play in-app billing sample helper).
package com.telnovel.weather.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
