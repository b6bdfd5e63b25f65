/*
 * Mutable holder for one message: a payload, a response payload and three string identifiers.
 */
package com.renletra.misc;

public class WVJBMessage {

    static private final String TAG = "WVJBMessage";

    public Object data = null;
    public String callbackId = null;
    public String handlerName = null;
    public String responseId = null;
    public Object responseData = null;
}
