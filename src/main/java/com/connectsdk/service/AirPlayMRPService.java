/*
 * Implements a remote-control client for services found under the _mediaremotetv._tcp zeroconf
 * type. It exchanges length-prefixed protobuf ProtocolMessage frames over one TCP socket.
 * connect() opens the socket and sends a device-info introduction. The device's reply drives a
 * state machine: SRP PIN pairing the first time, or key verification when the config already holds
 * a pairing UUID, both carried as TLV data inside crypto-pairing messages. Verification's shared
 * secret yields read and write keys, after which the service reaches CONNECTED, sends its setup
 * messages and polls the playback queue every 5000 ms. Key, touch, text, power and seek calls
 * become protobuf messages written through one sendMessage path, while incoming state, keyboard
 * and HID-registration messages update media info, play state and listeners.
 */
package com.connectsdk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.airplay.AirPlayErrorCodes;
import com.connectsdk.service.airplay.general.AirPlayChaChaDecoder;
import com.connectsdk.service.airplay.general.AirPlayChaChaEncoder;
import com.connectsdk.service.airplay.general.AirPlayClientEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayCredentials;
import com.connectsdk.service.airplay.general.AirPlayEdsaSigner;
import com.connectsdk.service.airplay.general.AirPlayServerEvidenceRoutine;
import com.connectsdk.service.airplay.general.AirPlayXRoutineWithUserIdentity;
import com.connectsdk.service.airplay.mrp.AirPlayMRPVirtualKeyCodes;
import com.connectsdk.service.airplay.protobuf.ClientUpdatesConfigMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.ClientUpdatesConfigMessageOuterClass.ClientUpdatesConfigMessage;
import com.connectsdk.service.airplay.protobuf.CommandInfoOuterClass;
import com.connectsdk.service.airplay.protobuf.CommandOptionsOuterClass;
import com.connectsdk.service.airplay.protobuf.ContentItemOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass.CryptoPairingMessage;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass.DeviceInfoMessage;
import com.connectsdk.service.airplay.protobuf.KeyboardMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.KeyboardMessageOuterClass.KeyboardMessage;
import com.connectsdk.service.airplay.protobuf.NowPlayingInfoOuterClass;
import com.connectsdk.service.airplay.protobuf.PlaybackQueueRequestMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.PlaybackQueueRequestMessageOuterClass.PlaybackQueueRequestMessage;
import com.connectsdk.service.airplay.protobuf.ProtocolMessageOuterClass.ProtocolMessage;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceMessageOuterClass.RegisterHIDDeviceMessage;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass.RegisterHIDDeviceResultMessage;
import com.connectsdk.service.airplay.protobuf.SendCommandMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendCommandMessageOuterClass.SendCommandMessage;
import com.connectsdk.service.airplay.protobuf.SendHIDEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendHIDEventMessageOuterClass.SendHIDEventMessage;
import com.connectsdk.service.airplay.protobuf.SendPackedVirtualTouchEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendVirtualTouchEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage;
import com.connectsdk.service.airplay.protobuf.SetConnectionStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetConnectionStateMessageOuterClass.SetConnectionStateMessage;
import com.connectsdk.service.airplay.protobuf.SetNowPlayingClientMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetNowPlayingClientMessageOuterClass.SetNowPlayingClientMessage;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass.SetStateMessage;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass.TextInputMessage;
import com.connectsdk.service.airplay.protobuf.UpdateClientMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.UpdateClientMessageOuterClass.UpdateClientMessage;
import com.connectsdk.service.airplay.protobuf.UpdateContentItemMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.UpdateContentItemMessageOuterClass.UpdateContentItemMessage;
import com.connectsdk.service.airplay.protobuf.VirtualTouchDeviceDescriptorOuterClass;
import com.connectsdk.service.airplay.protobuf.VirtualTouchEventOuterClass;
import com.connectsdk.service.airplay.protobuf.WakeDeviceMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.WakeDeviceMessageOuterClass.WakeDeviceMessage;
import com.connectsdk.service.airplay.util.AirPlayBerTag;
import com.connectsdk.service.airplay.util.AirPlayBerTagEnum;
import com.connectsdk.service.airplay.util.AirPlayBerTlv;
import com.connectsdk.service.airplay.util.AirPlayBerTlvBuilder;
import com.connectsdk.service.airplay.util.AirPlayBerTlvParser;
import com.connectsdk.service.airplay.util.AirPlayVarInt;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.MessageLite;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;

import djb.Curve25519;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * Each get...Control getter returns this same object, so every capability shares one socket, one
 * connection state machine and one set of session keys.
 */
public class AirPlayMRPService extends AirPlayService implements KeyControl, TextInputControl, MediaControl, 
																 MouseControl, PowerControl, MediaPlayer {
	private static final String SHA_512 = "SHA-512";
	/**
	 * Byte length that both the client proof M1 and the device's proof must have; 64 is the output
	 * size of SHA-512.
	 */
	private static final int AIRPLAY_PROOF_LENGTH = 64;
	/**
	 * Required byte length of the SRP public values A and B: the 3072-bit group gives 3072 / 8 =
	 * 384 bytes.
	 */
	private static final int AIRPLAY_PUBLIC_KEY_LENGTH = 384;
    /**
     * Required length of the salt in the device's first pairing reply; handleMessage checks it
     * before asking for a PIN.
     */
    private static final int AIRPLAY_SALT_LENGTH = 16;
    /**
     * Group size passed with SHA_512 to SRP6CryptoParams.getInstance in sendPairingKey.
     */
    private static final int BITSIZE = 3072;
    public static final String ID = "AirPlayMRPService";
    /**
     * connect() moves from INITIAL to PAIRING or VERIFICATION_STEP_1. Pairing ends by entering
     * VERIFICATION_STEP_1. VERIFICATION_STEP_2 follows the device's first verification reply, and
     * CONNECTED follows once session keys exist. isConnected() treats INITIAL as not connected.
     */
    private enum ConnectionState { INITIAL, PAIRING, 
		VERIFICATION_STEP_1, VERIFICATION_STEP_2, CONNECTED}

	/**
	 * Set only in the successful connect callback and cleared in disconnect(); sendMessage writes
	 * nothing while it is null.
	 */
	private AsyncSocket socket;
	
	/**
	 * Used when parsing every incoming frame; an extension not added in registerMessages would
	 * stay in unknown fields, and getExtension would return its default instance.
	 */
	private final ExtensionRegistry REGISTRY = ExtensionRegistry.newInstance();
	/**
	 * Copy-on-write, so the UI-thread loop in proceedKeyboardUpdate can iterate while other
	 * threads subscribe.
	 */
	private final CopyOnWriteArrayList<TextInputStatusListener> keyboardListeners;
	private final ArrayList<MediaInfoListener> mediaInfoListeners;
	private final ArrayList<PlayStateListener> playStateListeners;
	/**
	 * A new SRP client session is made for each pairing attempt; its state (INIT, STEP_2, STEP_3)
	 * decides which pairing reply handleMessage expects next.
	 */
	private SRP6ClientSession srp;
	/**
	 * Ephemeral Curve25519 key pair made in proceedVerificationStep1; step 2 uses it for the
	 * shared secret and inside both sets of signed data.
	 */
	private byte[] verificationPublic;
	private byte[] verificationPrivate;
	/**
	 * Curve25519 result of verification step 2 and the only input key for both session keys in
	 * generateSessionKeysAndStartInteraction.
	 */
	private byte[] sharedSecret;
	/**
	 * Bytes of a random UUID string. It is sent as the pairing username, signed in both pairing
	 * and verification, and stored in the config so later connections verify instead of pairing.
	 */
	private byte[] pairingUUID;
	/**
	 * Salt and SRP public value B from the device's first pairing reply; sendPairingKey reads both
	 * after the user enters the PIN.
	 */
	private byte[] salt;
	private byte[] devicePublicKey;
	/**
	 * Key for the encrypted pair-setup exchange, derived in finishSRP and needed again by
	 * setupCredentials to open the device's answer.
	 */
	private byte[] encryptionKey;
	/**
	 * Holds the write and read session keys. Once non-null, incoming frames are decrypted, and
	 * outgoing frames sent with encoded set are encrypted.
	 */
	private AirPlayCredentials credentials;
	private ConnectionState state = ConnectionState.INITIAL;
	/**
	 * Identifier the device returned for the registered virtual touch device; -1 means none is
	 * registered.
	 */
	private int deviceIdentifier = -1;
	/**
	 * Playback-queue polling timer; at most one exists, because scheduleUpdateRequest returns
	 * while it is set.
	 */
	private Timer timer;
	/**
	 * Created on demand by getMediaInfo(); set to null when a state message carries no playback
	 * data at all.
	 */
	private MediaInfo mediaInfo;
	private PlayStateStatus playStateStatus = PlayStateStatus.Unknown;
	/**
	 * Received bytes that do not yet form a whole frame; the data callback appends to it and takes
	 * complete frames off the front.
	 */
	private byte[] buffer = new byte[0];

    /**
     * Pairing type is fixed to PIN code here, and message extensions are registered before any
     * frame can arrive.
     */
    public AirPlayMRPService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        pairingType = PairingType.PIN_CODE;
        keyboardListeners = new CopyOnWriteArrayList<>();
        mediaInfoListeners = new ArrayList<>();
        playStateListeners = new ArrayList<>();
        connected = false;
		registerMessages();
    }

	/**
	 * Matches services advertised through zeroconf under the _mediaremotetv._tcp type and tags
	 * them with this service's ID.
	 */
	public static DiscoveryFilter discoveryFilter() {
		return new DiscoveryFilter(ID, new HashMap<String, String>() {
			{
				put("zeroconf", "_mediaremotetv._tcp.local.");
			}
		});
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
		capabilities.add("TextInputControl.Send");
		capabilities.add("TextInputControl.Delete");
		capabilities.add("TextInputControl.Enter");
		capabilities.add("MouseControl.Click");
		capabilities.add("MouseControl.Move");

		setCapabilities(capabilities);
	}

	/**
	 * Ignores the argument: pairing always uses a PIN, which sendPairingKey feeds into SRP.
	 */
	@Override
	public void setPairingType(PairingType pairingType) {
		this.pairingType = PairingType.PIN_CODE;
	}

	/**
	 * Each interface this class implements maps to its own level getter, and all of those return
	 * HIGH; any other class gets NOT_SUPPORTED.
	 */
	@Override
	public CapabilityPriorityLevel getPriorityLevel(
			Class<? extends CapabilityMethods> clazz) {
		if (clazz.equals(KeyControl.class)) {
			return getKeyControlCapabilityLevel();
		} else if (clazz.equals(TextInputControl.class)) {
			return getTextInputControlCapabilityLevel();
		} else if (clazz.equals(MediaControl.class)) {
			return getMediaControlCapabilityLevel();
		} else if (clazz.equals(MouseControl.class)) {
			return getMouseControlCapabilityLevel();
		} else if (clazz.equals(PowerControl.class)) {
			return getPowerControlCapabilityLevel();
		} else if (clazz.equals(MediaPlayer.class)) {
			return getMediaPlayerCapabilityLevel();
		}

		return CapabilityPriorityLevel.NOT_SUPPORTED;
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
	public MediaPlayer getMediaPlayer() {
		return this;
	}

	@Override
	public MouseControl getMouseControl() {
		return this;
	}

	@Override
	public PowerControl getPowerControl() {
		return this;
	}

	@Override
	public TextInputControl getTextInputControl() {
		return this;
	}

	//SEND KEY CODE
	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		// Delegates to the one-argument form, which sends a pressed event followed by a released
		// event.
		sendKeyCode(keyCode);
	}

	@Override
	public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void up(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_UP);
	}

	@Override
	public void down(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.KEY_DOWN);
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
	public void ok(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.CONFIRM);
	}

	/**
	 * Back is sent as the MENU key.
	 */
	@Override
	public void back(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.MENU);
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.HOME);
	}

	@Override
	public void info(ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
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
	public void volumeUp(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.VOLUME_UP);
	}

	@Override
	public void volumeDown(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.VOLUME_DOWN);
	}

	@Override
	public void volumeMute(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.MUTE);
	}

	@Override
	public void instantReplay(ResponseListener<Object> listener) {

	}

	@Override
	public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	//PLAY CAPABILITY
	@Override
	public void play(ResponseListener<Object> listener) {
		// Goes through sendKeyCode(KeyCode, ResponseListener), so play is a press and release of
		// the PLAY key, not a command message.
		sendKeyCode(KeyCode.PLAY, listener);
	}

	@Override
	public void pause(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.PAUSE, listener);
	}

	@Override
	public void stop(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.STOP, listener);
	}

	@Override
	public void previous(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
	}

	@Override
	public void next(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.SKIP_FORWARD,listener);
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.REWIND,listener);
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		sendKeyCode(KeyCode.FAST_FORWARD, listener);
	}

	/**
	 * The position goes into the command options and is sent as a SeekToPlaybackPosition command
	 * with a new random identifier.
	 */
	@Override
	public void seek(long position, ResponseListener<Object> listener) {
		CommandOptionsOuterClass.CommandOptions.Builder optionsBuilder = CommandOptionsOuterClass.CommandOptions.newBuilder()
			.setPlaybackPosition(position);

		CommandInfoOuterClass.Command cmd = CommandInfoOuterClass.Command.SeekToPlaybackPosition;
		SendCommandMessage command = SendCommandMessage.newBuilder()
				.setOptions(optionsBuilder.build()).setCommand(cmd).build();

        sendMessage(SendCommandMessageOuterClass.sendCommandMessage, command, ProtocolMessage.Type.SEND_COMMAND_MESSAGE, UUID.randomUUID().toString(), 0, false);
	}

	/**
	 * Adds the listener once; null and duplicates are ignored. No subscription object is returned,
	 * so removal goes through removePlayStateListener. disconnect() clears the list.
	 */
	@Override
	public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
		if (listener == null) return null;
		if (!playStateListeners.contains(listener)) {
			playStateListeners.add(listener);
		}
		return null;
	}

	@Override
	public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {

		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void displayImage(String url, String mimeType, String title,
	                         String description, String iconSrc, LaunchListener listener) {

		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void playMedia(String url, String mimeType, String title,
	                      String description, String iconSrc, boolean shouldLoop, LaunchListener listener) {

		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Posts the current info once. getMediaInfo() creates an empty MediaInfo when nothing has been
	 * received, so the listener gets an object even before the first state message.
	 */
	@Override
	public void getMediaInfo(MediaInfoListener listener) {
		if (listener == null) return;
		Util.postSuccess(listener, getMediaInfo());
	}

	/**
	 * Listeners added here are notified from proceedSetStateMessageUpdate and are removed when
	 * disconnect() clears the list.
	 */
	@Override
	public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
		if (listener != null && !mediaInfoListeners.contains(listener)) {
			mediaInfoListeners.add(listener);
		}

		return null;
	}

	@Override
	public CapabilityPriorityLevel getMouseControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	/**
	 * The registration is sent only while no identifier is known. The identifier arrives later in
	 * a REGISTER_HID_DEVICE_RESULT_MESSAGE with error code 0, so touchEnabled() stays false until
	 * that reply is handled.
	 */
	@Override
	public void connectMouse() {
		if (deviceIdentifier == -1) {
			sendRegisterHIDDeviceMessage();
		} else {
			Log.d(Util.T, "Device has already registered mouse control.");
		}
	}

	/**
	 * Only forgets the identifier locally; no message is sent, so a later connectMouse() registers
	 * again.
	 */
	@Override
	public void disconnectMouse() {
		deviceIdentifier = -1;
	}

	@Override
	public boolean touchEnabled() {
		return deviceIdentifier != -1;
	}

	/**
	 * Sends one virtual touch event for finger 1 with phase 2, using the given values as X and Y
	 * and the registered device identifier.
	 */
	@Override
	public void move(double dx, double dy) {
		VirtualTouchEventOuterClass.VirtualTouchEvent eventRequest = VirtualTouchEventOuterClass.VirtualTouchEvent.newBuilder()
		                                                  .setX(dx)
		                                                  .setY(dy)
		                                                  .setFinger(1)
		                                                  .setPhase(2).build();

		SendVirtualTouchEventMessage touch = SendVirtualTouchEventMessage.newBuilder()
		                                                                 .setDeviceIdentifier(deviceIdentifier).setEvent(eventRequest).build();

		sendMessage(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage, touch, ProtocolMessage.Type.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
	}

	@Override
	public void move(PointF delta) {

	}

	@Override
	public void scroll(double dx, double dy) {

	}

	@Override
	public void scroll(PointF vector) {

	}

	/**
	 * A click is a press and release of the select key, the same as ok().
	 */
	@Override
	public void click() {
		sendKeyCode(KeyCode.CONFIRM);
	}

	@Override
	public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}
	/**
	 * Inserts the whole string through one text-input message, sent with encoding enabled like the
	 * other post-connection messages.
	 */
	@Override
	public void sendText(String input) {
		TextInputMessage text = TextInputMessage.newBuilder()
		                                        .setActionType(TextInputMessage.ActionType.Insert)
		                                        .setText(input)
		                                        .build();

		sendMessage(TextInputMessageOuterClass.textInputMessage, text, ProtocolMessage.Type.TEXT_INPUT_MESSAGE, null, 0, true);
	}

	/**
	 * Subscribers receive keyboard updates from proceedKeyboardUpdate; disconnect() clears them.
	 */
	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
		if (listener != null && keyboardListeners != null && !keyboardListeners.contains(listener)) {
			keyboardListeners.add(listener);
		}
		return null;
	}

	@Override
	public void sendEnter() {

	}

	/**
	 * A delete action carries no text.
	 */
	@Override
	public void sendDelete() {
		TextInputMessage text = TextInputMessage.newBuilder()
		                                        .setActionType(TextInputMessage.ActionType.Delete)
		                                        .build();
		sendMessage(TextInputMessageOuterClass.textInputMessage, text, ProtocolMessage.Type.TEXT_INPUT_MESSAGE, null, 0, true);
	}

	//POWER CONTROLL
	@Override
	public void powerOff(ResponseListener<Object> listener) {
		// Power off is a press and release of the POWER key.
		sendKeyCode(KeyCode.POWER);
	}

	/**
	 * Sends an empty wake-device message; it is also called once with a null listener at the end
	 * of session setup.
	 */
	@Override
	public void powerOn(ResponseListener<Object> listener) {
		WakeDeviceMessage wakeDeviceMessage = WakeDeviceMessage.newBuilder().build();
		sendMessage(WakeDeviceMessageOuterClass.wakeDeviceMessage, wakeDeviceMessage, ProtocolMessage.Type.WAKE_DEVICE_MESSAGE, null, 0, true);
	}

	@Override
	public void powerStatus(ResponseListener<PowerStatus> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}
	@Override
	public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * State leaves INITIAL as soon as connect() runs, so the socket checks decide whether the link
	 * is actually up; disconnect() puts the state back to INITIAL.
	 */
	@Override
	public boolean isConnected() {
		return socket != null && socket.isOpen() && !state.equals(ConnectionState.INITIAL);
	}

	/**
	 * Returns early when already connected. With no stored pairing UUID, a new one is made and
	 * saved, and SRP is prepared for PIN pairing. Otherwise the stored UUID is reused and the flow
	 * starts at verification. The socket then connects asynchronously, and handleConnectCompleted
	 * continues.
	 */
	@Override
	public void connect() {
		if (isConnected()) {
			return;
		}

		// re-create the config, keeping its listener, when it is not an MRP config
		if (!(serviceConfig instanceof AirPlayMRPServiceConfig)) {
			ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
			// The replacement config is built from the service UUID alone, with the old listener
			// moved across.
			serviceConfig = new AirPlayMRPServiceConfig(serviceConfig.getServiceUUID());
			serviceConfig.setListener(listener);
		}

		AirPlayMRPServiceConfig mrpServiceConfig = (AirPlayMRPServiceConfig) serviceConfig;

		if (mrpServiceConfig.getPairingUUID() == null) {
			setupSRP();
			// The UUID string's bytes, not its raw 16 bytes, become the pairing username. The
			// config keeps them, which is what makes the next connect() choose verification.
			pairingUUID = UUID.randomUUID().toString().getBytes();
			mrpServiceConfig.setPairingUUID(pairingUUID);
			// State is set before the socket connects, so the device's first DEVICE_INFO reply
			// picks the right branch in handleMessage.
			state = ConnectionState.PAIRING;
		} else {
			pairingUUID = mrpServiceConfig.getPairingUUID();
			state = ConnectionState.VERIFICATION_STEP_1;
		}

		int port = getServiceDescription().getPort();
		String address = getServiceDescription().getIpAddress();

		// handleConnectCompleted runs when the asynchronous connect finishes, with either an error
		// or the open socket.
		AsyncServer.getDefault().connectSocket(address, port, (err, socket) -> handleConnectCompleted(err, socket));
	}

	/**
	 * Installs custom routines for x and both evidence values; step1 and step2 then run in
	 * sendPairingKey and step3 in finishSRP, in that order on this session.
	 */
	private void setupSRP() {
		synchronized (this) {
			srp = new SRP6ClientSession();
			srp.setXRoutine(new AirPlayXRoutineWithUserIdentity());
			srp.setClientEvidenceRoutine(new AirPlayClientEvidenceRoutine());
			srp.setServerEvidenceRoutine(new AirPlayServerEvidenceRoutine());
		}
	}

	/**
	 * On failure, reports onConnectionFailure on the UI thread. On success, stores the socket,
	 * installs framing and close handling, and sends the introduction that starts the handshake.
	 */
	private void handleConnectCompleted(Exception err, AsyncSocket socket) {
		if (err != null) {
			// disconnect() only acts when isConnected() is true, and the socket is not yet stored
			// here, so the state is reset and the failure reported here.
			disconnect();
			state = ConnectionState.INITIAL;
			Util.runOnUI(() -> {
				if (listener != null) {
					listener.onConnectionFailure(AirPlayMRPService.this, new Error(err));
				}
			});
			return;
		}

		connected = true;

		this.socket = socket;
		this.socket.setDataCallback((emitter, bb) -> {
			// New bytes are appended and then the loop runs, so one chunk holding several frames
			// delivers all of them, while a partial frame stays buffered for the next callback.
			byte[] arr = bb.getAllByteArray();
			buffer = BytesUtil.joinBytes(buffer, arr);
			while (true) {
				if (buffer.length == 0) {
					return;
				}

				// Each frame is a length prefix followed by that many bytes, and
				// BytesUtil.size(length) gives the prefix width, matching encode(). Example: a
				// decoded length of 300 with a 2-byte prefix gives startIndex 2 and endIndex 302,
				// so 302 bytes must be buffered before the frame is taken.
				int length = BytesUtil.decode(buffer);
				if (length > buffer.length) {
					return;
				}
				// skipping decoded bytes;
				int startIndex = BytesUtil.size(length);
				int endIndex = startIndex + length;
				// True only for a negative length or an overflowing sum; the loop stops and the
				// buffer is left as it is.
				if (startIndex > endIndex) {
					return;
				}
				// wait until the whole message has arrived
				if (endIndex > buffer.length) {
					return;
				}

				arr = Arrays.copyOfRange(buffer, startIndex, endIndex);
				// The rest of the buffer is kept before dispatch, so handleMessage receives
				// exactly one message's bytes.
				buffer = Arrays.copyOfRange(buffer, endIndex, buffer.length);
				handleMessage(arr);
			}
		});

		// Both a socket close and an end of stream tear down the whole session through
		// disconnect().
		this.socket.setClosedCallback(ex -> disconnect());
		this.socket.setEndCallback(ex -> disconnect());

		// The introduction goes out unencrypted; the device's DEVICE_INFO reply drives the next
		// step.
		sendIntroduction();
	}

	@Override
	public void disconnect() {
		disconnect(null);
	}

	/**
	 * Once credentials exist, frames are decrypted with the read key, and a null result drops the
	 * frame. In CONNECTED, six message types are handled and others are ignored. Before that, only
	 * DEVICE_INFO and CRYPTO_PAIRING are acted on, with the branch chosen by state and, during
	 * pairing, by the SRP session's step. Any exception, such as a parse error, is printed and the
	 * frame dropped, so the data callback keeps running.
	 */
	private void handleMessage(byte[] bytes) {
		byte[] data = credentials != null ? credentials.decrypt(bytes) : bytes;
		if (data == null) return;
		try {
			ProtocolMessage message = ProtocolMessage.parseFrom(data, REGISTRY);
			ProtocolMessage.Type type = message.getType();
			if (state.equals(ConnectionState.CONNECTED)) {
				if (ProtocolMessage.Type.KEYBOARD_MESSAGE == type) {
					proceedKeyboardUpdate(message.getExtension(KeyboardMessageOuterClass.keyboardMessage));
				} else if (ProtocolMessage.Type.REGISTER_HID_DEVICE_RESULT_MESSAGE == type) {
					proceedRegisterMouseControlUpdate(message
							.getExtension(RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage));
				} else if (ProtocolMessage.Type.SET_STATE_MESSAGE == type) {
		            proceedSetStateMessageUpdate(message.getExtension(SetStateMessageOuterClass.setStateMessage));
				} else if (ProtocolMessage.Type.UPDATE_CONTENT_ITEM_MESSAGE == type) {
					proceedUpdateContentItemMessage(message.getExtension(UpdateContentItemMessageOuterClass.updateContentItemMessage));
				} else if (ProtocolMessage.Type.SET_NOW_PLAYING_CLIENT_MESSAGE == type) {
					proceedSetNowPlayingClient(message.getExtension(SetNowPlayingClientMessageOuterClass.setNowPlayingClientMessage));
				} else if (ProtocolMessage.Type.UPDATE_CLIENT_MESSAGE == type) {
					proceedUpdateClientMessage(message.getExtension(UpdateClientMessageOuterClass.updateClientMessage));
				}
			} else {
				// DEVICE_INFO answers the introduction: with a stored pairing UUID, verification
				// starts; otherwise, PIN pairing starts.
				if (ProtocolMessage.Type.DEVICE_INFO_MESSAGE == type) {
					if (state.equals(ConnectionState.VERIFICATION_STEP_1)) {
						proceedVerificationStep1();
					} else {
						initiatePairing();
					}
				} else if (ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE == type) {
					CryptoPairingMessage pairingMessage =
							message.getExtension(CryptoPairingMessageOuterClass.cryptoPairingMessage);

					ByteString dataPairing = pairingMessage.getPairingData();
					AirPlayBerTlvParser parser = new AirPlayBerTlvParser();

					byte [] rawData = dataPairing.toByteArray();
					List<AirPlayBerTlv> tlvs = parser.parse(rawData);
					// In VERIFICATION_STEP_1, this is the device's answer to our public key;
					// proceedVerificationStep2 parses the raw data again itself.
					if (state.equals(ConnectionState.VERIFICATION_STEP_1)) {
						proceedVerificationStep2(rawData);
					} else if (state.equals(ConnectionState.VERIFICATION_STEP_2)) {
						// This is the answer to our signed verification message. An error TLV
						// together with a sequence TLV aborts; anything else is taken as
						// acceptance, and the session keys are derived.
						AirPlayBerTlv sequenceTlv = parser.findTlv(tlvs,
								new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()));
						AirPlayBerTlv errorTlv = parser.findTlv(tlvs,
								new AirPlayBerTag(AirPlayBerTagEnum.ErrorCode.getCode()));
						if (errorTlv != null && sequenceTlv != null) {
							// cancelPairing also wipes the stored pairing identity, so a rejected
							// verification leads to fresh PIN pairing on the next connect.
							cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
							return;
						}

						generateSessionKeysAndStartInteraction();
					} else if (state.equals(ConnectionState.PAIRING)) {
						// INIT means no PIN has been entered yet. This reply to initiatePairing
						// carries either the salt and public key, or a back-off or error TLV,
						// which are checked first.
						if (srp.getState() == SRP6ClientSession.State.INIT) {
							AirPlayBerTlv backOffTlv = parser.findTlv(tlvs,
									new AirPlayBerTag(AirPlayBerTagEnum.BackOff.getCode()));
							AirPlayBerTlv errorTlv = parser.findTlv(tlvs,
									new AirPlayBerTag(AirPlayBerTagEnum.ErrorCode.getCode()));

							if (backOffTlv != null) {
								cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_BACK_OFF));
							} else if (errorTlv != null) {
								cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_REBOOT));
							} else {
								AirPlayBerTlv saltTlv = parser.findTlv(tlvs,
										new AirPlayBerTag(AirPlayBerTagEnum.Salt.getCode()));
								AirPlayBerTlv keyTlv = parser.findTlv(tlvs,
										new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));
								// The salt must be 16 bytes and the device key 384 bytes;
								// otherwise the method returns here and no PIN prompt is shown.
								salt = saltTlv.getBytesValue();
								if (salt.length != AIRPLAY_SALT_LENGTH) {
									return;
								}

								devicePublicKey = keyTlv.getBytesValue();
								if (devicePublicKey.length != AIRPLAY_PUBLIC_KEY_LENGTH) {
									return;
								}

								// The PIN request goes to the listener on the UI thread; the
								// user's answer comes back through sendPairingKey.
								Util.runOnUI(() -> listener.onPairingRequired(AirPlayMRPService.this, pairingType, null));
							}
						} else if (srp.getState() == SRP6ClientSession.State.STEP_2) {
							AirPlayBerTlv proofTlv = parser.findTlv(tlvs, new AirPlayBerTag(AirPlayBerTagEnum.Proof.getCode()));
							if (proofTlv == null || proofTlv.getBytesValueLength() != AIRPLAY_PROOF_LENGTH) {
								cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
								return;
							}

							byte[] serverEvidence = proofTlv.getBytesValue();
							finishSRP(serverEvidence);
						} else if (srp.getState() == SRP6ClientSession.State.STEP_3) {
							AirPlayBerTlv encryptedDataTlv = parser.findTlv(tlvs,
									new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()));
							if (encryptedDataTlv == null) {
								cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
								return;
							}

							byte[] encryptedData = encryptedDataTlv.getBytesValue();
							setupCredentials(encryptedData);
						}
					}
				} else {
					Log.d(Util.T, "Unknown message type: " + message.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefixes the array with its length, written by AirPlayVarInt into a buffer sized by
	 * BytesUtil.size; this is the inverse of the framing in the data callback.
	 */
	private static byte[] encode(final byte [] arrayToEncode) {
		ByteBuffer bb = ByteBuffer.allocate(BytesUtil.size(arrayToEncode.length));
		AirPlayVarInt.encode(bb, arrayToEncode.length);
		byte [] bytes = bb.array();

		return BytesUtil.joinBytes(bytes, arrayToEncode);
	}

	/**
	 * Derives the write and read keys from the verification shared secret, using one salt and two
	 * info strings. Credentials and CONNECTED are set before the follow-up messages, so those are
	 * encrypted and their replies reach the connected branch. It then reports the connection,
	 * announces the connected state, requests keyboard, artwork and now-playing updates, starts
	 * polling and wakes the device.
	 */
	private void generateSessionKeysAndStartInteraction() {
		String writeSalt = "MediaRemote-Salt";
		String writeSecret = "MediaRemote-Write-Encryption-Key";
		String readSalt = "MediaRemote-Salt";
		String readSecret = "MediaRemote-Read-Encryption-Key";

		byte[] readSaltBytes = readSalt.getBytes();
		byte[] readSecretBytes = readSecret.getBytes();
		byte[] writeSaltBytes = writeSalt.getBytes();
		byte[] writeSecretBytes = writeSecret.getBytes();

		byte[] writeKey = HKDF(sharedSecret, writeSaltBytes, writeSecretBytes);
		byte[] readKey = HKDF(sharedSecret, readSaltBytes, readSecretBytes);
		credentials = new AirPlayCredentials(writeKey, readKey);
		state = ConnectionState.CONNECTED;

		reportConnected();
		sendConnectionState();
		sendClientUpdatesConfig();
		scheduleUpdateRequest();
		powerOn(null);
	}

	/**
	 * Plain HKDF with SHA-512: the first argument is the input key material, the second the salt
	 * and the third the info. The result is always 32 bytes.
	 */
	private byte[] HKDF(final byte [] inputKey, final byte[] salt, final byte[] info) {
		HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
		HKDFParameters params = new HKDFParameters(inputKey, salt, info);

		hkdf.init(params);

		byte[] generated = new byte[32];
		hkdf.generateBytes(generated, 0, generated.length);

		return generated;
	}

	/**
	 * step3 checks the device's evidence and throws on a mismatch, which lands in the catch and
	 * cancels pairing. A new random seed creates the signing key. The signed data is an HKDF value
	 * from the session key hash, then the pairing UUID, then the signer's public key. The identity
	 * TLV is encrypted with a second HKDF key and sent as sequence 5.
	 */
	private void finishSRP(final byte[] serverProof) {
		BigInteger serverEvidence = BigIntegerUtils.bigIntegerFromBytes(serverProof);

		try {
			srp.step3(serverEvidence);
			byte[] sessionKey = srp.getSessionKeyHash();

			// The seed is saved in the config because proceedVerificationStep2 rebuilds the same
			// signer from it on later verifications.
			byte[] seed = SecureRandom.getSeed(32);
			((AirPlayMRPServiceConfig) serviceConfig).setSeed(seed);
			AirPlayEdsaSigner signer = new AirPlayEdsaSigner(seed);

			String saltStr = "Pair-Setup-Controller-Sign-Salt";
			String infoStr = "Pair-Setup-Controller-Sign-Info";

			byte [] saltData = HKDF(sessionKey, saltStr.getBytes(), infoStr.getBytes());
			byte [] data = BytesUtil.joinBytes(saltData, pairingUUID, signer.getPublicKey());
			byte [] signature = signer.sign(data);

			saltStr = "Pair-Setup-Encrypt-Salt";
			infoStr = "Pair-Setup-Encrypt-Info";

			// Kept in a field because setupCredentials decrypts the device's answer with this same
			// key.
			encryptionKey = HKDF(sessionKey, saltStr.getBytes(), infoStr.getBytes());

			byte [] resultingKey = new AirPlayBerTlvBuilder()
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()), pairingUUID)
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), signer.getPublicKey())
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()), signature)
					.buildArray();

			String nonceStr = "PS-Msg05";
			byte [] nonce = nonceStr.getBytes();

			// The nonce is the bytes of PS-Msg05 for this message; the device's answer is opened
			// with PS-Msg06 in setupCredentials.
			byte [] keys = new AirPlayChaChaEncoder(nonce, encryptionKey).encodeCiphertext(resultingKey);

			byte[] dataKey = new AirPlayBerTlvBuilder()
					.addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte) 0x05)
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()), keys)
					.buildArray();

			ByteString key = ByteString.copyFrom(dataKey);

			CryptoPairingMessage message = CryptoPairingMessage.newBuilder()
			                                                   .setStatus(0).setPairingData(key).build();

			sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
		} catch (Exception e) {
			cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
		}

	}

	/**
	 * Requires that the INIT-branch reply has already stored salt and devicePublicKey, and that
	 * srp exists. Runs SRP steps 1 and 2 with the identity Pair-Setup, the PIN as password, the
	 * 3072-bit group and SHA-512. It then sends A and the client proof M1 as sequence 3. A must be
	 * 384 bytes and M1 64 bytes; any other length cancels pairing.
	 */
	@Override
	public void sendPairingKey(String pairingKey) {
		SRP6CryptoParams cryptoParams = SRP6CryptoParams.getInstance(BITSIZE, SHA_512);
		// step1 moves srp out of INIT and step2 into STEP_2, so the device's next pairing reply is
		// routed to finishSRP instead of being read as a salt reply.
		srp.step1("Pair-Setup", pairingKey);

		try {
			BigInteger saltBigInt = BigIntegerUtils.bigIntegerFromBytes(salt);
			BigInteger publicKeyBigInt =  BigIntegerUtils.bigIntegerFromBytes(devicePublicKey);
			SRP6ClientCredentials credentials = srp.step2(cryptoParams, saltBigInt, publicKeyBigInt);

			byte[] data = BigIntegerUtils.bigIntegerToBytes(credentials.A);
			if (data.length != AIRPLAY_PUBLIC_KEY_LENGTH) {
				cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
				return;
			}

			byte[] clientProof = BigIntegerUtils.bigIntegerToBytes(credentials.M1);
			if (clientProof.length != AIRPLAY_PROOF_LENGTH) {
				cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
				return;
			}

			byte[] resultingKey = new AirPlayBerTlvBuilder()
					.addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte) 0x03)
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), data)
					.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Proof.getCode()), clientProof)
					.buildArray();
			ByteString key = ByteString.copyFrom(resultingKey);

			CryptoPairingMessage message = CryptoPairingMessage.newBuilder()
			                                                   .setStatus(0).setPairingData(key).build();
			sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
		} catch (SRP6Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Starts PIN pairing with pairing method 0 and sequence 1; handleMessage reads the device's
	 * reply in its INIT branch.
	 */
	private void initiatePairing() {
		state = ConnectionState.PAIRING;

		// method 0x00 means a SRP pairing
		byte [] resultingKey = new AirPlayBerTlvBuilder()
				.addByte(new AirPlayBerTag(AirPlayBerTagEnum.PairingMethod.getCode()), (byte) 0x00)
				.addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte) 0x01)
				.buildArray();

		ByteString key = ByteString.copyFrom(resultingKey);

		CryptoPairingMessage message = CryptoPairingMessage.newBuilder()
		                                                   .setStatus(0)
		                                                   .setIsUsingSystemPairing(false)
		                                                   .setIsRetrying(false)
		                                                   .setState(2)
		                                                   .setPairingData(key)
		                                                   .build();

		sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
	}


	/**
	 * First message after connecting, sent unencrypted with a random identifier; the unique
	 * identifier field is Arrays.toString of the pairingUUID bytes.
	 */
	private void sendIntroduction() {
		DeviceInfoMessage deviceInfoMessage = DeviceInfoMessage.newBuilder()
		                                                       .setUniqueIdentifier(Arrays.toString(pairingUUID))
		                                                       .setName("Example Remote")
		                                                       .setSystemBuildVersion("17C54")
		                                                       .setApplicationBundleIdentifier("com.example.remote")
		                                                       .setProtocolVersion(1)
		                                                       .setAllowsPairing(true)
		                                                       .setSupportsSystemPairing(true)
		                                                       .build();
		String uid = UUID.randomUUID().toString();
		sendMessage(DeviceInfoMessageOuterClass.deviceInfoMessage, deviceInfoMessage, ProtocolMessage.Type.DEVICE_INFO_MESSAGE, uid, 0, false);
	}

	/**
	 * We start music clock update request once we communicated by protocol successfully.
	 * Also we should stop this request after disconnecting from host for example.
	 * */
	private void scheduleUpdateRequest() {
		// The guard keeps a single timer. The first request runs at once and then every 5000 ms on
		// the timer's thread until unscheduleUpdateRequest cancels it.
		if (timer != null) return;

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendPlaybackQueue();
			}
		} ,0, 5000);
	}

	/**
	 * Called from disconnect(); clearing the field after cancel lets the next connection schedule
	 * a new timer.
	 */
	private void unscheduleUpdateRequest() {
		if (timer == null) return;

		timer.cancel();
		timer = null;
	}

	/**
	 * Asks the device for keyboard, artwork and now-playing updates, but not volume updates.
	 */
	private void sendClientUpdatesConfig() {
		ClientUpdatesConfigMessage clientUpdatesConfigMessage =
				ClientUpdatesConfigMessage.newBuilder()
				                          .setKeyboardUpdates(true)
				                          .setArtworkUpdates(true)
				                          .setNowPlayingUpdates(true)
				                          .setVolumeUpdates(false).build();

		sendMessage(ClientUpdatesConfigMessageOuterClass.clientUpdatesConfigMessage, clientUpdatesConfigMessage, ProtocolMessage.Type.CLIENT_UPDATES_CONFIG_MESSAGE, null, 0, true);

	}

	/**
	 * Describes a relative, non-integrated touch surface of 282 by 320. The device's result
	 * message supplies the identifier that move and release put in each touch event.
	 */
	private void sendRegisterHIDDeviceMessage() {
		VirtualTouchDeviceDescriptorOuterClass.VirtualTouchDeviceDescriptor descriptor = VirtualTouchDeviceDescriptorOuterClass.VirtualTouchDeviceDescriptor.newBuilder()
		                                                                      .setAbsolute(false)
		                                                                      .setIntegratedDisplay(false)
		                                                                      .setScreenSizeHeight(320)
		                                                                      .setScreenSizeWidth(282).build();

		RegisterHIDDeviceMessage registerHIDDeviceMessage =
				RegisterHIDDeviceMessage.newBuilder().setDeviceDescriptor(descriptor).build();

		sendMessage(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage, registerHIDDeviceMessage, ProtocolMessage.Type.REGISTER_HID_DEVICE_MESSAGE, null, 0, true);
	}

	private void sendConnectionState() {
		SetConnectionStateMessage connectionStateMessage = SetConnectionStateMessage.newBuilder().setState(SetConnectionStateMessage.ConnectionState.Connected).build();
		sendMessage(SetConnectionStateMessageOuterClass.setConnectionStateMessage, connectionStateMessage, ProtocolMessage.Type.SET_CONNECTION_STATE_MESSAGE, null, 0, true);
	}

	/**
	 * Reports the failure on the UI thread, then clears the stored username, pairing UUID, public
	 * key and seed, so the next connect() finds no pairing UUID and starts PIN pairing again.
	 * Finally it tears down the session.
	 */
	private void cancelVerification(final Error error) {
		if (listener != null) {
			Util.runOnUI(() -> listener.onPairingFailed(AirPlayMRPService.this, error));
		}

		AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;
		config.setUsername(null);
		config.setPairingUUID(null);
		config.setPublicKey(null);
		config.setSeed(null);

		disconnect(error);
	}

    /**
     * Reached from a DEVICE_INFO reply when an identity is stored, or directly from
     * setupCredentials when pairing ends. Makes a fresh key pair from 32 random bytes and sends
     * its public key as sequence 1; the reply goes to proceedVerificationStep2.
     */
    private void proceedVerificationStep1() {
        state = ConnectionState.VERIFICATION_STEP_1;

        verificationPublic = new byte[32];
        verificationPrivate = SecureRandom.getSeed(32);
        Curve25519.keygen(verificationPublic, null, verificationPrivate);

        byte [] resultingKey = new AirPlayBerTlvBuilder()
                .addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte) 0x01)
                .addBytes(new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()), verificationPublic)
                .buildArray();

        ByteString key = ByteString.copyFrom(resultingKey);

        CryptoPairingMessage message = CryptoPairingMessage.newBuilder()
                .setStatus(0)
                .setIsUsingSystemPairing(false)
                .setIsRetrying(false)
                .setState(3)
                .setPairingData(key)
                .build();

        sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

	/**
	 * The shared secret from our private key and the device's 32-byte key yields the key that
	 * opens PV-Msg02 and seals PV-Msg03. The device must return the stored username, plus a
	 * signature over device key, username and our key that verifies with the stored public key.
	 * Any missing part or mismatch cancels verification. We reply with our UUID and a seed-based
	 * signature over our key, UUID and device key, in reverse order.
	 */
	private void proceedVerificationStep2(final byte[] pairingData) {
		// State changes first, so the device's next crypto-pairing reply is routed to the
		// VERIFICATION_STEP_2 branch.
		state = ConnectionState.VERIFICATION_STEP_2;

		AirPlayBerTlvParser parser = new AirPlayBerTlvParser();
		List<AirPlayBerTlv> tlvs = parser.parse(pairingData);

		AirPlayBerTlv keyTlv = parser.findTlv(tlvs, new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));
		AirPlayBerTlv dataTlv = parser.findTlv(tlvs, new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()));
		if (keyTlv == null || dataTlv == null) {
			cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
			return;
		}

		byte[] deviceVerificationPublic = keyTlv.getBytesValue();
		if (deviceVerificationPublic.length != 32) {
			cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
			return;
		}

		byte[] encryptedData = dataTlv.getBytesValue();
		// Kept in the field because generateSessionKeysAndStartInteraction derives both session
		// keys from it once the device accepts.
		sharedSecret = new byte[32];

		Curve25519.curve(sharedSecret, verificationPrivate, deviceVerificationPublic);

		String saltStr = "Pair-Verify-Encrypt-Salt";
		String infoStr = "Pair-Verify-Encrypt-Info";

		byte [] key = HKDF(sharedSecret, saltStr.getBytes(), infoStr.getBytes());

		String nonceStr = "PV-Msg02";
		byte [] nonce = nonceStr.getBytes();

		byte [] data = new AirPlayChaChaDecoder(nonce, key).decodeCiphertext(encryptedData);
		List<AirPlayBerTlv> dataTlvs = parser.parse(data);

		AirPlayBerTlv usernameTlv = parser.findTlv(dataTlvs, new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()));
		AirPlayBerTlv signatureTlv = parser.findTlv(dataTlvs, new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()));

		if (usernameTlv == null || signatureTlv == null) {
			cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
			return;
		}

		byte [] username = usernameTlv.getBytesValue();
		AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;

		byte[] oldUsername = config.getUsername();
		// Arrays.equals compares contents, so the received username must match the stored one byte
		// for byte.
		if (!Arrays.equals(oldUsername, username)) {
			cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
			return;
		}

		byte[] signature = signatureTlv.getBytesValue();
		byte [] signatureData = BytesUtil.joinBytes(deviceVerificationPublic, username, verificationPublic);

		byte[] pubKey = config.getPublicKey();
		// pubKey is the device's long-term key that setupCredentials saved during pairing.
		boolean verified = AirPlayEdsaSigner.verify(signatureData, signature, pubKey);
		if (!verified) {
			cancelVerification(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION));
			return;
		}

		byte[] uuid = config.getPairingUUID();
		byte [] signatureDataEncoded = BytesUtil.joinBytes(verificationPublic, uuid, deviceVerificationPublic);
		byte[] seed = config.getSeed();

		AirPlayEdsaSigner signer = new AirPlayEdsaSigner(seed);
		signature = signer.sign(signatureDataEncoded);

		byte [] resultingKey = new AirPlayBerTlvBuilder()
				.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()), uuid)
				.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.Signature.getCode()), signature)
				.buildArray();

		nonceStr = "PV-Msg03";
		nonce = nonceStr.getBytes();
		// This uses the same HKDF key that opened PV-Msg02, with the PV-Msg03 nonce for this
		// direction.
		resultingKey = new AirPlayChaChaEncoder(nonce, key).encodeCiphertext(resultingKey);

		byte [] pairingKey = new AirPlayBerTlvBuilder()
				.addByte(new AirPlayBerTag(AirPlayBerTagEnum.Sequence.getCode()), (byte) 0x03)
				.addBytes(new AirPlayBerTag(AirPlayBerTagEnum.EncryptedData.getCode()), resultingKey)
				.buildArray();
		ByteString dataToSend = ByteString.copyFrom(pairingKey);

		CryptoPairingMessage message = CryptoPairingMessage.newBuilder().setStatus(0)
		                                                   .setState(0x03)
		                                                   .setIsRetrying(false)
		                                                   .setIsUsingSystemPairing(true)
		                                                   .setPairingData(dataToSend).build();

		sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
	}

	private void sendMessage(byte[] bytes, boolean encoded) {
		// Encryption needs both session keys and encoded set to true. Pairing messages pass false
		// so they stay readable before and during key setup. Every frame is given the length
		// prefix either way. Encrypting and writing on the socket's thread keeps frames sent from
		// other threads (the update timer) in the order of their nonces.
		AsyncSocket socket = this.socket;
		if (socket != null) {
			socket.getServer().run(() -> {
				byte [] resData = credentials != null && encoded ? encode(credentials.encrypt(bytes)) : encode(bytes);
				com.koushikdutta.async.Util.writeAll(socket, resData, null);
			});
		}
	}

	/**
	 * Wraps a payload as a ProtocolMessage extension of the given type. A null value sends only
	 * type and priority, and an identifier is set only when uuid is non-null.
	 */
	private void sendMessage(GeneratedMessage.GeneratedExtension extension, MessageLite value, ProtocolMessage.Type type, String uuid, int priority, boolean encoded) {
		ProtocolMessage.Builder builder = ProtocolMessage.newBuilder().setType(type).setPriority(priority);
		if (value != null) {
			builder.setExtension(extension, value);
		}

		if (uuid != null) {
			builder.setIdentifier(uuid);
		}

		byte [] bytes = builder.build().toByteArray();
        sendMessage(bytes, encoded);
	}

	/**
	 * Must run before the first frame is parsed, which is why the constructor calls it.
	 */
	private void registerMessages() {
		REGISTRY.add(DeviceInfoMessageOuterClass.deviceInfoMessage);
		REGISTRY.add(CryptoPairingMessageOuterClass.cryptoPairingMessage);
		REGISTRY.add(SetConnectionStateMessageOuterClass.setConnectionStateMessage);
		REGISTRY.add(ClientUpdatesConfigMessageOuterClass.clientUpdatesConfigMessage);
		REGISTRY.add(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage);
		REGISTRY.add(RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage);
		REGISTRY.add(SendHIDEventMessageOuterClass.sendHIDEventMessage);
		REGISTRY.add(KeyboardMessageOuterClass.keyboardMessage);
		REGISTRY.add(WakeDeviceMessageOuterClass.wakeDeviceMessage);
		REGISTRY.add(TextInputMessageOuterClass.textInputMessage);
		REGISTRY.add(SendPackedVirtualTouchEventMessageOuterClass.sendPackedVirtualTouchEventMessage);
		REGISTRY.add(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage);
		REGISTRY.add(SetStateMessageOuterClass.setStateMessage);
		REGISTRY.add(PlaybackQueueRequestMessageOuterClass.playbackQueueRequestMessage);
		REGISTRY.add(SendCommandMessageOuterClass.sendCommandMessage);
		REGISTRY.add(UpdateContentItemMessageOuterClass.updateContentItemMessage);
		REGISTRY.add(SetNowPlayingClientMessageOuterClass.setNowPlayingClientMessage);
		REGISTRY.add(UpdateClientMessageOuterClass.updateClientMessage);
	}

	/**
	 * Sends only the pressed half of a key event; sendReleaseKeyCode sends the released half.
	 */
	@Override
	public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		sendKeyCode(keyCode, true);
	}

	@Override
	public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		sendKeyCode(keyCode, false);
	}

	@Override
	public void press(KeyCode keyCode) {
		sendPressKeyCode(keyCode, null);
	}

	@Override
	public void release(KeyCode keyCode) {
		sendReleaseKeyCode(keyCode, null);
	}
	/**
	 * A press and release of the given key.
	 */
	@Override
	public void move(KeyCode keyCode) {
		sendKeyCode(keyCode);
	}

	/**
	 * Same shape as move(dx, dy), but with phase 4 and the values taken as X and Y.
	 */
	@Override
	public void release(double x, double y) {
		VirtualTouchEventOuterClass.VirtualTouchEvent event = VirtualTouchEventOuterClass.VirtualTouchEvent.newBuilder()
		                                           .setX(x)
		                                           .setY(y)
		                                           .setFinger(1)
		                                           .setPhase(4).build();

		SendVirtualTouchEventMessage touch = SendVirtualTouchEventMessage.newBuilder()
		                                                                 .setDeviceIdentifier(deviceIdentifier).setEvent(event).build();

		sendMessage(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage, touch, ProtocolMessage.Type.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
	}

	/**
	 * A full keystroke: a pressed event, then a released event, each as its own HID message.
	 */
	public void sendKeyCode(KeyCode key) {
		sendKeyCode(key, true);
		sendKeyCode(key, false);
	}

	/**
	 * isHold true gives the pressed HID data and false the released data. POWER_ON shares WAKE_UP,
	 * and ENTER shares CONFIRM, through empty cases that fall through. Keys with no case reach
	 * default and return without sending anything.
	 */
	public void sendKeyCode(KeyCode key, boolean isHold) {
		byte[] keyCode;
		switch (key) {
			case SKIP_FORWARD: {
				keyCode = AirPlayMRPVirtualKeyCodes.SKIP_FORWARD.getHidEventData(isHold);
				break;
			}

			case SKIP_BACKWARD: {
				keyCode = AirPlayMRPVirtualKeyCodes.SKIP_BACKWARD.getHidEventData(isHold);
				break;
			}

			case POWER_ON: {}
			case WAKE_UP: { keyCode = AirPlayMRPVirtualKeyCodes.WAKE_UP.getHidEventData(isHold); break; }

			case POWER: { keyCode = AirPlayMRPVirtualKeyCodes.POWER.getHidEventData(isHold); break; }

			case ENTER:{}
			case CONFIRM: { keyCode = AirPlayMRPVirtualKeyCodes.SELECT.getHidEventData(isHold); break; }

			case VOLUME_DOWN: { keyCode = AirPlayMRPVirtualKeyCodes.VOLUME_DOWN.getHidEventData(isHold); break; }
			case VOLUME_UP: { keyCode = AirPlayMRPVirtualKeyCodes.VOLUME_UP.getHidEventData(isHold); break; }
			case MUTE: { keyCode = AirPlayMRPVirtualKeyCodes.MUTE.getHidEventData(isHold); break; }
			case MENU: { keyCode = AirPlayMRPVirtualKeyCodes.MENU.getHidEventData(isHold); break; }
			case KEY_UP: { keyCode = AirPlayMRPVirtualKeyCodes.KEY_UP.getHidEventData(isHold); break; }
			case KEY_DOWN: { keyCode = AirPlayMRPVirtualKeyCodes.KEY_DOWN.getHidEventData(isHold); break; }
			case KEY_LEFT: { keyCode = AirPlayMRPVirtualKeyCodes.KEY_LEFT.getHidEventData(isHold); break; }
			case KEY_RIGHT: { keyCode = AirPlayMRPVirtualKeyCodes.KEY_RIGHT.getHidEventData(isHold); break; }
			case HOME: { keyCode = AirPlayMRPVirtualKeyCodes.HOME.getHidEventData(isHold); break; }
			case PLAY: { keyCode =  AirPlayMRPVirtualKeyCodes.PLAY.getHidEventData(isHold); break; }
			case PAUSE: { keyCode = AirPlayMRPVirtualKeyCodes.PAUSE.getHidEventData(isHold); break; }
			case PLAY_PAUSE: { keyCode = AirPlayMRPVirtualKeyCodes.PLAY_PAUSE.getHidEventData(isHold); break; }
			case FAST_FORWARD: { keyCode = AirPlayMRPVirtualKeyCodes.FAST_FORWARD.getHidEventData(isHold); break; }
			case REWIND: { keyCode = AirPlayMRPVirtualKeyCodes.REWIND.getHidEventData(isHold); break; }
			default: return;
		}

		ByteString data = ByteString.copyFrom(keyCode);
		SendHIDEventMessage hidEventMessage = SendHIDEventMessage.newBuilder().setHidEventData(data).build();
		sendMessage(SendHIDEventMessageOuterClass.sendHIDEventMessage, hidEventMessage, ProtocolMessage.Type.SEND_HID_EVENT_MESSAGE, null, 0, true);
	}


	/** Decrypts the device's pairing response, saves its username and public key to the
	 *  config and starts verification.
	 * @param credentials - encrypted data received from the device.
	 */
	private void setupCredentials(byte[] credentials) {
		// encryptionKey is set by finishSRP, and the answer is opened under the PS-Msg06 nonce.
		// The saved username and public key are what proceedVerificationStep2 checks the device
		// against in this and later verifications.
		if (encryptionKey == null || credentials == null || credentials.length == 0) {
			cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
			return;
		}
		String nonceStr = "PS-Msg06";
		byte[] nonce = nonceStr.getBytes();

		byte [] decodedTlvData = new AirPlayChaChaDecoder(nonce, encryptionKey).decodeCiphertext(credentials);
		AirPlayBerTlvParser parser = new AirPlayBerTlvParser();
		List<AirPlayBerTlv> tlvList = parser.parse(decodedTlvData);

		if (tlvList == null) {
			cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
			return;
		}

		AirPlayBerTlv usernameTlv = parser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.Username.getCode()));
		AirPlayBerTlv publicKeyTlv = parser.findTlv(tlvList, new AirPlayBerTag(AirPlayBerTagEnum.PublicKey.getCode()));

		if (usernameTlv == null || publicKeyTlv == null) {
			cancelPairing(new Error(AirPlayErrorCodes.AIRPLAY_ERROR_CONNECT_DURING_PAIRING));
			return;
		}

		byte[] username = usernameTlv.getBytesValue();
		byte[] publicKey = publicKeyTlv.getBytesValue();

		AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;
		config.setUsername(username);
		config.setPublicKey(publicKey);

		proceedVerificationStep1();
	}

	/**
	 * Same cleanup as cancelVerification: the config loses the pairing UUID, so the next attempt
	 * starts from scratch with PIN pairing.
	 */
	public void cancelPairing(final Error error) {
		if (listener != null) {
			Util.runOnUI(() -> listener.onPairingFailed(AirPlayMRPService.this, error));
		}

		AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) serviceConfig;
		config.setUsername(null);
		config.setPairingUUID(null);
		config.setPublicKey(null);
		config.setSeed(null);

		disconnect(error);
	}

	/**
	 * Acts only while isConnected() is true. Closes the socket, drops every key, the SRP session
	 * and buffered bytes, returns state to INITIAL and stops polling. It then reports onDisconnect
	 * with the given error, null for a normal disconnect, on the UI thread. The config's stored
	 * identity is left intact, so the next connect() goes straight to verification.
	 */
	public void disconnect(Error error) {
		if (!isConnected()) return;

		Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());
		if (socket != null) {
			socket.close();
			socket = null;
		}

		srp = null;
		verificationPublic = verificationPrivate = null;
		sharedSecret = salt = devicePublicKey = encryptionKey = null;

		// Subscribers must subscribe again after a reconnect, because all three lists are emptied
		// here.
		keyboardListeners.clear();
		mediaInfoListeners.clear();
		playStateListeners.clear();
		credentials = null;
		state = ConnectionState.INITIAL;
		pairingUUID = null;
		connected = false;
		deviceIdentifier = -1;
		mediaInfo = null;
		// Partial frame bytes from the old socket must not be prefixed to the next connection's
		// data.
		buffer = new byte[0];
		playStateStatus = PlayStateStatus.Unknown;

		unscheduleUpdateRequest();

		Util.runOnUI(() -> {
			if (listener != null) {
				listener.onDisconnect(AirPlayMRPService.this, error);
			}
		});
	}

	private void proceedUpdateContentItemMessage(UpdateContentItemMessage updateContentItemMessage) {
	}

	private void proceedSetNowPlayingClient(SetNowPlayingClientMessage setNowPlayingClientMessage) {
	}

	private void proceedUpdateClientMessage(UpdateClientMessage updateClientMessage) {
	}

	/** Updates the play state and the media info from the device's state message and
	 * notifies the media info subscribers.
	 */
	private void proceedSetStateMessageUpdate(SetStateMessage message) {
		// Play state updates whenever present. Media-info listeners are notified only when the
		// message has now-playing info or artwork in the first queue item. Example: a message with
		// only playback state Playing sets Playing, keeps media info and notifies no media-info
		// listener. A message with none of the three clears media info and sets Idle.
		if (message == null) return;
		if (message.hasPlaybackState()) {
			setPlayStateStatus(convert(message.getPlaybackState()));
		}

		boolean hasMusicInfo = false;
		if (message.hasNowPlayingInfo()) {
			hasMusicInfo = true;
			NowPlayingInfoOuterClass.NowPlayingInfo nowPlayingInfo = message.getNowPlayingInfo();

			getMediaInfo().setElapsedTime(nowPlayingInfo.getElapsedTime());
			getMediaInfo().setTitle(nowPlayingInfo.getTitle());
			getMediaInfo().setDescription(nowPlayingInfo.getArtist());
			getMediaInfo().setDuration((long) nowPlayingInfo.getDuration());
		}

		ContentItemOuterClass.ContentItem contentItem;
		byte [] bytes;
		// Artwork comes from the first content item only, must be non-empty, and replaces the
		// image list with that single album-art image at the size the device reports.
		if (!message.getPlaybackQueue().getContentItemsList().isEmpty()
				&& (contentItem = message.getPlaybackQueue().getContentItems(0)).getArtworkData() != null
				&& (bytes = contentItem.getArtworkData().toByteArray()) != null && bytes.length != 0) {
			int width = contentItem.getArtworkDataWidth();
			int height = contentItem.getArtworkDataHeight();
			Bitmap btm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			ImageInfo imageInfo = new ImageInfo(btm, ImageInfo.ImageType.Album_Art, width, height);
			getMediaInfo().setImages(Collections.singletonList(imageInfo));
		} else if (!hasMusicInfo) {
			if (!message.hasPlaybackState()) {
				mediaInfo = null;
				setPlayStateStatus(PlayStateStatus.Idle);
			}

			return;
		}

		notifyMediaInfoListeners();
	}

	/**
	 * Reached only after getMediaInfo() has filled the field in the same update, so listeners
	 * receive a non-null value.
	 */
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
	 * Paused, Playing and Seeking map directly; every other playback state becomes Unknown.
	 */
	private static PlayStateStatus convert(SetStateMessage.PlaybackState playbackState) {
		PlayStateStatus status = PlayStateStatus.Unknown;
		if (playbackState.equals(SetStateMessage.PlaybackState.Paused)) {
			status = PlayStateStatus.Paused;
		} else if (playbackState.equals(SetStateMessage.PlaybackState.Playing)) {
			status = PlayStateStatus.Playing;
		} else if (playbackState.equals(SetStateMessage.PlaybackState.Seeking)) {
			status = PlayStateStatus.Seeking;
		}

		return status;
	}

	/**
	 * Play-state listeners hear only changes; repeating the same status notifies nobody.
	 */
	private void setPlayStateStatus(PlayStateStatus status) {
		if (!playStateStatus.equals(status)) {
			playStateStatus = status;
			notifyMediaStateListeners();
		}
	}

	/**
	 * A non-zero error code leaves the identifier as it was, -1 if nothing was registered before.
	 */
	private void proceedRegisterMouseControlUpdate(RegisterHIDDeviceResultMessage result) {
		if (result.getErrorCode() == 0) {
			deviceIdentifier = result.getDeviceIdentifier();
		}
	}

	/**
	 * The keyboard counts as focused only when the state field equals 4. The text is the
	 * ciphertext field decoded as UTF-8, and listeners are called on the UI thread.
	 */
	private void proceedKeyboardUpdate(KeyboardMessage message) {
		String text = message.getEncryptedTextCyphertext().toStringUtf8();
		TextInputStatusInfo info = new TextInputStatusInfo();

		info.setFocused(4 == message.getState());
		info.setContent(text);

		Util.runOnUI(() -> {
			for (TextInputStatusListener keyboardListener : keyboardListeners) {
				Util.postSuccess(keyboardListener, info);
			}
		});
	}

	/**
	 * Requests one queue item starting at position 0 with 500 by 500 artwork, encrypted and with a
	 * new identifier on every timer tick.
	 */
	private void sendPlaybackQueue() {
		PlaybackQueueRequestMessage request = PlaybackQueueRequestMessage.newBuilder()
		                                                                 .setArtworkHeight(500)
		                                                                 .setArtworkWidth(500)
		                                                                 .setLocation(0)
		                                                                 .setLength(1).build();

		sendMessage(PlaybackQueueRequestMessageOuterClass.playbackQueueRequestMessage, request, ProtocolMessage.Type.PLAYBACK_QUEUE_REQUEST_MESSAGE, UUID.randomUUID().toString(), 0, true);
	}

	@Override
	public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Posts the last known duration once; the listener is not kept, so later changes reach it only
	 * if it asks again.
	 */
	@Override
	public void addDurationListener(DurationListener listener) {
		if (listener == null) return;
		Util.postSuccess(listener, (long) getMediaInfo().getDuration());
	}

	@Override
	public void removeDurationListener(DurationListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Posts the elapsed time from the last state message once, without keeping the listener.
	 */
	@Override
	public void addPositionListener(PositionListener listener) {
		if (listener == null) return;
		Util.postSuccess(listener, (long) getMediaInfo().getElapsedTime());

	}

	@Override
	public void removePositionListener(PositionListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Posts the current status once without registering the listener; subscribePlayState is the
	 * way to receive changes.
	 */
	@Override
	public void addPlayStateListener(PlayStateListener listener) {
		if (listener == null) return;
		Util.postSuccess(listener, playStateStatus);
	}

	/**
	 * Removes a listener added by subscribePlayState; null or unknown listeners are ignored.
	 */
	@Override
	public void removePlayStateListener(PlayStateListener listener) {
		if (listener == null) return;
		if (!playStateListeners.contains(listener)) return;
		playStateListeners.remove(listener);
	}

	/**
	 * Callers always get an object; it is rebuilt after disconnect() or after a state message with
	 * no playback data.
	 */
	private MediaInfo getMediaInfo() {
		if (mediaInfo == null) {
			mediaInfo = new MediaInfo.Builder().build();
		}
		return mediaInfo;
	}
}
