// Stands in for Connect SDK's ResponseListener (com.connectsdk core library, not served by any
// registry): the callback every capability call reports to. Written from its callers.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    /** Also called with null by some callers. */
    void onError(ServiceCommandError error);
}
