// Stands in for the generated R of the Connect SDK library (com.connectsdk): the id of its client
// keystore res/raw/androidtv, pinned in res/values/public.xml and checked against the link by
// build/resources.py.
package com.connectsdk;

public final class R {
    public static final class raw {
        public static final int androidtv = 0x7f120000;
    }
}
