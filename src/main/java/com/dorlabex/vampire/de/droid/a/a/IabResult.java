package com.dorlabex.vampire.de.droid.a.a;

/**
 * Outcome of an in-app billing operation: a response code of the billing service or of IabHelper,
 * with a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A blank message is replaced by the code's label. Otherwise the label is appended, for
        // example "Success (response: 0:OK)".
        this.message = (message == null || message.trim().length() == 0)
                ? IabHelper.describe(response)
                : message + " (response: " + IabHelper.describe(response) + ")";
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + message; }
}
