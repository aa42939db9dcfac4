/*
 * Stand-in for the Vungle SDK's ad options (no Vungle here).
 */
package com.vungle.publisher;

public class AdConfig {
}
