/*
 * Carries one text message from an ad event; only this package can create it, and listeners can
 * only read it.
 */
package com.nordelin.ad;

/**
 * The message that an ad event hands to the {@link AdListener}.
 */
public final class AdResult
{
    private String message;

    AdResult(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
