/*
 * Controls a companion-link device over a framed TCP socket. On the first connection it pairs by
 * PIN with SRP, and on later connections it runs a Curve25519 key-agreement verification. It then
 * derives session keys and sends remote-control requests as encrypted OPACK frames. connect()
 * chooses pairing or verification depending on whether the config already holds a pairing UUID.
 * Incoming bytes are cut into frames and passed to proceedResponse, which uses the ConnectionState
 * field to decide which handshake step the frame answers; each step advances that field. Once
 * CONNECTED, each request carries the transaction counter xsid, and any response listener is
 * stored under that id before the request is sent.
 */
package com.connectsdk.service;

import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.airplay.AirPlayErrorCodes;
import com.connectsdk.service.airplay.companion.AirPlayCompanionFrameType;
import com.connectsdk.service.airplay.companion.AirPlayCompanionKeyCodes;
import com.connectsdk.service.airplay.companion.AirPlayCompanionMessageType;
import com.connectsdk.service.airplay.general.AirPlayChaChaDecoder;
import com.connectsdk.service.airplay.general.AirPlayChaChaEncoder;
import com.connectsdk.service.airplay.general.AirPlayClientEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayCredentials;
import com.connectsdk.service.airplay.general.AirPlayEdsaSigner;
import com.connectsdk.service.airplay.general.AirPlayServerEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayXRoutineWithUserIdentity;
import com.connectsdk.service.airplay.util.AirPlayBerTag;
import com.connectsdk.service.airplay.util.AirPlayBerTagEnum;
import com.connectsdk.service.airplay.util.AirPlayBerTlv;
import com.connectsdk.service.airplay.util.AirPlayBerTlvBuilder;
import com.connectsdk.service.airplay.util.AirPlayBerTlvParser;
import com.connectsdk.service.airplay.util.AirPlayOPACK;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.AirPlayCompanionServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.CompletedCallback;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;

import djb.Curve25519;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * One object implements each capability interface, so getKeyControl and the other getters return
 * this. The socket, handshake and text-session fields below belong to this instance, and
 * disconnect() resets part of them.
 */
public class AirPlayCompanionService extends DeviceService implements KeyControl, VolumeControl, PowerControl, Launcher, MouseControl, MediaControl, TextInputControl {
    private final static String SHA_512 = "SHA-512";
    public static final String ID = "AirPlayCompanion";
    /**
     * Slot of the keyed-archive "$objects" array that getTextFromSessionMap reads the current text
     * from; textInputPayload also writes the inserted text into slot 3.
     */
    public final static int TEXT_ENTRY_INDEX = 3;
    public static final String PAIRING_AUTHORIZATION_TYPE_KEY = "";
    public static final String PAIRING_PROCEDURE_TYPE_KEY = "";
    private static final String PAIRING_DATA_KEY = "";
    /**
     * Required byte length of the SRP public value A: 3072 bits / 8 = 384 bytes, matching BITSIZE.
     */
    private final static int AIRPLAY_PUBLIC_KEY_LENGTH = 384;
    /**
     * Required byte length of both SRP proofs: a SHA-512 digest is 512 / 8 = 64 bytes.
     */
    private final static int AIRPLAY_PROOF_LENGTH = 64;
    private final static int BITSIZE = 3072;
    /**
     * Once credentials exist, sendFrameData adds this to the header length, so a 10-byte payload
     * is announced as 26 bytes.
     */
    public static final int AUTH_TAG_LENGTH = 16;

    /**
     * Null until handleConnectCompleted stores the connected socket; disconnect() closes it and
     * sets it back to null.
     */
    private AsyncSocket socket = null;
    /**
     * Holds received bytes that do not yet form a whole frame; the data callback appends to it and
     * removes each complete frame.
     */
    private byte[] buffer = new byte[]{};
    /**
     * Selects how proceedResponse reads the next frame; the handshake methods advance it and
     * disconnect() returns it to INITIAL.
     */
    private ConnectionState state;
    /**
     * Keyed by transaction id; proceedResponse calls a listener once and then removes it, and
     * disconnect() clears the map without calling the listeners.
     */
    private final Map<Integer, ResponseListener> responseListeners;

    /**
     * Stays null until verification finishes; while it is non-null, sendFrameData encrypts and
     * proceedResponse decrypts.
     */
    private AirPlayCredentials credentials;
    /**
     * Created in connect() by setupSrp; its state (INIT, STEP_2, STEP_3) tells proceedResponse
     * which pair-setup reply has arrived.
     */
    private SRP6ClientSession srp;
    /**
     * The salt and devicePublicKey fields are both set from the device's first pair-setup reply
     * and are consumed by sendPairingKey.
     */
    private byte[] salt;
    /**
     * One-time Curve25519 key pair, generated again on each verification run and used to compute
     * sharedSecret.
     */
    private byte[] verificationPublic;
    private byte[] verificationPrivate;
    private byte[] devicePublicKey;
    /**
     * Identifier this controller sends as its username during pairing and verification; it is also
     * stored in the config.
     */
    private byte[] pairingUUID;
    /**
     * Curve25519 result, kept after verification because generateSessionKeysAndStartInteraction
     * derives the read and write keys from it.
     */
    private byte[] sharedSecret;
    /**
     * Pair-setup key derived in finishSRP and reused in setupCredentials to decrypt message 6.
     */
    private byte[] encryptionKey;
    /**
     * Transaction id placed in every request or event and incremented after each send; it starts
     * at a random value for each session.
     */
    private int xsid;
    /**
     * Target text session taken from the _tiStart reply; sendText and sendDelete embed it in their
     * archives.
     */
    private UID sessionUUID;
    /**
     * Local copy of the device's text field: seeded by getTextSession, extended by sendText and
     * shortened by sendDelete.
     */
    private String currentText;
    /**
     * The isFastForwarding and isRewinding flags let contentKeyCode turn FAST_FORWARD and REWIND
     * presses into begin and end commands.
     */
    private boolean isFastForwarding;
    private boolean isRewinding;

    /**
     * Matches devices that advertise the companion-link TCP service over zeroconf, and registers
     * them under ID.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap() {{
            put("zeroconf", "_companion-link._tcp.local.");
        }});
    }

    /**
     * Both constructors force PIN-code pairing and start in INITIAL; the listener map is created
     * here because the field is final.
     */
    public AirPlayCompanionService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        this.pairingType = PairingType.PIN_CODE;
        this.connected = false;
        this.state = ConnectionState.INITIAL;
        this.responseListeners = new HashMap<>();
    }

    public AirPlayCompanionService(ServiceConfig serviceConfig) {
        super(serviceConfig);
        this.pairingType = PairingType.PIN_CODE;
        this.connected = false;
        this.state = ConnectionState.INITIAL;
        this.responseListeners = new HashMap<>();
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean touchEnabled() {
        return true;
    }

    @Override
    public void setPairingType(PairingType pairingType) {
        this.pairingType = PairingType.PIN_CODE;
    }

    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();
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
        capabilities.add("KeyControl.PowerOff");
        capabilities.add("KeyControl.ChannelUp");
        capabilities.add("KeyControl.ChannelDown");
        capabilities.add("PowerControl.Off");
        capabilities.add("PowerControl.On");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Next");
        capabilities.add("MediaControl.Previous");
        capabilities.add("MouseControl.Click");
        capabilities.add("MouseControl.Move");
        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.List");
        capabilities.add("Launcher.Hulu");
        capabilities.add("Launcher.Netflix");
        capabilities.add("Launcher.YouTube");
        capabilities.add("Launcher.AppStore");
        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");
        capabilities.add("TextInputControl.Enter");
        setCapabilities(capabilities);
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        if (clazz.equals(VolumeControl.class)) {
            return getVolumeControlCapabilityLevel();
        }
        if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        }
        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMouseControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getVolumeControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.KEY_UP);
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        Log.d(ID, "Send pairing key");
        // Parameters must match the device's group: 3072-bit modulus hashed with SHA-512.
        SRP6CryptoParams cryptoParams = SRP6CryptoParams.getInstance(BITSIZE, SHA_512);
        srp.step1("Pair-Setup", pairingKey);
        try {
            BigInteger saltBigInt = BigIntegerUtils.bigIntegerFromBytes(salt);
            BigInteger publicKeyBigInt = BigIntegerUtils.bigIntegerFromBytes(devicePublicKey);
            SRP6ClientCredentials credentials = srp.step2(cryptoParams, saltBigInt, publicKeyBigInt);
            byte[] A = BigIntegerUtils.bigIntegerToBytes(credentials.A);
            // A must be exactly 384 bytes; any other length cancels pairing, which also wipes the
            // stored pairing data and disconnects.
            if (A.length != AIRPLAY_PUBLIC_KEY_LENGTH) {
                cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
                return;
            }

            byte[] M1 = BigIntegerUtils.bigIntegerToBytes(credentials.M1);
            // M1 is held to the 64-byte SHA-512 size in the same way.
            if (M1.length != AIRPLAY_PROOF_LENGTH) {
                cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
                return;
            }

            // Sequence 3 marks this as the client's proof message in pair setup.
            byte[] data = new AirPlayBerTlvBuilder()
                .addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte)3)
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), A)
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Proof.getCode()), M1)
                .buildArray();
            HashMap<String, Object> params = new HashMap<>();
            params.put(PAIRING_DATA_KEY, data);
            params.put(PAIRING_PROCEDURE_TYPE_KEY, 1);

            // The TLV bytes are wrapped in an OPACK map before framing; pre-session frames are
            // sent unencrypted because credentials is still null.
            byte[] payload = AirPlayOPACK.pack(params);
            this.sendFrameData(AirPlayCompanionFrameType.PS_Next, payload);
        } catch (SRP6Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void press(KeyCode key) {
        sendPressKeyCode(key, null);
    }

    @Override
    public void release(KeyCode key) {
        sendReleaseKeyCode(key, null);
    }

    @Override
    public void move(KeyCode key) {
        this.sendKeyCode(key);
    }

    @Override
    public void sendText(String input) {
        currentText += input;
        byte[] payload = AirPlayCompanionService.textInputPayload(this.sessionUUID, input);

        HashMap<String, Object> params = new HashMap<>();
        params.put("", 1);
        params.put("", payload);

        this.sendEvent("", params);
    }

    @Override
    public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
        if (listener != null) {
            this.getTextSession(listener);
        }
        return null;
    }

    @Override
    public void sendDelete() {
        if (currentText == null) {
            return;
        }

        if (currentText.isEmpty()) {
            return;
        }

        currentText = currentText.substring(0, currentText.length() - 1);
        byte[] payload = AirPlayCompanionService.textClearPayload(this.sessionUUID, currentText);

        HashMap<String, Object> params = new HashMap<>();
        params.put("", 1);
        params.put("", payload);

        this.sendEvent("", params);
    }

    @Override
    public void sendEnter() {
        this.stopTextSession();
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.MENU);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.HOME);
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.POWER);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.POWER_ON);
    }

    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.PLAY_PAUSE);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.PLAY_PAUSE);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removeDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void getMute(MuteListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.MUTE);
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.VOLUME_UP);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        this.sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getVolume(VolumeListener listener) {
        this.sendCommand("", AirPlayCompanionKeyCodes.GET_VOLUME.getMediaControlEventDataBody());
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public VolumeControl getVolumeControl() {
        return this;
    }

    @Override
    public TextInputControl getTextInputControl() {
        return this;
    }

    @Override
    public void click() {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void move(double dx, double dy) {
        // not implemented
    }

    @Override
    public void move(PointF point) {
        // not implemented
    }

    @Override
    public void scroll(double dx, double dy) {
        // not implemented
    }

    @Override
    public void scroll(PointF point) {
        // not implemented
    }

    @Override
    public void release(double dx, double dy) {
        // not implemented
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (isMediaControl(keyCode)) {
            this.sendMediaControlKeyCode(keyCode);
        } else {
            this.sendKeyCode(keyCode);
        }
    }

    private boolean isMediaControl(KeyCode keyCode) {
        return keyCode == KeyCode.SKIP_FORWARD ||
                keyCode == KeyCode.SKIP_BACKWARD ||
                keyCode == KeyCode.FAST_FORWARD ||
                keyCode == KeyCode.REWIND;
    }

    /**
     * Two separate requests, each taking its own xsid; the release comes second, so the device
     * sees a complete key stroke.
     */
    private void sendKeyCode(KeyCode keyCode) {
        sendCommand("", this.contentKeyCode(keyCode, true));
        sendCommand("", this.contentKeyCode(keyCode, false));
    }

    /**
     * One request only; for FAST_FORWARD and REWIND this moves the toggle in contentKeyCode one
     * step.
     */
    private void sendMediaControlKeyCode(KeyCode keyCode) {
        sendCommand("", this.contentKeyCode(keyCode, true));
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendCommand("", this.contentKeyCode(keyCode, true));
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendCommand("", this.contentKeyCode(keyCode, false));
    }

    @Override
    public void connectMouse() {
        // not implemented
    }

    @Override
    public void disconnectMouse() {
        // not implemented
    }

    @Override
    public MouseControl getMouseControl() {
        return this;
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        if (appInfo == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else if (appInfo.getId() == null || appInfo.getId().isEmpty()) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else {
            HashMap<String, Object> requestParams = new HashMap<>();
            requestParams.put("_bundleID", appInfo.getId());

            sendCommand("_launchApp", requestParams);
        }
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    @Override
    public void launchApp(String appId, AppLaunchListener listener) {
        if (appId == null || appId.isEmpty()) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("_bundleID", appId);

            sendCommand("_launchApp", params);
        }
    }

    @Override
    public void launchBrowser(String url, AppLaunchListener listener) {
        if (url == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("_urlS", url);

            sendCommand("_launchApp", params);
        }
    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {
        launchApp("com.google.ios.youtube", listener);
    }

    @Override
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        launchYouTube(contentId, listener);
    }

    @Override
    public void launchHulu(String searchId, AppLaunchListener listener) {
        launchApp("com.hulu.plus", listener);
    }

    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        launchApp("com.netflix.Netflix", listener);
    }

    @Override
    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        launchApp("", listener);
    }

    @Override
    public void launchAppStore(String id, AppLaunchListener listener) {
        launchApp("com.apple.TVAppStore", listener);
    }

    @Override
    public void getAppList(AppListListener listener) {
        if (listener == null) {
            return;
        }

        final AppListListener finalListener = listener;

        ResponseListener<HashMap> responseListener = new ResponseListener<HashMap>() {

            @Override
            public void onSuccess(HashMap objResponse) {
                onAppListResponse(objResponse);
            }

            public void onAppListResponse(HashMap objResponse) {
                if (objResponse == null) {
                    Util.postError(finalListener, ServiceCommandError.notSupported());
                } else {
                    List<AppInfo> appList = new ArrayList<>(objResponse.keySet().size());

                    for (String key : (Set<String>) objResponse.keySet()) {
                        AppInfo appInfo = new AppInfo(key);
                        appInfo.setIconID(key);

                        appList.add(appInfo);
                    }

                    Util.postSuccess(finalListener, appList);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(finalListener, ServiceCommandError.notSupported());
            }
        };

        this.responseListeners.put(xsid, responseListener);
        this.sendCommand("FetchLaunchableApplicationsEvent", new HashMap<String, Object>());
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isOpen() && state != ConnectionState.INITIAL;
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Does nothing unless connected. Callbacks are detached before close so the close callback
     * cannot re-enter disconnect. Pending listeners are discarded without being called. The
     * pairing data in the config is kept, so the next connect() goes straight to verification. The
     * listener receives the error, which is null for a plain disconnect.
     */
    public void disconnect(Error error) {
        if (!isConnected()) {
            return;
        }

        if (null != error) {
            Log.d(ID, "Disconnect caused by error: " + error);
        }

        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        credentials = null;

        this.responseListeners.clear();
        if (socket != null) {
            socket.setClosedCallback(null);
            socket.setDataCallback(null);
            socket.setWriteableCallback(null);
            socket.setEndCallback(null);
            socket.close();
            socket = null;
        }

        buffer = new byte[]{};
        pairingUUID = null;
        srp = null;
        state = ConnectionState.INITIAL;
        connected = false;

        this.resetMediaFlags();

        if (listener != null) {
            listener.onDisconnect(this, error);
        }
    }

    /**
     * Called on disconnect, on a new session and by play, select or skip keys, so stale
     * fast-forward or rewind state cannot reach the next toggle.
     */
    private void resetMediaFlags() {
        this.isFastForwarding = false;
        this.isRewinding = false;
    }

    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }

        Log.d(ID, "Connecting...");

        // A plain config is replaced by a companion config that keeps the same UUID and listener,
        // because the handshake stores its keys there.
        if (!(serviceConfig instanceof AirPlayCompanionServiceConfig)) {
            ServiceConfig.ServiceConfigListener configListener = serviceConfig.getListener();
            serviceConfig = new AirPlayCompanionServiceConfig(this.serviceConfig.getServiceUUID());
            serviceConfig.setListener(configListener);
        }

        AirPlayCompanionServiceConfig companionServiceConfig = ((AirPlayCompanionServiceConfig) serviceConfig);
        // A new SRP session is created on each connect, since one session goes through its steps
        // only once.
        this.setupSrp();

        // No stored pairing UUID means this device has not been paired: a random UUID string's
        // bytes become the identity and are saved. Otherwise the saved identity is reused and
        // verification comes next.
        if (null == companionServiceConfig.getPairingUUID()) {
            companionServiceConfig.setPairingUUID(pairingUUID = UUID.randomUUID().toString().getBytes());
            state = ConnectionState.PAIRING;
        } else {
            pairingUUID = companionServiceConfig.getPairingUUID();
            state = ConnectionState.VERIFICATION_STEP_1;
        }

        int port = getServiceDescription().getPort();
        String host = getServiceDescription().getIpAddress();

        AsyncServer.getDefault().connectSocket(host, port, (ex, _socket) -> handleConnectCompleted(ex, _socket));
    }

    /**
     * Runs on the async server's callback. On success it installs the frame reader and close
     * handlers, then sends the first handshake message for the state connect() chose.
     */
    private void handleConnectCompleted(Exception ex, AsyncSocket _socket) {
        if (ex != null) {
            // disconnect() does nothing before the socket is stored, so the failure is reported here
            disconnect();
            state = ConnectionState.INITIAL;
            if (null != listener) {
                Util.runOnUI(() -> listener.onConnectionFailure(AirPlayCompanionService.this, new Error(ex)));
            }
            return;
        }

        // The connected flag is set as soon as the socket opens, before any handshake step, while
        // isConnected also depends on state.
        connected = true;
        socket = _socket;

        socket.setDataCallback((emitter, bb) -> {
            byte[] bytes = bb.getAllByteArray();

            buffer = BytesUtil.joinBytes(buffer, bytes);
            // a frame starts with a 4-byte header: type byte and 3-byte big-endian length
            while (buffer.length >= 4) {
                byte[] header = new byte[]{buffer[0], buffer[1], buffer[2], buffer[3]};

                // The type byte is swapped for a zero so the three length bytes read as an int;
                // bytes 00 01 0A give 266.
                byte[] lengthBuf = new byte[]{0, buffer[1], buffer[2], buffer[3]};
                ByteBuffer byteBuffer = ByteBuffer.wrap(lengthBuf);
                int length = byteBuffer.getInt();

                // The frame is incomplete: return and wait for more data, leaving the buffer as it
                // is.
                if (length > buffer.length - 4) {
                    return;
                }

                // Example: with 300 buffered bytes and length 266, the payload is bytes 4 to 269
                // and the remaining 30 bytes stay for the next loop.
                byte[] payload = Arrays.copyOfRange(buffer, 4, length + 4);

                if (length + 4 < buffer.length) {
                    buffer = Arrays.copyOfRange(buffer, length + 4, buffer.length);
                } else {
                    buffer = new byte[]{};
                }

                // The raw header is passed along because decryption receives it, just as
                // sendFrameData passes the header to encrypt.
                proceedResponse(header, payload);
            }
        });

        // Both a close and an end go to disconnect; only a close with an exception carries an
        // error to the listener.
        CompletedCallback closedCallback = ex1 -> {
            if (ex1 == null) {
                disconnect();
            } else {
                disconnect(new Error(ex1));
            }
        };

        socket.setClosedCallback(closedCallback);
        socket.setEndCallback(closedCallback);

        // Sends the first handshake message for the state chosen in connect(): PS_Start when
        // pairing, PV_Start when verifying.
        if (state == ConnectionState.PAIRING) {
            this.startPairing();
        } else if (state == ConnectionState.VERIFICATION_STEP_1) {
            this.proceedVerificationStep1();
        } else {
            Log.d(Util.T, "Connection is in not defined state");
        }
    }

    /**
     * Replaces the library's default x, client-evidence and server-evidence routines with the
     * AirPlay ones so the proofs match the device's. The lock keeps the setup from interleaving
     * with other synchronized code on this instance.
     */
    private void setupSrp() {
        synchronized (this) {
            Log.d(ID, "Setup SRP");
            srp = new SRP6ClientSession();
            srp.setXRoutine(new AirPlayXRoutineWithUserIdentity());
            srp.setClientEvidenceRoutine(new AirPlayClientEvidenceRoutine());
            srp.setServerEvidenceRoutine(new AirPlayServerEvidenceRoutine());
        }
    }

    /**
     * First pair-setup message: pairing method 0 and sequence 1, sent as PS_Start. The reply is
     * handled by proceedResponse while srp is still in INIT.
     */
    private void startPairing() {
        Log.d(ID, "Start Pairing...");

        byte[] encodedPayload = new AirPlayBerTlvBuilder()
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PairingMethod.getCode()), new byte[]{0})
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), new byte[]{1})
                .buildArray();

        HashMap<String, Object> params = new HashMap<>();
        params.put("", encodedPayload);
        params.put("", 1);

        byte[] payload = AirPlayOPACK.pack(params);
        this.sendFrameData(AirPlayCompanionFrameType.PS_Start, payload);
    }

    /**
     * Reports the failure on the UI thread, then wipes the stored username, pairing UUID, device
     * public key and seed, so the next connect() starts a fresh pairing. The final disconnect also
     * raises onDisconnect.
     */
    private void cancelPairing(Error error) {
        Log.d(ID, "cancelPairing");

        if (null != listener) {
            Util.runOnUI(() -> listener.onPairingFailed(AirPlayCompanionService.this, error));
        }

        AirPlayCompanionServiceConfig companionServiceConfig = ((AirPlayCompanionServiceConfig) serviceConfig);
        companionServiceConfig.setUsername(null);
        companionServiceConfig.setPairingUUID(null);
        companionServiceConfig.setPublicKey(null);
        companionServiceConfig.setSeed(null);

        this.disconnect();
    }

    /**
     * Routes one complete frame. In CONNECTED it decrypts and unpacks the frame, then looks up the
     * response listener by transaction id; that listener is called once and then removed. Any
     * frame that cannot be decrypted or unpacked, or that has no id or an unknown id, is dropped.
     * Before CONNECTED, frames are plain OPACK maps whose TLV data is read according to the
     * current state.
     */
    private void proceedResponse(byte[] header, byte[] payload) {
        if (payload.length == 0) {
            return;
        }

        Object object;
        if (this.state == ConnectionState.CONNECTED) {
            byte[] decrypted = null;
            if (this.credentials != null) {
                decrypted = this.credentials.decrypt(header, payload);
                if (decrypted == null) {
                    decrypted = this.credentials.decrypt(header, payload);
                }
            }

            if (decrypted == null) {
                return;
            }

            object = AirPlayOPACK.unpack(decrypted).first;
            if (object == null) {
                return;
            }

            Map<String, Object> responseObject = (Map<String, Object>) object;
            Object xid = responseObject.get("");
            if (xid == null) {
                return;
            }

            // Converted through Number so any boxed integer type from the unpacker matches the
            // Integer keys.
            int xidInt = ((Number) xid).intValue();
            ResponseListener listener = this.responseListeners.get(xidInt);
            if (listener != null) {
                listener.onSuccess(responseObject.get(""));
                this.responseListeners.remove(xidInt);
            }
        } else {
            // Handshake frames arrive unencrypted, because credentials is only created after
            // verification.
            object = AirPlayOPACK.unpack(payload).first;

            Map<String, Object> map = (Map<String, Object>) object;
            byte[] dataValue = (byte[]) map.get(PAIRING_DATA_KEY);
            AirPlayBerTlvParser tlvParser = new AirPlayBerTlvParser();

            List<AirPlayBerTlv> tlvList = tlvParser.parse(dataValue);
            if (state == ConnectionState.PAIRING) {
                // The SRP state shows which reply this is: INIT means the answer to startPairing,
                // STEP_2 the answer to sendPairingKey, and STEP_3 the encrypted device identity
                // sent after finishSRP.
                SRP6ClientSession.State srpState = srp.getState();
                if (srpState == SRP6ClientSession.State.INIT) {
                    // A back-off or error TLV is checked before salt and key are read; either one
                    // cancels pairing with its own error code.
                    if (tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.BackOff.getCode())) != null) {
                        cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_BACK_OFF));
                        return;
                    }

                    if (tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.ErrorCode.getCode())) != null) {
                        cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_REBOOT));
                        return;
                    }

                    AirPlayBerTlv saltTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.Salt.getCode()));
                    AirPlayBerTlv publicKeyTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));

                    // Salt and device key are kept for sendPairingKey, and the UI is asked for the
                    // PIN.
                    salt = saltTlv.getBytesValue();
                    devicePublicKey = publicKeyTlv.getBytesValue();
                    Util.runOnUI(() -> listener.onPairingRequired(AirPlayCompanionService.this, pairingType, null));
                } else if (srpState == SRP6ClientSession.State.STEP_2) {
                    AirPlayBerTlv proofTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.Proof.getCode()));
                    // The server proof must be present and 64 bytes long before SRP step 3 checks
                    // it.
                    if (null == proofTlv || proofTlv.getBytesValueLength() != AIRPLAY_PROOF_LENGTH) {
                        cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
                        return;
                    }

                    this.finishSRP(proofTlv.getBytesValue());
                } else if (srpState == SRP6ClientSession.State.STEP_3) {
                    AirPlayBerTlv encryptedTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()));
                    if (encryptedTlv == null) {
                        cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
                        return;
                    }

                    this.setupCredentials(encryptedTlv.getBytesValue());
                }
            } else if (state == ConnectionState.VERIFICATION_STEP_1) {
                // In VERIFICATION_STEP_1 a reply can only answer PV_Start, so its raw TLV bytes go
                // to step 2.
                this.proceedVerificationStep2(dataValue);
            } else if (state == ConnectionState.VERIFICATION_STEP_2) {
                // In VERIFICATION_STEP_2 the frame answers our signed PV_Next; an error TLV means
                // the device rejected it, and no error TLV means session keys can be derived.
                AirPlayBerTlv errorCodeTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.ErrorCode.getCode()));
                if (errorCodeTlv != null) {
                    cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
                } else {
                    this.generateSessionKeysAndStartInteraction();
                }
            }
        }
    }

    /**
     * SRP step 3 checks the device's proof and throws if it does not match. A new 32-byte seed is
     * saved as the long-term signing key, because verification later signs with the same seed.
     * HKDF on the session key hash gives a signing key and encryptionKey. Our identity, public
     * key, signature and additional data are encrypted under nonce "PS-Msg05" and sent as sequence
     * 5.
     */
    private void finishSRP(byte[] serverEvidence) {
        Log.d(ID, "Finish SRP");

        BigInteger serverEvidenceBigInt = BigIntegerUtils.bigIntegerFromBytes(serverEvidence);
        try {
            srp.step3(serverEvidenceBigInt);
            byte[] hash = srp.getSessionKeyHash();

            byte[] seed = SecureRandom.getSeed(32);
            ((AirPlayCompanionServiceConfig) this.serviceConfig).setSeed(seed);

            AirPlayEdsaSigner signer = new AirPlayEdsaSigner(seed);
            byte[] serverSignSalt = "Pair-Setup-Controller-Sign-Salt".getBytes();
            byte[] serverSignInfo = "Pair-Setup-Controller-Sign-Info".getBytes();

            byte[] signKey = this.HKDF(hash, serverSignSalt, serverSignInfo);
            // What gets signed is the signing key, then the pairing UUID, then our public key,
            // concatenated in that order.
            byte[] signature = signer.sign(BytesUtil.joinBytes(signKey, pairingUUID, signer.getPublicKey()));

            byte[] serverEncryptSalt = "Pair-Setup-Encrypt-Salt".getBytes();
            byte[] serverEncryptInfo = "Pair-Setup-Encrypt-Info".getBytes();

            encryptionKey = this.HKDF(hash, serverEncryptSalt, serverEncryptInfo);
            HashMap<String, Object> additionalDataObject = new HashMap<>();
            additionalDataObject.put("accountID", "");
            additionalDataObject.put("wifiMAC", new byte[]{});

            byte[] empty = new byte[0];
            additionalDataObject.put("mac", empty);
            additionalDataObject.put("", empty);
            additionalDataObject.put("model", Build.MODEL);
            additionalDataObject.put("name", "");

            // Additional device data is OPACK-packed and nested inside the TLV that gets
            // encrypted.
            byte[] encodedServerAdditionalData = AirPlayOPACK.pack(additionalDataObject);
            byte[] plainTLV = new AirPlayBerTlvBuilder()
                    .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()), pairingUUID)
                    .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), signer.getPublicKey())
                    .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()), signature)
                    .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.AdditionalData.getCode()), encodedServerAdditionalData)
                    .buildArray();

            byte[] nonce = "PS-Msg05".getBytes();
            AirPlayChaChaEncoder chaChaEncoder = new AirPlayChaChaEncoder(nonce, this.encryptionKey);
            byte[] cipherText = chaChaEncoder.encodeCiphertext(plainTLV);

            byte[] payload = new AirPlayBerTlvBuilder()
                    .addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte)5)
                    .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()), cipherText)
                    .buildArray();

            HashMap<String, Object> params = new HashMap<>();
            params.put(PAIRING_DATA_KEY, payload);
            params.put(PAIRING_PROCEDURE_TYPE_KEY, 1);

            byte[] data = AirPlayOPACK.pack(params);
            this.sendFrameData(AirPlayCompanionFrameType.PS_Next, data);
        } catch (Exception e) {
            cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
        }
    }

    /**
     * Decrypts message 6 with the same encryptionKey under nonce "PS-Msg06". The device's username
     * and public key are saved in the config because verification checks against them.
     * Verification then starts on the same socket without reconnecting.
     */
    private void setupCredentials(byte[] encryptedPayload) {
        Log.d(ID, "Setup credentials");

        if (encryptionKey == null || encryptedPayload == null || encryptedPayload.length == 0) {
            cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
            return;
        }

        byte[] nonce = "PS-Msg06".getBytes();
        AirPlayChaChaDecoder chaChaDecoder = new AirPlayChaChaDecoder(nonce, encryptionKey);
        byte[] plainTlvData = chaChaDecoder.decodeCiphertext(encryptedPayload);

        AirPlayBerTlvParser tlvParser = new AirPlayBerTlvParser();
        List<AirPlayBerTlv> tlvList = tlvParser.parse(plainTlvData);
        // A null parse result cancels pairing, like a missing username or public key TLV.
        if (tlvList == null) {
            cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
            return;
        }

        AirPlayBerTlv usernameTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()));
        AirPlayBerTlv publicKeyTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));
        if (null == usernameTlv || null == publicKeyTlv) {
            cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
            return;
        }

        byte[] username = usernameTlv.getBytesValue();
        byte[] publicKey = publicKeyTlv.getBytesValue();

        AirPlayCompanionServiceConfig companionServiceConfig = ((AirPlayCompanionServiceConfig) this.serviceConfig);
        companionServiceConfig.setUsername(username);
        companionServiceConfig.setPublicKey(publicKey);

        this.proceedVerificationStep1();
    }

    /**
     * Generates a fresh Curve25519 key pair for this run and sends our public key as sequence 1 in
     * PV_Start. The state is set here because setupCredentials calls this method directly after
     * pairing.
     */
    private void proceedVerificationStep1() {
        Log.d(ID, "proceedVerificationStep1 started");
        state = ConnectionState.VERIFICATION_STEP_1;

        verificationPublic = new byte[32];
        verificationPrivate = SecureRandom.getSeed(32);
        // keygen fills verificationPublic from the random private bytes.
        Curve25519.keygen(verificationPublic, null, verificationPrivate);

        byte[] payload = new AirPlayBerTlvBuilder()
                .addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte)1)
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), verificationPublic)
                .buildArray();

        HashMap<String, Object> params = new HashMap<>();
        params.put("", payload);
        params.put("", 4);

        byte[] encodedPayload = AirPlayOPACK.pack(params);
        this.sendFrameData(AirPlayCompanionFrameType.PV_Start, encodedPayload);
        Log.d(ID, "proceedVerificationStep1 sending data finished");
    }

    /**
     * The state moves to VERIFICATION_STEP_2 first, so the device's next reply is routed to the
     * final check. The shared secret feeds HKDF to give a temporary key. The device's TLV is
     * decrypted under "PV-Msg02", its username must equal the stored one, and its signature is
     * checked against the stored device key. We then sign and send our own proof under "PV-Msg03".
     * Any failed check cancels verification.
     */
    private void proceedVerificationStep2(byte[] payload) {
        Log.d(ID, "proceedVerificationStep2");
        state = ConnectionState.VERIFICATION_STEP_2;

        AirPlayBerTlvParser tlvParser = new AirPlayBerTlvParser();
        List<AirPlayBerTlv> tlvList = tlvParser.parse(payload);

        AirPlayBerTlv publicKeyTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));
        AirPlayBerTlv encryptedTlv = tlvParser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()));

        if (publicKeyTlv == null || encryptedTlv == null) {
            cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
            return;
        }

        byte[] verificationPeerPublic = publicKeyTlv.getBytesValue();
        // Curve25519 public keys are 32 bytes; any other length cancels verification.
        if (verificationPeerPublic.length != 32) {
            cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
            return;
        }

        byte[] encryptedTlvData = encryptedTlv.getBytesValue();

        sharedSecret = new byte[32];
        // Kept in a field because the session keys are also derived from it once the device
        // accepts.
        Curve25519.curve(sharedSecret, verificationPrivate, verificationPeerPublic);

        byte[] tmpKeySalt = "Pair-Verify-Encrypt-Salt".getBytes();
        byte[] tmpKeyInfo = "Pair-Verify-Encrypt-Info".getBytes();

        byte[] tmpKey = this.HKDF(sharedSecret, tmpKeySalt, tmpKeyInfo);
        byte[] tmpNonce = "PV-Msg02".getBytes();

        AirPlayChaChaDecoder chaChaDecoder = new AirPlayChaChaDecoder(tmpNonce, tmpKey);
        byte[] plainTLV2 = chaChaDecoder.decodeCiphertext(encryptedTlvData);

        List<AirPlayBerTlv> tlv2List = tlvParser.parse(plainTLV2);

        AirPlayBerTlv usernameTlv = tlvParser.findTlv(tlv2List, new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()));
        AirPlayBerTlv signatureTlv = tlvParser.findTlv(tlv2List, new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()));

        if (usernameTlv == null || signatureTlv == null) {
            cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
            return;
        }

        byte[] username2 = usernameTlv.getBytesValue();

        AirPlayCompanionServiceConfig companionServiceConfig = ((AirPlayCompanionServiceConfig) this.serviceConfig);
        if (!Arrays.equals(companionServiceConfig.getUsername(), username2)) {
            cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
            return;
        }

        byte[] signature2 = signatureTlv.getBytesValue();
        // The device signs its own key, then its username, then our key; the signature made below
        // uses the mirror order, ours first.
        byte[] identity2 = BytesUtil.joinBytes(verificationPeerPublic, username2, verificationPublic);

        byte[] publicKey = companionServiceConfig.getPublicKey();
        if (!AirPlayEdsaSigner.verify(identity2, signature2, publicKey)) {
            cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
            return;
        }

        byte[] identity3 = BytesUtil.joinBytes(verificationPublic, companionServiceConfig.getPairingUUID(), verificationPeerPublic);
        // Signs with the seed saved during pairing, so the device can check it against the public
        // key it received in message 5.
        byte[] seed = companionServiceConfig.getSeed();
        byte[] signature3 = new AirPlayEdsaSigner(seed).sign(identity3);

        byte[] plainTLV3 = new AirPlayBerTlvBuilder()
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()), companionServiceConfig.getPairingUUID())
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()), signature3)
                .buildArray();

        byte[] tmpNonce2 = "PV-Msg03".getBytes();
        AirPlayChaChaEncoder encoder = new AirPlayChaChaEncoder(tmpNonce2, tmpKey);
        encryptedTlvData = encoder.encodeCiphertext(plainTLV3);

        payload = new AirPlayBerTlvBuilder()
                .addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte)3)
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()), encryptedTlvData)
                .buildArray();

        HashMap<String, Object> params = new HashMap<>();
        params.put(PAIRING_DATA_KEY, payload);

        byte[] encodedOpackPayload = AirPlayOPACK.pack(params);
        this.sendFrameData(AirPlayCompanionFrameType.PV_Next, encodedOpackPayload);
    }

    /**
     * Has the same effect as cancelPairing: failure reported, stored pairing data wiped, then
     * disconnect. A failed verification therefore forces a new pairing on the next connect.
     */
    private void cancelVerification(Error error) {
        Log.d(ID, "cancelVerification");

        if (listener != null) {
            Util.runOnUI(() -> listener.onPairingFailed(AirPlayCompanionService.this, error));
        }

        AirPlayCompanionServiceConfig companionServiceConfig = ((AirPlayCompanionServiceConfig) this.serviceConfig);

        companionServiceConfig.setUsername(null);
        companionServiceConfig.setPairingUUID(null);
        companionServiceConfig.setPublicKey(null);
        companionServiceConfig.setSeed(null);

        this.disconnect();
    }

    /**
     * Write and read keys come from the same shared secret and differ only in their HKDF info
     * label. Credentials are set before state becomes CONNECTED, so every frame from here on is
     * encrypted and every reply decrypted. A random xsid starts the transaction ids, and system
     * info is the first request.
     */
    private void generateSessionKeysAndStartInteraction() {
        Log.d(ID, "Generate session keys and start interaction");

        byte[] salt = "".getBytes();
        byte[] serverInfo = "ServerEncrypt-main".getBytes();
        byte[] clientInfo = "ClientEncrypt-main".getBytes();

        byte[] writeKey = this.HKDF(sharedSecret, salt, clientInfo);
        byte[] readKey = this.HKDF(sharedSecret, salt, serverInfo);

        credentials = new AirPlayCredentials(writeKey, readKey, 12);
        state = ConnectionState.CONNECTED;

        xsid = new Random().nextInt(Integer.MAX_VALUE);
        resetMediaFlags();
        this.sendSystemInfo();
    }

    /**
     * Wraps params with the command name, the current xsid and the REQUEST type, then increments
     * xsid after packing. Example: with xsid 41 the message carries 41 and xsid becomes 42, so a
     * listener stored under 41 just before the call receives the reply.
     */
    private void sendCommand(String command, HashMap<String, Object> params) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("", command);
        message.put("", xsid);
        message.put("", AirPlayCompanionMessageType.REQUEST.getType());
        message.put("", params);
        byte[] payload = AirPlayOPACK.pack(message);
        xsid++;

        this.sendFrameData(AirPlayCompanionFrameType.E_OPACK, payload);
    }

    /**
     * Same framing as sendCommand but marked EVENT; the text-input archives go out this way.
     */
    private void sendEvent(String command, HashMap<String, Object> params) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("", command);
        message.put("", xsid);
        message.put("", AirPlayCompanionMessageType.EVENT.getType());
        message.put("", params);
        byte[] payload = AirPlayOPACK.pack(message);
        xsid++;

        this.sendFrameData(AirPlayCompanionFrameType.E_OPACK, payload);
    }

    /**
     * Builds the 4-byte header: a type byte and then a 3-byte big-endian length. With credentials,
     * the length counts the auth tag, so a 100-byte payload is announced as 116 (00 00 74) and the
     * ciphertext follows. The frame is built even when socket is null, but it is only written when
     * a socket exists.
     */
    private void sendFrameData(AirPlayCompanionFrameType type, byte[] payload) {
        int length = this.credentials == null ? payload.length : payload.length + AUTH_TAG_LENGTH;
        byte typeByte = (byte) type.getValue();
        // Only the low three bytes of the int are kept, so lengths have to fit in 3 bytes, at most
        // 16,777,215.
        byte[] header = BytesUtil.joinBytes(new byte[]{typeByte},
                Arrays.copyOfRange(ByteBuffer
                        .allocate(4)
                        .order(ByteOrder.BIG_ENDIAN)
                        .putInt(length)
                        .array(), 1, 4));

        byte[] data = this.credentials != null ?
                BytesUtil.joinBytes(header, this.credentials.encrypt(payload, header)) :
                BytesUtil.joinBytes(header, payload);

        if (socket == null) {
            return;
        }

        // Written with no completion callback, so write failures only show up through the socket's
        // close handlers.
        com.koushikdutta.async.Util.writeAll(socket, data, null);
    }

    private void sendSystemInfo() {
        // On the reply the app session is started and the connection is reported on the UI thread;
        // an error reply has no effect, so reportConnected is only reached through a successful
        // reply.
        ResponseListener<HashMap> responseListener = new ResponseListener<HashMap>() {

            @Override
            public void onSuccess(HashMap response) {
                Log.d(ID, "SendSystemInfo response received.");
                startSession();
                Util.runOnUI(this::reportConnectedOnUI);
            }

            private void reportConnectedOnUI() {
                reportConnected();
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        };

        AirPlayCompanionServiceConfig serviceConfig = ((AirPlayCompanionServiceConfig) this.serviceConfig);
        // Stored under the current xsid before sendCommand uses and increments it, so the reply id
        // matches.
        responseListeners.put(xsid, responseListener);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("", "cafecafecafe");
        payload.put("", 0);
        payload.put("", 512);
        payload.put("", 128);
        // Sends the same pairing UUID that served as the username during pairing and verification.
        payload.put("_idsID", serviceConfig.getPairingUUID());
        payload.put("", "");
        payload.put("", 256);
        payload.put("", "170.18");
        payload.put("model", Build.MODEL);
        payload.put("name", "");

        this.sendCommand("_systemInfo", payload);
        Log.d(ID, "Sending sendSystemInfo");
    }

    /**
     * Opens an app session under a random session id; the reply is only logged.
     */
    private void startSession() {
        Integer sid = new Random().nextInt(Integer.MAX_VALUE);

        HashMap<String, Object> payload = new HashMap<>();
        payload.put("", sid);
        payload.put("", "com.apple.tvremoteservices");

        ResponseListener<HashMap<String, Object>> responseListener = new ResponseListener<HashMap<String, Object>>() {

            @Override
            public void onSuccess(HashMap<String, Object> result) {
                onStartSessionResponse(result);
            }

            public void onStartSessionResponse(HashMap<String, Object> object) {
                Log.d(ID, "StartSession response received.");
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        };

        responseListeners.put(xsid, responseListener);
        this.sendCommand("_sessionStart", payload);
    }

    /**
     * HKDF with SHA-512 that always returns 32 bytes; every key in the handshake and the session
     * comes from here.
     */
    private byte[] HKDF(byte[] inputKey, byte[] salt, byte[] info) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
        hkdf.init(new HKDFParameters(inputKey, salt, info));

        int length = 32;
        byte[] outputKeyData = new byte[length];
        hkdf.generateBytes(outputKeyData, 0, length);

        return outputKeyData;
    }

    /**
     * Chains the calls: startTextSession sends _tiStart, getTextSessionTIDMap parses the reply
     * into a dictionary, and this method extracts the current text and sessionUUID. An empty
     * dictionary is reported as an error with no details. If the nested parameter dictionary is
     * missing, the listener gets no callback and sessionUUID keeps its previous value.
     */
    private void getTextSession(TextInputStatusListener listener) {
        this.getTextSessionTIDMap(new ResponseListener<NSDictionary>() {
            @Override
            public void onSuccess(NSDictionary object) {
                onTextSessionResponse(object);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }

            public void onTextSessionResponse(NSDictionary dictionary) {
                if (dictionary.isEmpty()) {
                    Util.postError(listener, null);
                } else {
                    currentText = AirPlayCompanionService.this.getTextFromSessionMap(dictionary);
                    if (currentText == null) {
                        currentText = "";
                    }

                    NSDictionary contentParamsDictionary = ((NSDictionary) dictionary.get(""));
                    if (contentParamsDictionary == null) {
                        return;
                    }

                    // sendText and sendDelete need this session id to target their edits.
                    sessionUUID = (UID) contentParamsDictionary.get("sessionUUID");

                    TextInputStatusInfo inputStatusInfo = new TextInputStatusInfo();
                    inputStatusInfo.setContent(currentText);

                    Util.postSuccess(listener, inputStatusInfo);
                }
            }
        });
    }

    /**
     * The listener is stored under the current xsid before sendCommand uses that id for _tiStart.
     */
    private void startTextSession(final ResponseListener<HashMap<String, Object>> listener) {
        this.responseListeners.put(this.xsid, listener);
        this.sendCommand("_tiStart", new HashMap<String, Object>());
    }

    /**
     * Turns the raw _tiStart reply into an NSDictionary by reading its bytes as a binary plist. An
     * empty reply or missing data gives onError(null), and a parse failure gives an error carrying
     * the exception message. A null listener returns before anything is sent.
     */
    private void getTextSessionTIDMap(final ResponseListener<NSDictionary> listener) {
        if (listener == null) {
            return;
        }

        this.startTextSession(new ResponseListener<HashMap<String, Object>>() {

            @Override
            public void onSuccess(HashMap<String, Object> result) {
                onTextSessionStatusResponse(result);
            }

            public void onTextSessionStatusResponse(HashMap<String, Object> object) {
                Log.d(ID, "Start keyboard session status received.");
                if (object.isEmpty()) {
                    listener.onError(null);
                } else {
                    byte[] data = (byte[]) object.get("");
                    if (data == null) {
                        listener.onError(null);
                        return;
                    }

                    try {
                        NSDictionary dictionary = (NSDictionary) BinaryPropertyListParser.parse(data);
                        listener.onSuccess(dictionary);
                    } catch (Exception e) {
                        listener.onError(new ServiceCommandError(e.getMessage()));
                    }
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Sends _tiStop with a listener that only logs the result, so callers of sendEnter get no
     * callback.
     */
    private void stopTextSession() {
        final ResponseListener<HashMap<String, Object>> stopListener = new ResponseListener<HashMap<String, Object>>() {

            @Override
            public void onSuccess(HashMap<String, Object> result) {
                onStopSessionResponse(result);
            }

            public void onStopSessionResponse(HashMap<String, Object> response) {
                Log.d(ID, "Stop session has been sent successfully");
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.d(ID, "Stop session got error: " + error);
            }
        };

        this.responseListeners.put(this.xsid, stopListener);
        this.sendCommand("_tiStop", new HashMap<String, Object>());
    }

    /**
     * Reads "$objects"[3] from the keyed archive and returns "" when the array is missing, has 3
     * or fewer entries, or the entry is not exactly an NSString. Example: a 3-element array gives
     * "".
     */
    private String getTextFromSessionMap(NSDictionary serverTIDDict) {
        NSArray properties = (NSArray) serverTIDDict.get("$objects");
        if (properties == null) {
            return "";
        }

        if (properties.count() <= TEXT_ENTRY_INDEX) {
            return "";
        }

        NSObject textEntry = properties.objectAtIndex(TEXT_ENTRY_INDEX);
        if (textEntry.getClass() == NSString.class) {
            return textEntry.toString();
        }

        return "";
    }

    /**
     * Maps a key code to a request body. HID bodies carry the pressed flag, while media-control
     * bodies ignore it. FAST_FORWARD and REWIND run a small state machine. Example: FAST_FORWARD
     * when idle gives FAST_FORWARD_BEGIN; FAST_FORWARD again gives null; REWIND gives
     * FAST_FORWARD_END; REWIND again gives REWIND_BEGIN. Unlisted codes give null.
     */
    private HashMap<String, Object> contentKeyCode(KeyCode keyCode, boolean isPressed) {
        switch (keyCode) {
            case POWER:
                return AirPlayCompanionKeyCodes.SCREEN_SAVER.getHidEventDataBody(isPressed);

            case POWER_ON:
            case WAKE_UP:
                return AirPlayCompanionKeyCodes.WAKE_UP.getHidEventDataBody(isPressed);

            case KEY_LEFT:
                return AirPlayCompanionKeyCodes.KEY_LEFT.getHidEventDataBody(isPressed);
            case KEY_RIGHT:
                return AirPlayCompanionKeyCodes.KEY_RIGHT.getHidEventDataBody(isPressed);
            case KEY_UP:
                return AirPlayCompanionKeyCodes.KEY_UP.getHidEventDataBody(isPressed);
            case KEY_DOWN:
                return AirPlayCompanionKeyCodes.KEY_DOWN.getHidEventDataBody(isPressed);
            case MENU:
                return AirPlayCompanionKeyCodes.MENU.getHidEventDataBody(isPressed);

            case PLAY:
            case PAUSE:
            case PLAY_PAUSE:
                // Play, select and skip clear both media flags, so the next fast-forward or rewind
                // starts with a begin command.
                this.resetMediaFlags();
                return AirPlayCompanionKeyCodes.PLAY_PAUSE.getHidEventDataBody(isPressed);

            case CONFIRM:
            case ENTER:
                this.resetMediaFlags();
                return AirPlayCompanionKeyCodes.SELECT.getHidEventDataBody(isPressed);

            case VOLUME_DOWN:
                return AirPlayCompanionKeyCodes.VOLUME_DOWN.getHidEventDataBody(isPressed);
            case VOLUME_UP:
                return AirPlayCompanionKeyCodes.VOLUME_UP.getHidEventDataBody(isPressed);
            case MUTE:
                return AirPlayCompanionKeyCodes.MUTE.getHidEventDataBody(isPressed);

            case HOME:
                return AirPlayCompanionKeyCodes.HOME.getHidEventDataBody(isPressed);

            case SKIP_FORWARD:
                this.resetMediaFlags();
                return AirPlayCompanionKeyCodes.SKIP_FORWARD.getMediaControlEventDataBody();
            case SKIP_BACKWARD:
                this.resetMediaFlags();
                return AirPlayCompanionKeyCodes.SKIP_BACKWARD.getMediaControlEventDataBody();

            case FAST_FORWARD:
                if (isRewinding) {
                    isRewinding = false;
                    return AirPlayCompanionKeyCodes.REWIND_END.getMediaControlEventDataBody();
                }

                if (!isFastForwarding) {
                    isFastForwarding = true;
                    return AirPlayCompanionKeyCodes.FAST_FORWARD_BEGIN.getMediaControlEventDataBody();
                }

                return null;
            case REWIND:
                if (isFastForwarding) {
                    isFastForwarding = false;
                    return AirPlayCompanionKeyCodes.FAST_FORWARD_END.getMediaControlEventDataBody();
                }

                if (!isRewinding) {
                    isRewinding = true;
                    return AirPlayCompanionKeyCodes.REWIND_BEGIN.getMediaControlEventDataBody();
                }

                return null;

            default:
                return null;
        }
    }

    /**
     * Serialises the archive as a binary plist; on failure the trace is printed and an empty array
     * is returned.
     */
    private static byte[] dumpPayload(NSDictionary plist) {
        byte[] payload = new byte[]{};
        try {
            payload = BinaryPropertyListWriter.writeToArray(plist);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Builds an archive reference whose name is the decimal value and whose single byte is the
     * value cast to byte, so only 0 to 255 map one to one; this file uses 1 to 7.
     */
    private static UID buildUID(int value) {
        return new UID(String.valueOf(value), new byte[]{(byte)value});
    }

    /**
     * Builds a keyed archive in which each UID is an index into "$objects", so the slots must stay
     * in this order. Slot 1 is the text operation, which points to the keyboard output (2), its
     * class (7) and the target session (5). Slot 2 points to the inserted text in slot 3 and to
     * its class in slot 4. Slot 5 wraps the session uid, with its class in slot 6. Index 0 is
     * filled before the real objects.
     */
    private static byte[] textInputPayload(UID uid, String text) {
        NSDictionary plist = new NSDictionary();
        plist.put("$version", 100000);
        plist.put("$archiver", "RTIKeyedArchiver");

        NSDictionary topDictionary = new NSDictionary();
        topDictionary.put("textOperations", buildUID(1));
        plist.put("", topDictionary);

        NSArray objects = new NSArray(8);
        objects.setValue(0, "");

        NSDictionary objectData2 = new NSDictionary(); // UID(1)
        objectData2.put("keyboardOutput", buildUID(2));
        objectData2.put("$class", buildUID(7));
        objectData2.put("targetSessionUUID", buildUID(5));
        objects.setValue(1, objectData2);

        NSDictionary objectData3 = new NSDictionary(); // UID(2)
        objectData3.put("insertionText", buildUID(3));
        objectData3.put("$class", buildUID(4));
        objects.setValue(2, objectData3);

        objects.setValue(3, text);

        NSDictionary objectData5 = new NSDictionary(); // UID(4)
        objectData5.put("$classname", "TIKeyboardOutput");

        NSArray classes = new NSArray(2);
        classes.setValue(0, "TIKeyboardOutput");
        classes.setValue(1, "NSObject");
        objectData5.put("$classes", classes);
        objects.setValue(4, objectData5);

        NSDictionary objectData6 = new NSDictionary(); // UID(5)
        objectData6.put("NS.uuidbytes", uid);
        objectData6.put("$class", buildUID(6));
        objects.setValue(5, objectData6);

        NSDictionary objectData7 = new NSDictionary(); // UID(6)
        objectData7.put("$classname", "NSUUID");

        NSArray nsuuidClasses = new NSArray(2);
        nsuuidClasses.setValue(0, "NSUUID");
        nsuuidClasses.setValue(1, "NSObject");
        objectData7.put("$classes", nsuuidClasses);
        objects.setValue(6, objectData7);

        NSDictionary objectData8 = new NSDictionary(); // UID(7)
        objectData8.put("$classname", "RTITextOperations");

        NSArray textOperationClasses = new NSArray(2);
        textOperationClasses.setValue(0, "RTITextOperations");
        textOperationClasses.setValue(1, "NSObject");
        objectData8.put("$classes", textOperationClasses);
        objects.setValue(7, objectData8);

        plist.put("$objects", objects);
        return AirPlayCompanionService.dumpPayload(plist);
    }

    /**
     * Same archive shape as textInputPayload, but the keyboard output object is empty and the
     * whole remaining text sits in slot 4 under textToAssert, not as an insertion. The slot
     * numbers shift to match: class in 3, text in 4.
     */
    private static byte[] textClearPayload(UID uid, String text) {
        NSDictionary plist = new NSDictionary();
        plist.put("$version", 100000);
        plist.put("$archiver", "RTIKeyedArchiver");

        NSDictionary topDictionary = new NSDictionary();
        topDictionary.put("textOperations", buildUID(1));
        plist.put("", topDictionary);

        NSArray objects = new NSArray(8);
        objects.setValue(0, "");

        NSDictionary objectData2 = new NSDictionary(); // UID(1)
        objectData2.put("$class", buildUID(7));
        objectData2.put("targetSessionUUID", buildUID(5));
        objectData2.put("keyboardOutput", buildUID(2));
        objectData2.put("textToAssert", buildUID(4));
        objects.setValue(1, objectData2);

        NSDictionary objectData3 = new NSDictionary(); // UID(2)
        objectData3.put("$class", buildUID(3));
        objects.setValue(2, objectData3);

        NSDictionary objectData5 = new NSDictionary(); // UID(3)
        objectData5.put("$classname", "TIKeyboardOutput");

        NSArray classes = new NSArray(2);
        classes.setValue(0, "TIKeyboardOutput");
        classes.setValue(1, "NSObject");
        objectData5.put("$classes", classes);
        objects.setValue(3, objectData5);

        objects.setValue(4, text);

        NSDictionary objectData6 = new NSDictionary(); // UID(5)
        objectData6.put("NS.uuidbytes", uid);
        objectData6.put("$class", buildUID(6));
        objects.setValue(5, objectData6);

        NSDictionary objectData7 = new NSDictionary(); // UID(6)
        objectData7.put("$classname", "NSUUID");

        NSArray nsuuidClasses = new NSArray(2);
        nsuuidClasses.setValue(0, "NSUUID");
        nsuuidClasses.setValue(1, "NSObject");
        objectData7.put("$classes", nsuuidClasses);
        objects.setValue(6, objectData7);

        NSDictionary objectData8 = new NSDictionary(); // UID(7)
        objectData8.put("$classname", "RTITextOperations");

        NSArray textOperationClasses = new NSArray(2);
        textOperationClasses.setValue(0, "RTITextOperations");
        textOperationClasses.setValue(1, "NSObject");
        objectData8.put("$classes", textOperationClasses);
        objects.setValue(7, objectData8);

        plist.put("$objects", objects);
        return AirPlayCompanionService.dumpPayload(plist);
    }

    /**
     * Handshake states in the order they occur. PAIRING is only used when no pairing UUID is
     * stored. After pairing, setupCredentials moves to VERIFICATION_STEP_1, and CONNECTED turns on
     * encrypted routing of replies.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRING,
        VERIFICATION_STEP_1,
        VERIFICATION_STEP_2,
        CONNECTED,
    }
}
