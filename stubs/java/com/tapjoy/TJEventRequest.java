/*
 * Stand-in for the Tapjoy SDK's content action request (no Tapjoy here); no content asks for one.
 */
package com.tapjoy;

public class TJEventRequest {
}
