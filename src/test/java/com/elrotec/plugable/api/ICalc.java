/*
 * Calc service API: squares an int and reports which constructor built the instance.
 */
package com.elrotec.plugable.api;

/**
 * The API of the test calc plugin, which the test host compiles against too.
 */
public interface ICalc {

    int square(int value);

    /**
     * Which constructor made this service: "plugin info", "context" or "none".
     */
    String madeBy();
}
