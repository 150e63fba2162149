/*
 * Callback that Zeewe.fireEvent invokes for the event name it was registered under.
 */
package com.drabeza.zeewe.sdk;

public interface ZeeweListener {
    void onActionFired();
}
