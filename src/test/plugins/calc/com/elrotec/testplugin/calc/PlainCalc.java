/*
 * Base ICalc. Squares in int arithmetic, which overflows above 46340. madeBy stays "none" unless a
 * subclass constructor sets it.
 */
package com.elrotec.testplugin.calc;

import com.elrotec.plugable.api.ICalc;

public class PlainCalc implements ICalc {
    protected String madeBy = "none";

    @Override
    public int square(int value) {
        return value * value;
    }

    @Override
    public String madeBy() {
        return madeBy;
    }
}
