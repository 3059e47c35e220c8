/*
 * Makes the next PayCanvas payment answer paid, for one payment only.
 */
package com;

/**
 * Test side of the billing stand-in: makes its next payment answer paid, once.
 */
public final class PaidAnswer {
    public static void next() {
        PayCanvas.paidOnce = true;
    }
}
