package com.cynovik.sdk.core.payment;

/**
 * Receives the outcome of IPaymentProvider.pay. The first argument is the store product id.
 */
public interface IPaymentResultDelegate {
    void onPaymentCanceled(String productId);

    void onPaymentFailed(String productId, String error);

    void onPaymentSucceeded(String productId, String transaction);
}
