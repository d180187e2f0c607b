/*
 * Single no-argument callback, fired by StoreFragment when its dialog is dismissed and by
 * WelcomeFragment when continue is tapped.
 */
package com.zallevex.remotie.ui;

interface DismissListener {
    void onDismissed();
}
