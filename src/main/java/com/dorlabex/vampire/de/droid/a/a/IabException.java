/*
 * Checked exception that carries only an optional message.
 */
package com.dorlabex.vampire.de.droid.a.a;

public class IabException extends Exception {
    public IabException() { super(); }
    public IabException(String message) { super(message); }
}
