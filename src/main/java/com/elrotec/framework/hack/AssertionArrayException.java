/*
 * Carries every unreachable member in a single message. For example, a missing ContextImpl gives
 * "Cannot reach: [class android.app.ContextImpl, field mResources]".
 */
package com.elrotec.framework.hack;

import java.util.List;

/**
 * Thrown by {@link SysHacks#defineAndVerify()}, naming every hidden class, method or field that
 * could not be reached.
 */
public class AssertionArrayException extends Exception {

    public AssertionArrayException(List<String> failures) {
        super("Cannot reach: " + failures);
    }
}
