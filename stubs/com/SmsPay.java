package com;

/**
 * Stand-in for the operator's SMS billing SDK (outside code, not shipped here): the listener a
 * payment's answer goes to. 1 is paid, 0 is not.
 */
public interface SmsPay {
    void updateSmsPay(int result);
}
