// Stands in for Connect SDK's ServiceSubscription (com.connectsdk core library, not served by any
// registry). The callers use it only as a return type (the services return null).
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
}
