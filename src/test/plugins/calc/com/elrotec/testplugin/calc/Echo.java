/*
 * Returns the word twice with a space between: "hi" gives "hi hi".
 */
package com.elrotec.testplugin.calc;

import com.elrotec.plugable.api.IEcho;

public class Echo implements IEcho {

    @Override
    public String echo(String word) {
        return word + " " + word;
    }
}
