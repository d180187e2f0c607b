// Stands in for Connect SDK's AppInfo (com.connectsdk core library, not served by any registry):
// an app on the TV. Written from its callers (services, AppsAdapterRv).
package com.connectsdk.core;

import java.util.Objects;

public class AppInfo {
    private String id;
    private String name;
    private String metaData;
    private String iconID;

    public AppInfo() {
    }

    public AppInfo(String id) {
        this.id = id;
    }

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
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

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getIconID() {
        return iconID;
    }

    public void setIconID(String iconID) {
        this.iconID = iconID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        return Objects.equals(id, ((AppInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "AppInfo{id=" + id + ", name=" + name + "}";
    }
}
