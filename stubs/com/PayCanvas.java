package com;

/**
 * Stand-in for the operator's SMS billing SDK (outside code, not shipped here). It sends no SMS:
 * every payment is answered unpaid.
 */
public class PayCanvas {
    private final SmsPay listener;

    public PayCanvas(Object midlet, SmsPay listener, String gameId, String channel, String version, String key, int width, int height, boolean debug) {
        this.listener = listener;
    }
}
