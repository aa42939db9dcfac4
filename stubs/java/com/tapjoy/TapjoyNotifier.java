/*
 * Stand-in for the Tapjoy SDK's points callback (no Tapjoy here).
 */
package com.tapjoy;

public interface TapjoyNotifier {

    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
