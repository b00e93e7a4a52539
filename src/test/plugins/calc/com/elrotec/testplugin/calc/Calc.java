/*
 * Three constructors record in madeBy which one built the instance. The no-argument one leaves
 * "none".
 */
package com.elrotec.testplugin.calc;

import android.content.Context;

import com.elrotec.framework.foundation.PluginInfo;

public class Calc extends PlainCalc {

    public Calc(Context context, PluginInfo info) {
        madeBy = "plugin info " + info.name;
    }

    public Calc(Context context) {
        madeBy = "context";
    }

    public Calc() {
    }
}
