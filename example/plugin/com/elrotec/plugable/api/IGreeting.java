/*
 * The API shared by host and plugin, through which the host calls greet.
 */
package com.elrotec.plugable.api;

/**
 * The greeting plugin's API.
 */
public interface IGreeting {

    String greet(String name);
}
