// Stands in for Connect SDK's TextInputStatusInfo (com.connectsdk core library, not served by any
// registry): whether a text field on the TV has focus, and its text. Written from its callers.
package com.connectsdk.core;

public class TextInputStatusInfo {
    private boolean focused;
    private String content;

    public TextInputStatusInfo() {
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "TextInputStatusInfo{focused=" + focused + ", content=" + content + "}";
    }
}
