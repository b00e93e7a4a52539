/*
 * Implements the greeting API. For example, greet("Bob") returns "Hello, Bob! (3 letters)".
 */
package com.elrotec.example.greeting;

import com.elrotec.plugable.api.IGreeting;

public class Greeting implements IGreeting {

    @Override
    public String greet(String name) {
        return "Hello, " + name + "! (" + name.length() + " letters)";
    }
}
