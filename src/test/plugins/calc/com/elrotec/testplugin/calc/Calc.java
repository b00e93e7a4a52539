package com.elrotec.testplugin.calc;

import android.content.Context;

import com.elrotec.framework.foundation.PluginInfo;
import com.elrotec.plugable.api.ICalc;

public class Calc implements ICalc {
    private final String madeBy;

    public Calc(Context context, PluginInfo info) {
        madeBy = "plugin info " + info.name;
    }

    public Calc(Context context) {
        madeBy = "context";
    }

    public Calc() {
        madeBy = "none";
    }

    @Override
    public int square(int value) {
        return value * value;
    }

    @Override
    public String madeBy() {
        return madeBy;
    }
}
