/*
 * Like Calc, but with only the context and no-argument constructors.
 */
package com.elrotec.testplugin.calc;

import android.content.Context;

public class ContextCalc extends PlainCalc {

    public ContextCalc(Context context) {
        madeBy = "context";
    }

    public ContextCalc() {
    }
}
