package com.br.tallania.util.billing;

/**
 * A store purchase, of which the app only keeps the order id (UserController.noAds). The app has
 * no purchase flow, so nothing creates one.
 */
public class Purchase {

    private final String orderId;

    public Purchase(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
