/*
 * Stand-in for java.security.acl.NotOwnerException, which Android's class library has and JDK 17
 * no longer does. It is only compiled against and appended to the boot class path of the tests
 * and the example; the library's jar never holds it.
 */
package java.security.acl;

public class NotOwnerException extends Exception {
}
