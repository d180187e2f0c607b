/*
 * Controls a networked TV over plain HTTP requests to port 1925 at the IP address in the service
 * description, covering the key, media, power, channel and external input capabilities. Connecting
 * is local bookkeeping only: connect moves a two-value state to PAIRED and reports the connection
 * without contacting the TV, and disconnect or a new description puts the state back to INITIAL.
 * Each remote operation builds a ServiceCommand from a URI, an optional JSON payload and a
 * listener. This class passes itself as the command's service, and sendCommand carries out the
 * HTTP exchange on a background thread and posts the body or an error to that listener.
 * Button-like calls funnel through sendKeyCode, unsupported calls post a notSupported error, and
 * subscriptions return null.
 */
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.PhilipsServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.philips.PhilipsVirtualKeyCodes;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhilipsSmartService extends DeviceService implements ExternalInputControl, TVControl, MediaControl, KeyControl, PowerControl {
    /**
     * Service identifier, reused by discoveryFilter as the filter id, so discovery results and
     * this class are matched through the same string.
     */
    public static final String ID = "PhilipsSmart";

    /**
     * Sole source for isConnected: INITIAL means not connected and PAIRED means connected.
     * connect, disconnect, cancelPairing and setServiceDescription are the only writers.
     */
    private ConnectionState state = ConnectionState.INITIAL;

    public PhilipsSmartService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public PhilipsSmartService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    /**
     * Builds the filter that matches devices advertising the given zeroconf service type, tagging
     * matches with ID.
     */
    public static DiscoveryFilter discoveryFilter() {
        // The double-brace initializer creates an anonymous HashMap subclass holding the single
        // zeroconf entry.
        return new DiscoveryFilter(ID, new HashMap<String, String>() {{
            put("zeroconf", "_philipstv_rpc._tcp.local.");
        }});
    }

    /**
     * Media event listeners are not offered; the listener receives a notSupported error through
     * Util.postError instead of being registered, and the three remove methods below do the same.
     */
    @Override
    public void addDurationListener(final MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPlayStateListener(final MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPositionListener(final MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Like the other navigation and media buttons, back is a single virtual key press, so its
     * success or failure comes from sendKeyCode's HTTP request.
     */
    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    /**
     * Pairing needs no exchange with the TV, so cancelling only resets the state; a later connect
     * passes its INITIAL guard again.
     */
    @Override
    public void cancelPairing() {
        state = ConnectionState.INITIAL;
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP, listener);
    }

    @Override
    public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Completes synchronously on the calling thread: no request is made to the TV before the
     * connection is reported.
     */
    @Override
    public void connect() {
        // A repeated connect while already PAIRED logs and returns, so reportConnected fires once
        // per INITIAL-to-PAIRED transition.
        if (state != ConnectionState.INITIAL) {
            Log.w(Util.T, "already connecting; not trying to connect again: " + state);
            return;
        }

        // Both the inherited connected flag and the local state are set, but isConnected in this
        // class reads only state.
        connected = true;
        state = ConnectionState.PAIRED;

        // A generic config is swapped for a PhilipsServiceConfig with the same UUID. The old
        // listener is carried over so config-change callbacks registered on the previous object
        // keep arriving.
        if (!(serviceConfig instanceof PhilipsServiceConfig)) {
            ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
            serviceConfig = new PhilipsServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(listener);
        }

        reportConnected();
    }

    /**
     * Returns at once when already INITIAL, so repeated disconnects notify the listener only once.
     */
    @Override
    public void disconnect() {
        if (state == ConnectionState.INITIAL)
            return;
        state = ConnectionState.INITIAL;
        if (isConnected()) {
            Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());
        }

        // onDisconnect runs on the UI thread with a null error. The listener field is read inside
        // run, so whichever listener is set when the runnable executes is the one notified.
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnect(PhilipsSmartService.this, null);
                }
            }
        });
    }

    /**
     * Directional calls map onto the KEY_* codes, which sendKeyCode translates to the TV's virtual
     * key strings.
     */
    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    @Override
    public void get3DEnabled(TVControl.State3DModeListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Fetches every channel with one GET and converts the JSON into ChannelInfo objects in the
     * wrapping listener's onSuccess.
     */
    @Override
    public void getChannelList(final TVControl.ChannelListListener listener) {
        // With no listener there is nowhere to deliver the result, so nothing is sent.
        if (listener == null)
            return;

        // GET carries no body; sendCommand attaches payloads only for POST anyway.
        String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/channels";
        String payload = null;

        ResponseListener<Object> channelListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(Object object) {
                try {
                    // sendCommand posts the raw response string on HTTP 200, which is why the
                    // object is cast to String here.
                    String response = (String) object;
                    JSONObject jsonObj = new JSONObject(response);
                    List<ChannelInfo> channels = new ArrayList<>();

                    // Each top-level key is treated as a channel id whose value holds "name" and
                    // "preset". For example {"a":{"name":"News","preset":"5"}} yields one
                    // ChannelInfo with id "a", name "News" and number "5". The list follows
                    // JSONObject key iteration order, not preset order.
                    for (Iterator<String> keys = jsonObj.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject channelJsonObj = jsonObj.getJSONObject(key);
                        ChannelInfo channelInfo = new ChannelInfo();
                        channelInfo.setId(key);
                        channelInfo.setName(channelJsonObj.getString("name"));
                        channelInfo.setNumber(channelJsonObj.getString("preset"));
                        channelInfo.setRawData(channelJsonObj);
                        channels.add(channelInfo);
                    }
                    listener.onSuccess(channels);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(new ServiceCommandError(e.getMessage()));
                }
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                this, uri, payload, channelListener);
        command.setHttpMethod("GET");
        command.send();
    }

    /**
     * Two requests in sequence: the first reads the current channel's id, and the private overload
     * then fetches that channel's details. The listener hears only from the second request on
     * success.
     */
    @Override
    public void getCurrentChannel(final TVControl.ChannelListener listener) {
        if (listener == null)
            return;

        String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/channels/current";
        String payload = null;

        ResponseListener<Object> channelListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(Object object) {
                try {
                    String response = (String) object;
                    JSONObject jsonObj = new JSONObject(response);
                    // getString throws when "id" is absent, so a response without an id lands in
                    // the catch, which passes the error to the listener.
                    String id = jsonObj.getString("id");

                    if (id != null) {
                        // The private overload issues the second GET and completes the listener
                        // from its own callbacks.
                        getCurrentChannel(listener, id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(new ServiceCommandError(e.getMessage()));
                }
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                this, uri, payload, channelListener);
        command.setHttpMethod("GET");
        command.send();
    }

    /**
     * Fetches one channel by id and reports it as a ChannelInfo; a null listener or id sends
     * nothing.
     */
    private void getCurrentChannel(final TVControl.ChannelListener listener, final String id) {
        if (listener == null || id == null)
            return;

        // The id is appended to the path as received from the first response, without encoding.
        String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/channels/" + id;
        String payload = null;

        ResponseListener<Object> channelListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(Object object) {
                try {
                    String response = (String) object;
                    JSONObject jsonObj = new JSONObject(response);
                    ChannelInfo channelInfo = new ChannelInfo();
                    // The id comes from the argument rather than the response, since the detail
                    // object is read only for name and preset.
                    channelInfo.setId(id);
                    channelInfo.setName(jsonObj.getString("name"));
                    channelInfo.setNumber(jsonObj.getString("preset"));
                    channelInfo.setRawData(jsonObj);
                    listener.onSuccess(channelInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(new ServiceCommandError(e.getMessage()));
                }
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                this, uri, payload, channelListener);
        command.setHttpMethod("GET");
        command.send();
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getExternalInputControlPriorityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void getExternalInputList(final ExternalInputControl.ExternalInputListListener listener) {
        if (listener == null)
            return;

        // Sources are read from /1/sources and parsed the same way as channels, keyed by source
        // id.
        String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/sources";
        String payload = null;

        ResponseListener<Object> sourceListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(Object object) {
                // Same layout as the channel list: keys are source ids and each value needs a
                // "name". Any missing name drops the whole list into the catch, which reports it.
                try {
                    String response = (String) object;
                    JSONObject jsonObj = new JSONObject(response);
                    List<ExternalInputInfo> sources = new ArrayList<>();

                    for (Iterator<String> keys = jsonObj.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject sourceJsonObj = jsonObj.getJSONObject(key);
                        ExternalInputInfo externalInputInfo = new ExternalInputInfo();
                        externalInputInfo.setId(key);
                        externalInputInfo.setName(sourceJsonObj.getString("name"));
                        sources.add(externalInputInfo);
                    }
                    listener.onSuccess(sources);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError(new ServiceCommandError(e.getMessage()));
                }
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                this, uri, payload, sourceListener);
        command.setHttpMethod("GET");
        command.send();
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    /**
     * Matches by exact class equality, so only the five implemented interfaces map to their
     * levels; any other class, including a subinterface, gets NOT_SUPPORTED.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(PowerControl.class))
            return getPowerControlCapabilityLevel();

        if (clazz.equals(KeyControl.class))
            return getKeyControlCapabilityLevel();

        if (clazz.equals(MediaControl.class))
            return getMediaControlCapabilityLevel();

        if (clazz.equals(TVControl.class))
            return getTVControlCapabilityLevel();

        if (clazz.equals(ExternalInputControl.class))
            return getExternalInputControlPriorityLevel();

        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public void getProgramInfo(final TVControl.ProgramInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getProgramList(final TVControl.ProgramListListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getTVControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO, listener);
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Reports PAIRED as connected without checking the TV is reachable, since connect never
     * contacts it.
     */
    @Override
    public boolean isConnected() {
        return state != ConnectionState.INITIAL;
    }

    @Override
    public void launchInputPicker(Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    /**
     * next and previous map to the skip keys rather than channel or seek operations.
     */
    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    /**
     * ok sends the CONFIRM key.
     */
    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM, listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE, listener);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY, listener);
    }

    /**
     * Power off is a POWER key press. powerOn is not supported here, so the TV cannot be turned
     * back on through this service.
     */
    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Queries /1/powerstate and reduces the answer to two statuses.
     */
    @Override
    public void powerStatus(final ResponseListener<PowerControl.PowerStatus> listener) {
        if (listener == null)
            return;

        String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/powerstate";
        String payload = null;

        ResponseListener<Object> powerListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(Object object) {
                try {
                    String response = (String) object;
                    JSONObject jsonObj = new JSONObject(response);
                    // Only "on", in any letter case, counts as active. Any other value, such as
                    // "standby", is reported as OffPowerStatus rather than as an error.
                    String powerState = jsonObj.getString("powerstate");
                    if (powerState.equalsIgnoreCase("on")) {
                        listener.onSuccess(PowerStatus.ActivePowerStatus);
                    } else {
                        listener.onSuccess(PowerStatus.OffPowerStatus);
                    }
                } catch (JSONException e) {
                    listener.onError(ServiceCommandError.notSupported());
                }
            }
        };

        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                this, uri, payload, powerListener);
        command.setHttpMethod("GET");
        command.send();
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Executes any ServiceCommand built by this class: it reads target, payload and method, and
     * reports the outcome to the command's own listener.
     */
    @Override
    public void sendCommand(final ServiceCommand<?> serviceCommand) {
        // The HTTP call blocks, so it runs via Util.runInBackground; results return through
        // Util.postSuccess or postError.
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                String uri = serviceCommand.getTarget();
                // Commands here carry either a JSON string or null as payload, so the cast holds
                // for them.
                String payload = (String) serviceCommand.getPayload();

                try {
                    HttpConnection connection = HttpConnection.newInstance(URI.create(uri));

                    // The method is compared case-insensitively. Only POST attaches the body and a
                    // Content-Length equal to the payload's character count; for other methods any
                    // payload is ignored. The key, channel and input commands never call
                    // setHttpMethod, so their method is whatever ServiceCommand defaults to.
                    if (serviceCommand.getHttpMethod().equalsIgnoreCase("POST")) {
                        if (payload != null) {
                            connection.setHeader("Content-Length", String.valueOf(payload.length()));
                            connection.setPayload(payload);
                        }
                        connection.setMethod(HttpConnection.Method.POST);
                    } else if (serviceCommand.getHttpMethod().equalsIgnoreCase("DELETE")) {
                        connection.setMethod(HttpConnection.Method.DELETE);
                    } else if (serviceCommand.getHttpMethod().equalsIgnoreCase("GET")) {
                        connection.setMethod(HttpConnection.Method.GET);
                    } else if (serviceCommand.getHttpMethod().equalsIgnoreCase("PUT")) {
                        connection.setMethod(HttpConnection.Method.PUT);
                    }

                    // Performs the request synchronously on the background thread before the
                    // status is read.
                    connection.execute();

                    int code = connection.getResponseCode();
                    // Only exactly 200 is success; for example a 204 goes to the listener as
                    // ServiceCommandError.getError(204) even though the body may be empty.
                    if (code == 200) {
                        Util.postSuccess(serviceCommand.getResponseListener(), connection.getResponseString());
                    } else {
                        Util.postError(serviceCommand.getResponseListener(), ServiceCommandError.getError(code));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.postError(serviceCommand.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
                }
            }
        });
    }

    /**
     * Translates the generic KeyCode into the TV's virtual key string and sends it as {"key":
     * code} to /1/input/key.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String code = null;

        // Each supported KeyCode has its own case; any KeyCode without a case leaves code null
        // through the default branch.
        switch (keyCode) {
            case POWER:
                code = PhilipsVirtualKeyCodes.POWER.getCode();
                break;
            case MENU:
                code = PhilipsVirtualKeyCodes.MENU.getCode();
                break;
            case NUM_0:
                code = PhilipsVirtualKeyCodes.NUMBER_0.getCode();
                break;
            case NUM_1:
                code = PhilipsVirtualKeyCodes.NUMBER_1.getCode();
                break;
            case NUM_2:
                code = PhilipsVirtualKeyCodes.NUMBER_2.getCode();
                break;
            case NUM_3:
                code = PhilipsVirtualKeyCodes.NUMBER_3.getCode();
                break;
            case NUM_4:
                code = PhilipsVirtualKeyCodes.NUMBER_4.getCode();
                break;
            case NUM_5:
                code = PhilipsVirtualKeyCodes.NUMBER_5.getCode();
                break;
            case NUM_6:
                code = PhilipsVirtualKeyCodes.NUMBER_6.getCode();
                break;
            case NUM_7:
                code = PhilipsVirtualKeyCodes.NUMBER_7.getCode();
                break;
            case NUM_8:
                code = PhilipsVirtualKeyCodes.NUMBER_8.getCode();
                break;
            case NUM_9:
                code = PhilipsVirtualKeyCodes.NUMBER_9.getCode();
                break;
            case DOT:
                code = PhilipsVirtualKeyCodes.DOT.getCode();
                break;
            case GUIDE:
                code = PhilipsVirtualKeyCodes.GUIDE.getCode();
                break;
            case INFO:
                code = PhilipsVirtualKeyCodes.INFO.getCode();
                break;
            case CH_LIST:
                code = PhilipsVirtualKeyCodes.CH_LIST.getCode();
                break;
            case VIEWMODE:
                code = PhilipsVirtualKeyCodes.VIEWMODE.getCode();
                break;
            case KEY_LEFT:
                code = PhilipsVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                code = PhilipsVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                code = PhilipsVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                code = PhilipsVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            case HOME:
                code = PhilipsVirtualKeyCodes.HOME.getCode();
                break;
            case SEARCH:
                code = PhilipsVirtualKeyCodes.SEARCH.getCode();
                break;
            case ADJUST:
                code = PhilipsVirtualKeyCodes.ADJUST.getCode();
                break;
            case AMBILIGHTONOFF:
                code = PhilipsVirtualKeyCodes.AMBILIGHTONOFF.getCode();
                break;
            case WATCHTV:
                code = PhilipsVirtualKeyCodes.WATCHTV.getCode();
                break;
            case ONLINE:
                code = PhilipsVirtualKeyCodes.ONLINE.getCode();
                break;
            case BACK:
                code = PhilipsVirtualKeyCodes.BACK.getCode();
                break;
            case EXIT:
                code = PhilipsVirtualKeyCodes.EXIT.getCode();
                break;
            case SOURCE:
                code = PhilipsVirtualKeyCodes.SOURCE.getCode();
                break;
            case SUBTITLE:
                code = PhilipsVirtualKeyCodes.SUBTITLE.getCode();
                break;
            case PLAY:
                code = PhilipsVirtualKeyCodes.PLAY.getCode();
                break;
            case PAUSE:
                code = PhilipsVirtualKeyCodes.PAUSE.getCode();
                break;
            case STOP:
                code = PhilipsVirtualKeyCodes.STOP.getCode();
                break;
            case FAST_FORWARD:
                code = PhilipsVirtualKeyCodes.FAST_FORWARD.getCode();
                break;
            case REWIND:
                code = PhilipsVirtualKeyCodes.REWIND.getCode();
                break;
            case SKIP_FORWARD:
                code = PhilipsVirtualKeyCodes.SKIP_FORWARD.getCode();
                break;
            case SKIP_BACKWARD:
                code = PhilipsVirtualKeyCodes.SKIP_BACKWARD.getCode();
                break;
            case RECORD:
                code = PhilipsVirtualKeyCodes.RECORD.getCode();
                break;
            case VOLUME_UP:
                code = PhilipsVirtualKeyCodes.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                code = PhilipsVirtualKeyCodes.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                code = PhilipsVirtualKeyCodes.MUTE.getCode();
                break;
            case CHANNEL_UP:
                code = PhilipsVirtualKeyCodes.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                code = PhilipsVirtualKeyCodes.CHANNEL_DOWN.getCode();
                break;
            case BLUE:
                code = PhilipsVirtualKeyCodes.BLUE.getCode();
                break;
            case GREEN:
                code = PhilipsVirtualKeyCodes.GREEN.getCode();
                break;
            case RED:
                code = PhilipsVirtualKeyCodes.RED.getCode();
                break;
            case YELLOW:
                code = PhilipsVirtualKeyCodes.YELLOW.getCode();
                break;
            case OPTIONS:
                code = PhilipsVirtualKeyCodes.OPTIONS.getCode();
                break;
            case CONFIRM:
                code = PhilipsVirtualKeyCodes.CONFIRM.getCode();
                break;
            case TELE_TEXT:
                code = PhilipsVirtualKeyCodes.TELE_TEXT.getCode();
                break;
            default:
                break;
        }

        // An unmapped key returns silently: no request is sent and the listener is never called.
        if (code == null)
            return;

        // Example: KeyCode.MUTE becomes a payload of the form {"key":"<code>"}, where the string
        // comes from PhilipsVirtualKeyCodes.MUTE.getCode().
        JSONObject jsonObj = new JSONObject();
        String payload;
        try {
            jsonObj.put("key", code);
            payload = jsonObj.toString();
            String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/input/key";
            ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, payload, listener);
            command.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Switches channel by sending {"id": ...} to /1/channels/current, the same path
     * getCurrentChannel reads. A null channelInfo returns without calling the listener.
     */
    @Override
    public void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener) {
        if (channelInfo == null)
            return;

        JSONObject jsonObj = new JSONObject();
        String payload;

        try {
            // Only the id is sent, so a ChannelInfo needs its id set, as getChannelList does from
            // the JSON keys.
            jsonObj.put("id", channelInfo.getId());
            payload = jsonObj.toString();
            String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/channels/current";

            ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                    this, uri, payload, listener);
            command.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects an input by sending its id to /1/sources/current, mirroring setChannel; a null input
     * returns without a callback.
     */
    @Override
    public void setExternalInput(final ExternalInputInfo input, final ResponseListener<Object> listener) {
        if (input == null)
            return;

        JSONObject jsonObj = new JSONObject();
        String payload;

        try {
            // Uses the id assigned from the source list's keys in getExternalInputList.
            jsonObj.put("id", input.getId());
            payload = jsonObj.toString();
            String uri = "http://" + getServiceDescription().getIpAddress() + ":1925/1/sources/current";

            ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(
                    this, uri, payload, listener);
            command.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new description may point at a different device, so pairing is set to NONE and state to
     * INITIAL; callers must connect again before isConnected reports true.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);
        // No pairing step exists for this service, matching connect's immediate move to PAIRED.
        pairingType = PairingType.NONE;
        state = ConnectionState.INITIAL;
    }

    /**
     * stop sends the STOP key, like the other transport controls.
     */
    @Override
    public void stop(final ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP, listener);
    }

    /**
     * No subscriptions are implemented: each subscribe method returns null without notifying the
     * listener, so callers must handle a null subscription.
     */
    @Override
    public ServiceSubscription<TVControl.State3DModeListener> subscribe3DEnabled(TVControl.State3DModeListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<TVControl.ChannelListener> subscribeCurrentChannel(TVControl.ChannelListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<MediaControl.PlayStateListener> subscribePlayState(MediaControl.PlayStateListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<TVControl.ProgramInfoListener> subscribeProgramInfo(TVControl.ProgramInfoListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<TVControl.ProgramListListener> subscribeProgramList(TVControl.ProgramListListener listener) {
        return null;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    /**
     * Volume and mute are key presses, so there is no absolute level or mute state, only the step
     * the TV applies per key.
     */
    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN, listener);
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP, listener);
    }

    /**
     * The service itself implements every exposed capability, so each getter returns this.
     */
    @Override
    public ExternalInputControl getExternalInput() {
        return this;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public TVControl getTVControl() {
        return this;
    }

    /**
     * True so discovery treats this service as one that goes through connect, which here always
     * succeeds locally.
     */
    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Two states suffice because connecting has no intermediate network step: INITIAL before
     * connect and PAIRED after.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRED;
    }
}
