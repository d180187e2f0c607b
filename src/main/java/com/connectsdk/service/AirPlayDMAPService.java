/*
 * Remotely controls a media receiver found through zeroconf, sending HTTP requests that carry a
 * session id. connect either logs in with a stored pairing id, or first publishes the phone over
 * mDNS and runs a pairing server on a random port until a pairing id arrives through
 * receivedMessage. A successful login stores the session id and starts a thread that polls play
 * status every five seconds, which feeds the cached media info and the play-state and media-info
 * subscribers. Key, media and mouse calls become command, control-prompt or touch-gesture
 * requests, each sent on a background task by sendCommandWorker. disconnect undoes all of this in
 * a fixed order.
 */
package com.connectsdk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.airplay.AirPlayErrorCodes;
import com.connectsdk.service.airplay.dmap.AirPlayDMAPVirtualKeyCodes;
import com.connectsdk.service.airplay.dmap.AirPlayPairingServer;
import com.connectsdk.service.airplay.dmap.AirPlayResponse;
import com.connectsdk.service.airplay.dmap.AirPlayResponseParser;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.AirPlayDMAPServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.bouncycastle.util.Pack;

public class AirPlayDMAPService extends AirPlayService implements
        KeyControl, MediaControl, MouseControl, MediaPlayer {
    /**
     * mDNS service type that discoveryFilter matches when searching for receivers; it differs from
     * the type this service itself publishes while pairing.
     */
    public static final String AIRPLAY_DMAP_DISCOVERY_ID = "_touch-able._tcp.local.";
    public static final String ID = "AirPlayDMAPService";
    /**
     * Lowest pairing port; generatePairingPort adds a random offset below PAIRING_PORT_RANGE,
     * giving ports 49299 to 49798.
     */
    private static final int START_PAIRING_PORT = 49299;
    private static final int PAIRING_PORT_RANGE = 500;
    private static final String kLogin = "login?pairing-guid=0x%s";
    /**
     * The session id is written after "0x" here, but kCommandExecution, kControlPromptEntry,
     * kPlayStatusUpdate, kGetArtWork and kSeek insert it with no prefix.
     */
    private static final String kLogout = "logout?session-id=0x%s";
    private static final String kCommandExecution = "ctrl-int/1/%s?session-id=%s&prompt-id=0";
    private static final String kControlPromptEntry = "ctrl-int/1/controlpromptentry?session-id=%s&prompt-id=%d";
    private static final String kPlayStatusUpdate = "ctrl-int/1/playstatusupdate?session-id=%s&revision-number=%d";
    private static final String kGetArtWork = "ctrl-int/1/nowplayingartwork?mw=500&mh=500&session-id=%s";
    private static final String kSeek = "ctrl-int/1/setproperty?dacp.playingtime=%d&session-id=%s";
    /**
     * Seconds passed as the offset to seekCurrentTime, as a positive value by fastForward and a
     * negative one by rewind.
     */
    private static final int DEFAULT_SKIP_TIME = 15;
    /**
     * Static, so one advertiser is shared by every instance in the process; startAdvertising does
     * nothing while it is set, and stopAdvertising clears it.
     */
    private static JmDNS advertiser;
    /**
     * Also static: while one instance's pairing server runs, startPairingServer on any other
     * instance returns early without starting a second.
     */
    private static AirPlayPairingServer pairingServer;
    /**
     * Subscribers added by subscribeMediaInfo, which skips duplicates; the polling thread notifies
     * them, and disconnect empties the list.
     */
    private final ArrayList<MediaInfoListener> mediaInfoListeners;
    /**
     * Subscribers added by subscribePlayState; they receive each polled status through
     * setPlayStateStatus and are cleared on disconnect.
     */
    private final ArrayList<PlayStateListener> playStateListeners;
    /**
     * Value of the mlid field from a successful login reply; every command path needs it, and
     * sendCommandExecutionCode and sendControlPromptEntryCode send nothing while it is null.
     */
    private String sessionID;
    /**
     * Polling thread, and also its stop signal: the loop runs only while this field still refers
     * to the running thread.
     */
    private Thread nowPlayingThread;
    /**
     * Last media info from polling, or null before the first poll and after disconnect; duration,
     * position and getMediaInfo replies read it.
     */
    private MediaInfo mediaInfo;
    private ConnectionState state = ConnectionState.INITIAL;
    private PlayStateStatus playStateStatus = PlayStateStatus.Unknown;

    /**
     * Pairing always uses a PIN shown on the receiver, and the service starts disconnected;
     * connect then picks pairing or verification.
     */
    public AirPlayDMAPService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        this.pairingType = PairingType.PIN_CODE_ON_AV;
        mediaInfoListeners = new ArrayList<MediaInfoListener>();
        playStateListeners = new ArrayList<PlayStateListener>();
        connected = false;
    }

    /**
     * Filter matching receivers that announce the zeroconf type AIRPLAY_DMAP_DISCOVERY_ID, tagged
     * with ID so they map back to this class.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {
            {
                put("zeroconf", AIRPLAY_DMAP_DISCOVERY_ID);
            }
        });
    }

    /**
     * Maps the numeric player state from the status reply's caps field. For example 4 gives
     * Playing, and 5 and 6 both give Seeking; 2 and any value outside 0 to 6 fall to Unknown.
     */
    private static PlayStateStatus convert(int playerState) {
        switch (playerState) {
            case 0: {
                return PlayStateStatus.Idle;
            }
            case 1: {
                return PlayStateStatus.Buffering;
            }
            case 3: {
                return PlayStateStatus.Paused;
            }
            case 4: {
                return PlayStateStatus.Playing;
            }
            case 5:
            case 6: {
                return PlayStateStatus.Seeking;
            }
            default: {
                return PlayStateStatus.Unknown;
            }
        }
    }

    /**
     * Runs one request synchronously on the caller's thread; sendCommand calls it from a
     * background task. The payload cast comes before the try block, so the payload must be a byte
     * array or null.
     */
    private static void sendCommandWorker(ServiceCommand ioCommand) {
        ResponseListener responseListener = ioCommand.getResponseListener();
        byte[] payload = (byte[]) ioCommand.getPayload();
        try {
            HttpConnection connection = HttpConnection.newInstance(URI
                    .create(ioCommand.getTarget()), true);
            // Method names are compared without regard to case; a name other than these four
            // leaves HttpConnection's default method in place.
            if (ioCommand.getHttpMethod().equalsIgnoreCase("DELETE")) {
                connection.setMethod(HttpConnection.Method.DELETE);
            } else if (ioCommand.getHttpMethod().equalsIgnoreCase("GET")) {
                connection.setMethod(HttpConnection.Method.GET);
            } else if (ioCommand.getHttpMethod().equalsIgnoreCase("PUT")) {
                connection.setMethod(HttpConnection.Method.PUT);
            } else if (ioCommand.getHttpMethod().equalsIgnoreCase("POST")) {
                connection.setMethod(HttpConnection.Method.POST);
            }
            if (ioCommand.getPayload() != null) {
                connection.setPayload(payload);
            }
            // Copies each header that buildCommand set on the command onto the connection.
            HashMap htHeader = ioCommand.getHeaders();
            if (!htHeader.isEmpty()) {
                Set nameEntries = htHeader.keySet();
                Iterator iterator = nameEntries.iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    String value = (String) htHeader
                            .get(key);
                    connection.setHeader(key, value);
                }
            }
            connection.execute();
            // Only a 200 response counts as success, with the raw body handed to the listener; any
            // other code becomes the error ServiceCommandError.getError builds for that code. With
            // no listener the response is not read.
            if (responseListener != null) {
                int respCode = connection.getResponseCode();
                if (respCode == 200) {
                    byte[] respData = connection.getRawBytes();
                    Util.postSuccess(responseListener, respData);
                } else {
                    Util.postError(responseListener, ServiceCommandError.getError(respCode));
                }
            }
        } catch (Exception ex) {
            Util.postError(responseListener, new ServiceCommandError(ex
                    .getMessage()));
            ex.printStackTrace();
        }
    }

    /**
     * Picks a port anywhere in the range; the same value goes to both the mDNS advertisement and
     * the pairing server in connect.
     */
    private int generatePairingPort() {
        Random random = new Random();
        int pairingPort = START_PAIRING_PORT + random.nextInt(PAIRING_PORT_RANGE);
        return pairingPort;
    }

    /**
     * Frames a control-prompt entry: the "cmbe" tag, then the data length as four big-endian
     * bytes, then the data, all joined in order by BytesUtil.joinBytes. For three data bytes the
     * length field is 00 00 00 03. A null input gives null, which sendControlPromptEntryCode then
     * declines to send.
     */
    private byte[] buildPayload(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] sizePayload = Pack.intToBigEndian(data.length);
        return BytesUtil.joinBytes("".getBytes(), new byte[]{}, "cmbe".getBytes(),
                sizePayload, data);
    }

    private byte[] buildTextPayload(String text) {
        if (text == null) {
            return null;
        }
        byte[] promptUpdate = AirPlayDMAPVirtualKeyCodes.PROMPT_UPDATE.getBytes();
        byte[] promptUpdateSizeBytes = Pack.intToBigEndian(promptUpdate.length);
        byte[] textPayload = text.getBytes();
        byte[] sizePayload = Pack.intToBigEndian(textPayload.length);
        return BytesUtil.joinBytes("".getBytes(), new byte[]{}, "cmbe".getBytes(),
                promptUpdateSizeBytes, promptUpdate, "cmte".getBytes(),
                sizePayload, textPayload);
    }

    /**
     * Builds a request to the receiver at its discovered IP on fixed port 3689, with path appended
     * as given. The sync flag only sets keep-alive, and every caller passes false. POST requests
     * also get a form-urlencoded content type.
     */
    private <T> ServiceCommand<ResponseListener<T>> buildCommand(ResponseListener<T> listener, String httpMethod, String path, byte[] payload,
                                                                boolean sync) {
        String absoluteUrl = "http://" + this.getServiceDescription().getIpAddress()
                + ":3689/" + path;
        ServiceCommand command = new ServiceCommand(this, absoluteUrl, payload, listener);
        command.setHttpMethod(httpMethod);
        command.setKeepalive(sync);
        command.setHeader("Accept", "*/*");
        command.setHeader("Accept-Encoding", "gzip");
        command.setHeader("Client-DAAP-Version", "3.12");
        command.setHeader("Client-ATV-Sharing-Version", "1.2");
        command.setHeader("Client-iTunes-Sharing-Version", "3.10");
        command.setHeader("User-Agent", "Remote/1021");
        command.setHeader("Viewer-Only-Client", "1");
        if (httpMethod.equals("POST")) {
            command.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        return command;
    }

    /**
     * Starts listening only if no server exists yet; the server is given this service and the
     * chosen port.
     */
    private void startPairingServer(int port) {
        if (pairingServer != null) {
            return;
        }
        pairingServer = new AirPlayPairingServer(this, port);
        pairingServer.start();
    }

    /**
     * Stops and forgets the shared server. Successful login and disconnect both call this, and the
     * null check makes a second call harmless.
     */
    private void stopPairingServer() {
        if (pairingServer == null) {
            return;
        }
        pairingServer.stopListening();
        pairingServer = null;
    }

    /**
     * TXT record for the advertised remote; the Pair entry is a random value from
     * BytesUtil.randBytes(4), produced anew on each call.
     */
    private Hashtable<String, String> buildZeroConfProperties() {
        String pairingServerPort = BytesUtil.randBytes(4);
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("", Build.MODEL);
        properties.put("RemV", "10000");
        properties.put("", "Android");
        properties.put("RemN", "Remote");
        properties.put("txtvers", "1");
        properties.put("Pair", pairingServerPort);
        return properties;
    }

    /**
     * Registers the phone as service type "_touch-remote._tcp.local.", named after the device
     * model, on the pairing port, with weight and priority both 0.
     */
    private ServiceInfo createServiceInfo(Map<String, ?> properties, int port) {
        return ServiceInfo.create("_touch-remote._tcp.local.",
                Build.MODEL, port, 0, 0, properties);
    }

    /**
     * Work happens on a background task because creating JmDNS does network I/O; any failure is
     * swallowed, so pairing then goes on with no advertisement.
     */
    private void startAdvertising(final int port) {
        Util.runInBackground(() -> {
            try {
                if (advertiser != null) {
                    return;
                }
                // Binds mDNS to the device's own IP address, taken from the discovery manager's
                // context.
                advertiser = JmDNS.create(Util.getIpAddress(DiscoveryManager.getInstance().getContext()), "");
                ServiceInfo serverInfo = createServiceInfo(buildZeroConfProperties(), port);
                advertiser.registerService(serverInfo);
            } catch (Exception e) {
                //ignore
            }
        });
    }

    /**
     * Runs on a background task as well, so it can run before a pending startAdvertising task has
     * set the advertiser.
     */
    private void stopAdvertising() {
        Util.runInBackground(() -> {
            try {
                // taken once: pairing and disconnect each stop, and the two tasks may overlap
                JmDNS jmDNS = advertiser;
                advertiser = null;
                if (jmDNS == null) {
                    return;
                }
                jmDNS.unregisterAllServices();
                jmDNS.close();
            } catch (IOException e) {
                //ignore
            }
        });
    }

    /**
     * Asks the receiver to end the session; it must run before sessionID is cleared, because a
     * null session makes it return without sending.
     */
    private void logout() {
        if (sessionID == null) {
            return;
        }
        sendCommand(buildCommand(null, "GET", String.format(kLogout, sessionID), null, false));
    }

    /**
     * Requests a session for the pairing id. On failure with tryAgainOnFailure set it calls itself
     * once more with the flag cleared; a second failure disconnects with an error, which also
     * forgets the stored pairing id. A null id or an existing connection makes it return at once.
     */
    private void login(final String pairingId, final boolean tryAgainOnFailure) {
        if (pairingId == null) {
            return;
        }
        if (state == ConnectionState.CONNECTED)
            return;
        // The error text is fixed by the state at call time: verification when a stored id is
        // being checked, pairing otherwise.
        final String errorMessage = state == ConnectionState.VERIFICATION ? AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION :
                AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING;
        ResponseListener<byte[]> listener = new ResponseListener<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                AirPlayDMAPServiceConfig dmapConfig = (AirPlayDMAPServiceConfig) serviceConfig;
                try {
                    // The session id comes from the mlid number inside the nested mlog block; if
                    // it is absent, nothing changes and no retry or error follows.
                    AirPlayResponse response = AirPlayResponseParser.performParse(data);
                    AirPlayResponse innerResp = response.getNested("mlog");
                    String sessionId = innerResp.getNumberString("mlid");
                    if (sessionId != null) {
                        // Order on success: stop the pairing server, save the id so the next
                        // connect can skip pairing, mark the service connected, stop advertising,
                        // start polling and then report the connection.
                        stopPairingServer();
                        dmapConfig.setPairingUUID(pairingId);
                        connected = true;
                        state = ConnectionState.CONNECTED;
                        sessionID = sessionId;
                        stopAdvertising();
                        scheduleUpdateRequest();
                        reportConnected();
                    }
                } catch (Exception ex) {
                    if (tryAgainOnFailure) {
                        login(pairingId, false);
                    } else {
                        Error error = new Error(errorMessage);
                        disconnect(error);
                    }
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (tryAgainOnFailure) {
                    login(pairingId, false);
                } else {
                    Error e = new Error(errorMessage);
                    disconnect(e);
                }
            }
        };
        sendCommand(buildCommand(listener, "GET", String.format(kLogin, pairingId),
                null, false));
    }

    /**
     * Creates the thread if needed and starts it. It relies on nowPlayingThread being null or not
     * yet started; unscheduleUpdateRequest clears the field, so every login gets a new thread.
     */
    private void scheduleUpdateRequest() {
        if (nowPlayingThread == null) {
            createNowPlayingThread();
        }
        nowPlayingThread.start();
    }

    /**
     * Stores the status for later addPlayStateListener calls and sends it to every subscriber,
     * even when it has not changed.
     */
    private void setPlayStateStatus(PlayStateStatus status) {
        playStateStatus = status;
        notifyMediaStateListeners();
    }

    /**
     * When polled info differs from the cached value, as judged by MediaInfo.equals, it replaces
     * the cache and artwork is fetched before listeners are notified. Otherwise only the elapsed
     * time is copied onto the cached object and listeners are told at once.
     */
    private void setMediaInfo(MediaInfo info) {
        if (!info.equals(mediaInfo)) {
            mediaInfo = info;
            ResponseListener<byte[]> listener = new ResponseListener<byte[]>() {
                @Override
                public void onSuccess(byte[] object) {
                    // An artwork reply with no body notifies no one; a failed artwork request
                    // still notifies, so subscribers get the new info without an image.
                    if (object != null) {
                        Bitmap image = BitmapFactory.decodeByteArray(object, 0, object.length);
                        ImageInfo thumbInfo = new ImageInfo(image);
                        // The cache may have been cleared by disconnect while the artwork request
                        // was running.
                        if (mediaInfo != null)
                            mediaInfo.addImages(thumbInfo);
                        notifyMediaInfoListeners();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    notifyMediaInfoListeners();
                }
            };
            sendCommand(buildCommand(listener,
                    "GET", String.format(kGetArtWork, sessionID), null, false));
        } else {
            mediaInfo.setElapsedTime(info.getElapsedTime());
            notifyMediaInfoListeners();
        }
    }

    private void notifyMediaInfoListeners() {
        for (MediaInfoListener listener : mediaInfoListeners) {
            Util.postSuccess(listener, mediaInfo);
        }
    }

    private void notifyMediaStateListeners() {
        for (PlayStateListener listener : playStateListeners) {
            Util.postSuccess(listener, playStateStatus);
        }
    }

    /**
     * Each turn sleeps five seconds, then asks for play status and feeds the results to
     * setMediaInfo and setPlayStateStatus; status errors are ignored, so one failed poll does not
     * stop polling.
     */
    private void createNowPlayingThread() {
        nowPlayingThread = new Thread(() -> {
            Thread currentThread = Thread.currentThread();
            // Compares with the field on each turn, so clearing or replacing nowPlayingThread ends
            // this loop after its current turn.
            while (currentThread == nowPlayingThread) {
                try {
                    Thread.sleep(5000);
                    getPlayStatus(new ResponseListener<MediaInfo>() {
                        @Override
                        public void onSuccess(MediaInfo object) {
                            setMediaInfo(object);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    }, new ResponseListener<PlayStateStatus>() {
                        @Override
                        public void onSuccess(PlayStateStatus object) {
                            setPlayStateStatus(object);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                } catch (Exception e) {
                    nowPlayingThread = null;
                }
            }
        });
    }

    /**
     * Fetches one status snapshot with revision number 0. A single reply feeds both listeners:
     * media info first, then play state. Either listener may be null.
     */
    private void getPlayStatus(ResponseListener<MediaInfo> mediaInfoListener, ResponseListener<PlayStateStatus> playStateListener) {
        ResponseListener<byte[]> responseListener = new ResponseListener<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    AirPlayResponse response = AirPlayResponseParser.performParse(data);
                    AirPlayResponse innerInfo = response.getNested("");
                    String title = innerInfo.getString("cann");
                    String description = innerInfo.getString("cana");
                    // The cant and cast fields are read as milliseconds and truncated to whole
                    // seconds before becoming double values; for example 125900 ms becomes 125.0.
                    long currentTimeLong = innerInfo.getNumberLong("cant");
                    long totalTimeLong = innerInfo.getNumberLong("cast");
                    double currentTime = TimeUnit.MILLISECONDS.toSeconds(currentTimeLong);
                    double totalTime = TimeUnit.MILLISECONDS.toSeconds(totalTimeLong);
                    MediaInfo mediaInfo = new MediaInfo.Builder()
                            .setTitle(title)
                            .setDescription(description)
                            .setElapsedTime(currentTime)
                            .setDuration(totalTime)
                            .build();
                    if (mediaInfoListener != null)
                        mediaInfoListener.onSuccess(mediaInfo);
                    long playerStateLong = innerInfo.getNumberLong("caps");
                    PlayStateStatus status = convert((int) playerStateLong);
                    if (playStateListener != null)
                        playStateListener.onSuccess(status);
                } catch (Exception e) {
                    ServiceCommandError commandError = new ServiceCommandError(e.getMessage());
                    if (mediaInfoListener != null)
                        mediaInfoListener.onError(commandError);
                    if (playStateListener != null)
                        playStateListener.onError(commandError);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (mediaInfoListener != null)
                    mediaInfoListener.onError(error);
                if (playStateListener != null)
                    playStateListener.onError(error);
            }
        };
        sendCommand(buildCommand(responseListener, "GET", String.format(Locale.getDefault(),
                kPlayStatusUpdate, sessionID, 0), null, false));
    }

    /**
     * Clears the field before interrupting, so the loop sees the change when the interrupt ends
     * its sleep. With no thread running it does nothing.
     */
    private void unscheduleUpdateRequest() {
        Thread thread = nowPlayingThread;
        if (thread == null) {
            return;
        }
        nowPlayingThread = null;
        thread.interrupt();
    }

    /**
     * Sends a named command code as an empty POST. A null code or a missing session drops the call
     * without ever calling the listener.
     */
    private void sendCommandExecutionCode(String code,
                                          ResponseListener<Object> listener) {
        if (code == null) {
            return;
        }
        if (sessionID == null) {
            return;
        }
        String cmd = String.format(kCommandExecution, code, sessionID);
        sendCommand(buildCommand(listener, "POST", cmd, null, false));
    }

    private void sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes code,
                                          ResponseListener<Object> listener) {
        sendCommandExecutionCode(code.getCode(), listener);
    }

    /**
     * Posts a framed payload to the control-prompt endpoint with prompt-id 0; as with command
     * codes, a missing session or payload drops the call silently.
     */
    private void sendControlPromptEntryCode(byte[] payload,
                                            ResponseListener<Object> listener) {
        if (sessionID == null) {
            return;
        }
        if (payload == null) {
            return;
        }
        sendCommand(buildCommand(listener, "POST", String.format(Locale.getDefault(),
                kControlPromptEntry, sessionID, 0), payload, false));
    }

    /**
     * Turns the code string's bytes into a framed payload using buildPayload.
     */
    private void sendControlPromptEntryCode(String code,
                                            ResponseListener<Object> listener) {
        byte[] payload = buildPayload(code.getBytes());
        sendControlPromptEntryCode(payload, listener);
    }

    private void sendControlPromptEntryCode(AirPlayDMAPVirtualKeyCodes code,
                                            ResponseListener<Object> listener) {
        sendControlPromptEntryCode(code.getCode(), listener);
    }

    /**
     * Encodes one touch event as a control-prompt entry. For example ("Move", 1, 20, 270) formats
     * as "touchMove&time=1&point=20,270", which is then framed by buildPayload. The time and point
     * values go through the default locale's number format.
     */
    private void sendNavigation(String subCommand, int subCommandValue, int x, int y,
                                ResponseListener<Object> listener) {
        if (subCommand == null)
            return;
        String touchPadEventCode = String.format(Locale.getDefault(),
                "touch%s&time=%d&point=%d,%d", subCommand, subCommandValue, x, y);
        sendControlPromptEntryCode(touchPadEventCode, listener);
    }

    /**
     * Fetches a fresh status snapshot and then seeks to a target computed from the given offset
     * and the reported duration and elapsed time. A failed status request leaves playback where it
     * was.
     */
    private void seekCurrentTime(long forwardAmount) {
        getPlayStatus(new ResponseListener<MediaInfo>() {
            @Override
            public void onSuccess(MediaInfo object) {
                if (object != null) {
                    long timeToSeek = forwardAmount + (long) object.getDuration() - (long) object.getElapsedTime();
                    seek(timeToSeek, null);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                //do nothing
            }
        }, null);
    }

    /**
     * Hands every request to a background task, so callers never block on the network and results
     * reach them through the command's listener.
     */
    @Override
    public void sendCommand(final ServiceCommand<?> command) {
        Util.runInBackground(() -> sendCommandWorker(command));
    }

    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<String>();
        capabilities.add("KeyControl.Up");
        capabilities.add("KeyControl.Down");
        capabilities.add("KeyControl.Left");
        capabilities.add("KeyControl.Right");
        capabilities.add("KeyControl.OK");
        capabilities.add("KeyControl.Back");
        capabilities.add("KeyControl.Home");
        capabilities.add("KeyControl.SendKey");
        capabilities.add("KeyControl.VolumeMute");
        capabilities.add("KeyControl.VolumeDown");
        capabilities.add("KeyControl.VolumeUp");
        capabilities.add("KeyControl.ChannelUp");
        capabilities.add("KeyControl.ChannelDown");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Seek");
        capabilities.add("MediaControl.Duration");
        capabilities.add("MediaControl.PlayState");
        capabilities.add("MediaControl.PlayState.Subscribe");
        capabilities.add("MediaControl.PlayState");
        capabilities.add("MediaControl.Position");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("MediaPlayer.MetaData.Title");
        capabilities.add("MediaPlayer.MetaData.Description");
        capabilities.add("MediaPlayer.MetaData.Thumbnail");
        capabilities.add("MediaPlayer.MediaInfo.Subscribe");
        capabilities.add("MediaPlayer.MediaInfo.Get");
        capabilities.add("MouseControl.Click");
        capabilities.add("MouseControl.Move");
        setCapabilities(capabilities);
    }

    @Override
    public boolean touchEnabled() {
        return true;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Both the state and the connected flag must agree; login sets both, and disconnect clears
     * both.
     */
    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED && connected;
    }

    /**
     * Whatever type is requested, pairing stays PIN_CODE_ON_AV.
     */
    @Override
    public void setPairingType(PairingType pairingType) {
        this.pairingType = PairingType.PIN_CODE_ON_AV;
    }

    /**
     * Replaces a generic config with a DMAP config that keeps the same UUID and listener, so a
     * pairing id can be saved. A saved id leads straight to verification; otherwise the phone is
     * advertised, a pairing server starts on the same random port, and the listener is told on the
     * UI thread that pairing is required, with "0001" passed as the extra argument.
     */
    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }
        if (!(serviceConfig instanceof AirPlayDMAPServiceConfig)) {
            ServiceConfig oldConfig = serviceConfig;
            serviceConfig = new AirPlayDMAPServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(oldConfig.getListener());
        }
        AirPlayDMAPServiceConfig dmapConfig = (AirPlayDMAPServiceConfig) serviceConfig;
        String pairingId = dmapConfig.getPairingUUID();
        if (pairingId != null) {
            state = ConnectionState.VERIFICATION;
            login(pairingId, true);
        } else {
            final int pairingPort = generatePairingPort();
            this.state = ConnectionState.PAIRING;
            startAdvertising(pairingPort);
            startPairingServer(pairingPort);
            if (listener != null) {
                Util.runOnUI(() -> listener.onPairingRequired(AirPlayDMAPService.this, pairingType, "0001"));
            }
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Only an error clears the saved pairing id, so a plain disconnect lets the next connect skip
     * pairing. Everything else is torn down whatever the cause, and logout must run while
     * sessionID is still set.
     */
    public void disconnect(Error error) {
        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());
        if (error != null) {
            AirPlayDMAPServiceConfig dmapConfig = (AirPlayDMAPServiceConfig) serviceConfig;
            dmapConfig.setPairingUUID(null);
        }
        this.state = ConnectionState.INITIAL;
        connected = false;
        mediaInfoListeners.clear();
        playStateListeners.clear();
        stopPairingServer();
        stopAdvertising();
        unscheduleUpdateRequest();
        logout();
        sessionID = null;
        mediaInfo = null;
        // The listener is called on the thread that called disconnect, which for login failures is
        // the thread delivering the response.
        if (listener != null) {
            listener.onDisconnect(this, error);
        }
    }

    /**
     * Maps each supported capability interface to its level getter, all of which return HIGH; any
     * other interface is reported as not supported.
     */
    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        } else if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        }
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    /**
     * Routes generic key codes to the matching method, so arrow keys become touch swipes, and
     * volume and playback keys become command codes. Key codes with no case here are ignored and
     * the listener is never called.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        switch (keyCode) {
            case VOLUME_DOWN: {
                volumeDown(listener);
                break;
            }
            case VOLUME_UP: {
                volumeUp(listener);
                break;
            }
            case MUTE: {
                volumeMute(listener);
                break;
            }
            case KEY_LEFT: {
                left(listener);
                break;
            }
            case KEY_RIGHT: {
                right(listener);
                break;
            }
            case KEY_UP: {
                up(listener);
                break;
            }
            case KEY_DOWN: {
                down(listener);
                break;
            }
            case MENU:
            case BACK: {
                back(listener);
                break;
            }
            case PLAY: {
                play(listener);
                break;
            }
            case PAUSE: {
                pause(listener);
                break;
            }
            case STOP: {
                stop(listener);
                break;
            }
            case FAST_FORWARD: {
                fastForward(listener);
                break;
            }
            case REWIND: {
                rewind(listener);
                break;
            }
            case SKIP_FORWARD: {
                next(listener);
                break;
            }
            case SKIP_BACKWARD: {
                previous(listener);
                break;
            }
            case CONFIRM:
            case ENTER: {
                ok(listener);
                break;
            }
            case HOME:
            case TOP_MENU: {
                home(listener);
                break;
            }
            // Play/pause first asks the receiver for its state, then picks the command: pause
            // while playing, play while paused, resume while seeking, and the plain toggle in any
            // other case. A failed state query sends nothing.
            case PLAY_PAUSE: {
                ResponseListener<PlayStateStatus> localListener = new ResponseListener<PlayStateStatus>() {
                    @Override
                    public void onSuccess(PlayStateStatus object) {
                        switch (object) {
                            case Playing:
                                sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PAUSE, listener);
                                break;
                            case Paused:
                                sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PLAY, listener);
                                break;
                            case Seeking:
                                sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PLAY_RESUME, listener);
                                break;
                            default:
                                sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PLAY_PAUSE, listener);
                                break;
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                };
                this.getPlayStatus(null, localListener);
                break;
            }
            default:
                break;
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
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Swipes upward as a seven-event gesture: touch down at (20,275), move five pixels at a time
     * up to (20,250), then a final event at the end point with time 6.
     */
    @Override
    public void up(ResponseListener<Object> listener) {
        sendNavigation("Down", 0, 20, 275, listener);
        sendNavigation("Move", 1, 20, 270, listener);
        sendNavigation("Move", 2, 20, 265, listener);
        sendNavigation("Move", 3, 20, 260, listener);
        sendNavigation("Move", 4, 20, 255, listener);
        sendNavigation("Move", 5, 20, 250, listener);
        sendNavigation("", 6, 20, 250, listener);
    }

    /**
     * Swipes right from x 50 to x 75 along y 100; the event time values are 0, 1, 3, 4, 5, 6 and
     * 7.
     */
    @Override
    public void right(ResponseListener<Object> listener) {
        sendNavigation("Down", 0, 50, 100, listener);
        sendNavigation("Move", 1, 55, 100, listener);
        sendNavigation("Move", 3, 60, 100, listener);
        sendNavigation("Move", 4, 65, 100, listener);
        sendNavigation("Move", 5, 70, 100, listener);
        sendNavigation("Move", 6, 75, 100, listener);
        sendNavigation("", 7, 75, 100, listener);
    }

    /**
     * The reverse of up: touch down at (20,250) and move down to (20,275) in five-pixel steps.
     */
    @Override
    public void down(ResponseListener<Object> listener) {
        sendNavigation("Down", 0, 20, 250, listener);
        sendNavigation("Move", 1, 20, 255, listener);
        sendNavigation("Move", 2, 20, 260, listener);
        sendNavigation("Move", 3, 20, 265, listener);
        sendNavigation("Move", 4, 20, 270, listener);
        sendNavigation("Move", 5, 20, 275, listener);
        sendNavigation("", 6, 20, 275, listener);
    }

    /**
     * The reverse of right: from x 75 to x 50 along y 100, with the same time values.
     */
    @Override
    public void left(ResponseListener<Object> listener) {
        sendNavigation("Down", 0, 75, 100, listener);
        sendNavigation("Move", 1, 70, 100, listener);
        sendNavigation("Move", 3, 65, 100, listener);
        sendNavigation("Move", 4, 60, 100, listener);
        sendNavigation("Move", 5, 55, 100, listener);
        sendNavigation("Move", 6, 50, 100, listener);
        sendNavigation("", 7, 50, 100, listener);
    }

    /**
     * OK, back and home are sent as control-prompt entries, not as command codes.
     */
    @Override
    public void ok(ResponseListener<Object> listener) {
        sendControlPromptEntryCode(AirPlayDMAPVirtualKeyCodes.SELECT, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendControlPromptEntryCode(AirPlayDMAPVirtualKeyCodes.MENU, listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendControlPromptEntryCode(AirPlayDMAPVirtualKeyCodes.TOP_MENU, listener);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PLAY, listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.PAUSE, listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.STOP, listener);
    }

    /**
     * The listener is not passed on; seekCurrentTime with the negative offset does the work.
     */
    @Override
    public void rewind(ResponseListener<Object> listener) {
        seekCurrentTime(-DEFAULT_SKIP_TIME);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        seekCurrentTime(DEFAULT_SKIP_TIME);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.SKIP_FORWARD, listener);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.SKIP_BACKWARD, listener);
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.VOLUME_UP, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.VOLUME_DOWN, listener);
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        sendCommandExecutionCode(AirPlayDMAPVirtualKeyCodes.MUTE, listener);
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void info(ResponseListener<Object> listener) {
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Positions are given in seconds and sent in milliseconds, so 90 becomes
     * dacp.playingtime=90000.
     */
    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        String cmd = String.format(Locale.getDefault(), kSeek, position * 1000, sessionID);
        sendCommand(buildCommand(listener, "GET", cmd, null, false));
    }

    /**
     * Replies once with the cached duration in whole seconds, not a subscription; with nothing
     * polled yet it posts an error with no details.
     */
    @Override
    public void addDurationListener(MediaControl.DurationListener listener) {
        if (listener == null) {
            return;
        }
        if (mediaInfo != null) {
            Util.postSuccess(listener, (long) mediaInfo.getDuration());
        } else {
            Util.postError(listener, null);
        }
    }

    @Override
    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Replies once with the last polled status, which stays Unknown until the first poll finishes;
     * subscribePlayState is the way to keep getting updates.
     */
    @Override
    public void addPlayStateListener(PlayStateListener listener) {
        if (listener == null) {
            return;
        }
        Util.postSuccess(listener, playStateStatus);
    }

    /**
     * Like addDurationListener, this replies once with the cached elapsed time, or with an error
     * carrying no details when nothing has been polled yet.
     */
    @Override
    public void addPositionListener(PositionListener listener) {
        if (listener == null) {
            return;
        }
        if (mediaInfo != null) {
            Util.postSuccess(listener, (long) mediaInfo.getElapsedTime());
        } else {
            Util.postError(listener, null);
        }
    }

    @Override
    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Adds the listener once, checked with contains, so it gets every status from the polling
     * thread; null is returned instead of a subscription, so the listener stays until disconnect
     * clears the list.
     */
    @Override
    public ServiceSubscription<MediaControl.PlayStateListener> subscribePlayState(MediaControl.PlayStateListener listener) {
        if (listener != null && !playStateListeners.contains(listener))
            playStateListeners.add(listener);
        return null;
    }

    @Override
    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void displayImage(String url, String mimeType, String title,
                             String description, String iconSrc,
                             LaunchListener listener) {
    }

    @Override
    public void playMedia(String url, String mimeType, String title,
                          String description, String iconSrc, boolean shouldLoop,
                          LaunchListener listener) {
    }

    @Override
    public void closeMedia(LaunchSession launchSession,
                           ResponseListener<Object> listener) {
    }

    /**
     * Posts the cached info, which is null before the first poll or after disconnect.
     */
    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (listener == null) {
            return;
        }
        Util.postSuccess(listener, mediaInfo);
    }

    /**
     * Same pattern as subscribePlayState: no duplicates, a null return, and the listener stays
     * until disconnect.
     */
    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener mediaInfoListener) {
        if (mediaInfoListener != null && !mediaInfoListeners.contains(mediaInfoListener))
            mediaInfoListeners.add(mediaInfoListener);
        return null;
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, MediaPlayer.LaunchListener listener) {
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
    }

    @Override
    public MouseControl getMouseControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMouseControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void connectMouse() {
    }

    @Override
    public void disconnectMouse() {
    }

    @Override
    public void scroll(double dx, double dy) {
    }

    @Override
    public void scroll(PointF delta) {
    }

    @Override
    public void move(double dx, double dy) {
    }

    /**
     * Directional key codes go through sendKeyCode with no listener, so a key move becomes the
     * matching touch swipe.
     */
    @Override
    public void move(KeyCode keyCode) {
        sendKeyCode(keyCode, null);
    }

    @Override
    public void move(PointF dx) {
    }

    /**
     * A press is sent as one full key action through sendKeyCode.
     */
    @Override
    public void press(KeyCode keyCode) {
        sendKeyCode(keyCode, null);
    }

    @Override
    public void release(double dx, double dy) {
    }

    @Override
    public void release(KeyCode keyCode) {
    }

    /**
     * A click is an OK select sent as a control-prompt entry, with no listener.
     */
    @Override
    public void click() {
        ok(null);
    }

    /**
     * Logs in with the given pairing id, allowing one retry; it has no effect once the service is
     * connected.
     */
    public void receivedMessage(String pairingId) {
        login(pairingId, true);
    }

    /**
     * INITIAL moves to PAIRING when no pairing id is saved or to VERIFICATION when one is, then to
     * CONNECTED on a successful login; disconnect returns to INITIAL from any state.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRING,
        VERIFICATION,
        CONNECTED,
    }

}
