package com.elrotec.testplugin.note;

/**
 * The one class of the note plugin, which the tests place in the pending and installed dirs.
 */
public class Note {
}
