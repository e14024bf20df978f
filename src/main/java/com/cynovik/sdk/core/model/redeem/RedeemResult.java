package com.cynovik.sdk.core.model.redeem;

/**
 * What a redeemed code unlocked.
 */
public abstract class RedeemResult {
    public final String code;

    protected RedeemResult(String code) {
        this.code = code;
    }
}
