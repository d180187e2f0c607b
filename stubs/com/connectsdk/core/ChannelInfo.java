// Stands in for Connect SDK's ChannelInfo (com.connectsdk core library, not served by any
// registry): a TV channel. Plain fields, so Gson can store a list of them. Written from its
// callers (RokuChannelListParser, PreferenceController).
package com.connectsdk.core;

import java.util.Objects;

public class ChannelInfo {
    private String id;
    private String name;
    private String number;

    public ChannelInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** Channels are equal when id, name and number are. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelInfo)) return false;
        ChannelInfo other = (ChannelInfo) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, number);
    }
}
