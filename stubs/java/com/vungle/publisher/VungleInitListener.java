/*
 * Stand-in for the Vungle SDK's init callback (no Vungle here).
 */
package com.vungle.publisher;

public interface VungleInitListener {

    void onSuccess();

    void onFailure(Throwable throwable);
}
