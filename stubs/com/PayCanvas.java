package com;

/**
 * Stand-in for the operator's SMS billing SDK (outside code, not shipped here). It sends no SMS:
 * every payment is answered unpaid (0) through SmsPay.updateSmsPay, from its own thread after a
 * short pause, as the SDK answers once its send is over. Nothing the game, a setting or a start
 * option holds can change that; only a test in this package can make one answer paid.
 */
public class PayCanvas implements Runnable {
    /**
     * Set by a test (package com) to answer the next payment paid, once.
     */
    static boolean paidOnce;
    private final SmsPay listener;
    private int answer;

    public PayCanvas(Object midlet, SmsPay listener, String gameId, String channel, String version, String key, int width, int height, boolean debug) {
        this.listener = listener;
    }

    /**
     * Asks the operator to bill charge point point; the answer comes later through the listener.
     */
    public void pay(int point) {
        answer = paidOnce ? 1 : 0;
        paidOnce = false;
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        listener.updateSmsPay(answer);
    }
}
