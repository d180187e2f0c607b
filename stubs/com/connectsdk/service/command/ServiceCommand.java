// Stands in for Connect SDK's ServiceCommand (com.connectsdk core library, not served by any
// registry): one HTTP request that its owning service executes in sendCommand. Written from the
// callers (SamsungService, AirPlayDMAPService).
package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.HashMap;

public class ServiceCommand<T> {
    protected DeviceService processor;
    protected String target;
    protected Object payload;
    protected T responseListener;
    protected String httpMethod = "POST";
    protected HashMap<String, String> headers = new HashMap<>();
    protected boolean keepalive;

    public ServiceCommand(DeviceService processor, String target, Object payload, T listener) {
        this.processor = processor;
        this.target = target;
        this.payload = payload;
        this.responseListener = listener;
    }

    /** Hands the command to the owning service. */
    public void send() {
        processor.sendCommand(this);
    }

    public String getTarget() {
        return target;
    }

    public Object getPayload() {
        return payload;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public boolean isKeepalive() {
        return keepalive;
    }

    public void setKeepalive(boolean keepalive) {
        this.keepalive = keepalive;
    }

    /** The listener given at construction, or null when it is none. */
    @SuppressWarnings("unchecked")
    public ResponseListener<Object> getResponseListener() {
        return responseListener instanceof ResponseListener ? (ResponseListener<Object>) responseListener : null;
    }
}
