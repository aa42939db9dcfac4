/*
 * Checked exception wrapping an IabResult, with the result's message and an optional cause. Every
 * constructor ends in the (IabResult, Exception) one, so result is set whenever construction
 * succeeds.
 */
package com.dorlabex.vampire.de.droid.a.a;

public class IabResultException extends Exception {
    IabResult result;

    public IabResultException(IabResult r) {
        this(r, null);
    }
    public IabResultException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabResultException(IabResult r, Exception cause)
    {
        // The result must not be null, since its message is read here.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabResultException(int response, String message, Exception cause)
    {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return result; }
}
