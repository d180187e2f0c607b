// Stands in for Connect SDK's TVControl capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

/** Used only as a class literal by the screens; no service here implements it. */
public interface TVControl extends CapabilityMethods {
}
