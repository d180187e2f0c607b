/*
 * Controls an Android device over ADB on TCP port 5555 by writing shell commands into one open
 * shell stream. connect() loads or creates a key pair stored in the app's files directory, opens
 * the connection and a "shell:" stream, then starts a sender thread that drains commandQueue and a
 * reader thread that passes each chunk of shell output to the current pendingListener. The
 * capability methods turn calls into shell commands such as "input keyevent", "input text", "am
 * start", "pm list packages" and "dumpsys", and parse replies by matching text in the chunks as
 * they arrive. Only one listener is pending at a time, so every sendCommand replaces it.
 * disconnect() stops both threads, closes the stream and connection, and swaps in a fresh queue.
 */
package com.connectsdk.service;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.adb.ADBVirtualKeyCode;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.AdbTVServiceError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.Closeable;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements AdbBase64 so that connect() can pass this instance to AdbCrypto as its Base64
 * encoder.
 */
public class AdbTVService extends DeviceService implements MediaControl, KeyControl, TextInputControl, Launcher,
        PowerControl, AdbBase64 {
    /**
     * Key files live in the app's files directory; a failed connect deletes both, so the next
     * connect generates a new pair.
     */
    private static final String PRIV_FILE_TXT = "privFile.txt";
    private static final String PUBLIC_FILE_TXT = "publicFile.txt";
    private static final int PORT = 5555;
    /**
     * Service name that opens an interactive shell stream; every command written to it ends in
     * "\n" so the shell runs it as one line.
     */
    private static final String SHELL_COMMAND = "shell:";

    /**
     * Replaced on each successful connect and set to null by disconnect().
     */
    private AdbCrypto crypto;
    private AdbConnection adbConnection;
    private AdbStream shellStream;

    /**
     * A null thread field means that loop is not running; the stop methods clear the field before
     * interrupting, and the send loop checks this to exit.
     */
    private Thread readThread;
    private Thread sendThread;
    /**
     * Unbounded FIFO of UTF-8 command bytes; commands queued while disconnected wait here until
     * the next connect, unless disconnect() replaces the queue first.
     */
    private LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Receives every chunk the reader thread gets, whatever command produced it; set by each
     * sendCommand call, including to null.
     */
    private ResponseListener<String> pendingListener;

    /**
     * Collects package names across several output chunks of one app-list query; created on
     * connect and set to null on disconnect.
     */
    private HashSet<AppInfo> appInfoHashSet;

    /**
     * Ignores null and swallows any close failure, so teardown goes on to the next resource even
     * if one close throws.
     */
    private void safeClose(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public AdbTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Creates the reader only when none exists, then starts it. Each read() waits for the next
     * chunk of shell output, which is decoded as UTF-8, logged and given to whichever listener is
     * pending at that moment, on this background thread. Any exception, including one from a
     * closed stream, ends the loop.
     */
    private void startReadLoop() {
        if (readThread == null)
            readThread = new Thread(() -> {
                while (!shellStream.isClosed()) {
                    try {
                        String result = new String(shellStream.read(), StandardCharsets.UTF_8);

                        Log.d("ADB: ", result);

                        // Copies the field to a local first, so a concurrent disconnect() that
                        // clears pendingListener cannot null it between the check and the call.
                        ResponseListener<String> responseListener = pendingListener;
                        if (responseListener != null)
                            responseListener.onSuccess(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            });

        readThread.start();
    }

    /**
     * Writes queued commands to the shell stream one at a time in queue order. The loop runs only
     * while sendThread still refers to this thread: stopSendLoop() clears the field and
     * interrupts, take() throws, the exception is swallowed, and the loop condition then fails. If
     * the stream turns out to be closed, the thread clears the field itself and exits, dropping
     * the command it just took.
     */
    private void startSendLoop() {
        if (sendThread == null)
            sendThread = new Thread(() -> {
                Thread thisThread = Thread.currentThread();
                for (; thisThread == sendThread; ) {
                    try {
                        byte[] bytes = commandQueue.take();
                        if (!shellStream.isClosed())
                            shellStream.write(bytes);
                        else {
                            sendThread = null;
                            break;
                        }
                    } catch (Exception ignored) {

                    }
                }
            });

        sendThread.start();
    }

    /**
     * Clears the field before interrupting, so a later start creates a new thread instead of
     * reusing this one.
     */
    private void stopReadLoop() {
        if (readThread == null)
            return;

        Thread thread = readThread;
        readThread = null;
        thread.interrupt();
    }

    private void stopSendLoop() {
        if (sendThread == null)
            return;

        Thread thread = sendThread;
        sendThread = null;
        thread.interrupt();
    }

    /**
     * Returns at once if already connected; otherwise all blocking work (file I/O, socket,
     * handshake) runs on a background thread, and success or failure is reported later through
     * reportConnected() or disconnect().
     */
    @Override
    public void connect() {
        super.connect();

        if (isConnected())
            return;

        Util.runInBackground(() -> {
            Context context = DiscoveryManager.getInstance().getContext();

            File privFile = new File(context.getFilesDir(), PRIV_FILE_TXT);
            File pubFile = new File(context.getFilesDir(), PUBLIC_FILE_TXT);

            try {
                // Both files must exist to be reused; if either is missing, a new pair is
                // generated and saved over them.
                boolean fileExisted = privFile.exists() && pubFile.exists();
                if (!fileExisted) {
                    crypto = AdbCrypto.generateAdbKeyPair(this);
                    //Save the key to reuse it
                    crypto.saveAdbKeyPair(privFile, pubFile);

                } else {
                    crypto = AdbCrypto.loadAdbKeyPair(this, privFile, pubFile);
                }

                // The new socket is opened before the old connection and stream are closed; if it
                // fails, the catch block tears down everything through disconnect().
                Socket socket = new Socket(serviceDescription.getIpAddress(), PORT);

                //Close existing connection
                safeClose(adbConnection);

                //Close existing stream
                safeClose(shellStream);

                // The connection must complete connect() before open() can create the shell
                // stream.
                adbConnection = AdbConnection.create(socket, crypto);
                adbConnection.connect();

                shellStream = adbConnection.open(SHELL_COMMAND);

                // The flag is set before the threads start, so sendKeyCode calls made during
                // reportConnected() are accepted and queued.
                connected = true;

                appInfoHashSet = new HashSet<>();

                // The sender starts before the reader; both loops read shellStream, which must
                // already be open here.
                startSendLoop();

                startReadLoop();

                reportConnected();
            } catch (Exception e) {
                // Any failure, whether in key loading, socket, handshake or stream opening,
                // deletes the stored keys so the next attempt starts with a fresh pair, then
                // resets state through disconnect().
                if (privFile.exists()) {
                    privFile.delete();
                }
                if (pubFile.exists()) {
                    pubFile.delete();
                }
                disconnect();
            }
        });
    }

    /**
     * Order matters: the pending listener is cleared first so the reader delivers no more output
     * to it, the threads are stopped before their stream is closed, and the stream is closed
     * before the connection. The listener is told of the disconnect on the UI thread with a null
     * error.
     */
    @Override
    public void disconnect() {
        super.disconnect();

        pendingListener = null;

        stopSendLoop();

        stopReadLoop();

        safeClose(shellStream);
        shellStream = null;

        safeClose(adbConnection);
        adbConnection = null;

        appInfoHashSet = null;

        // A fresh queue drops every command that was never sent, so none of them reach the next
        // connection.
        commandQueue = new LinkedBlockingQueue<>();

        connected = false;

        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onDisconnect(AdbTVService.this, null);
            }
        });
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Delegates to the three-argument overload with no content id, zero start time and no
     * listener, so the listener passed here is not called.
     */
    @Override
    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launchYouTube(null, 0.0F, null);
    }

    @Override
    public void getRunningApp(Launcher.AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * A null command is ignored and leaves the pending listener unchanged. Otherwise the given
     * listener replaces the pending one even when it is null, so a later listener-less command
     * such as a key event stops an earlier query from receiving further output. The command is
     * only queued; the send thread writes it later, and the method returns at once without
     * checking the connection.
     */
    public void sendCommand(String command, ResponseListener<String> responseListener) {
        if (command == null)
            return;

        pendingListener = responseListener;
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        commandQueue.add(bytes);
    }

    public void sendCommand(String command) {
        sendCommand(command, null);
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return null;
    }

    @Override
    public void getAppState(LaunchSession launchSession, final Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        return null;
    }

    /**
     * Lists third-party packages and keeps the text after the first colon of each line, giving one
     * package name per line.
     */
    final String getAppListCommand = "pm list packages -3 | cut -f 2 -d : \n";

    /**
     * Matches a whole line of two or more dot-separated identifiers, each starting with a letter;
     * MULTILINE anchors ^ and $ at every line. For example "com.example.app" matches, while a bare
     * "app" or a prompt line containing spaces or "/" does not.
     */
    final Pattern getAppListPattern =
            Pattern.compile("^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+[A-Za-z][A-Za-z\\d_]*$",
                    Pattern.MULTILINE);

    /**
     * A null listener ends the call with no command sent. Output may arrive in several chunks:
     * every chunk adds its package names to the shared set, and the listener gets a list copy only
     * when a chunk, once trimmed, ends with "$".
     */
    @Override
    public void getAppList(final AppListListener listener) {
        if (listener == null)
            return;

        if (appInfoHashSet != null)
            appInfoHashSet.clear();

        sendCommand(getAppListCommand, new ResponseListener<String>() {
            public void parseAppList(String response) {
                Matcher matcher = getAppListPattern.matcher(response);
                while (matcher.find()) {
                    String packageName = matcher.group();
                    AppInfo appInfo = new AppInfo(packageName);
                    appInfoHashSet.add(appInfo);
                }

                // Treats a trimmed chunk ending in "$" as the last output of the command; chunks
                // before it only add names.
                if (response.trim().endsWith("$"))
                    Util.postSuccess(listener, new ArrayList<>(appInfoHashSet));
            }

            @Override
            public void onSuccess(String response) {
                parseAppList(response);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        });
    }

    /**
     * Channel and track navigation are plain key events; the listener is passed on but sendKeyCode
     * never calls it.
     */
    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP, listener);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    /**
     * Compares classes with equals, so only these five interfaces are matched exactly; any other
     * class, a subinterface or null gives NOT_SUPPORTED.
     */
    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz != null) {
            if (clazz.equals(KeyControl.class)) {
                return getKeyControlCapabilityLevel();
            } else if (clazz.equals(MediaControl.class)) {
                return getMediaControlCapabilityLevel();
            } else if (clazz.equals(TextInputControl.class)) {
                return getTextInputControlCapabilityLevel();
            } else if (clazz.equals(Launcher.class)) {
                return getLauncherCapabilityLevel();
            } else if (clazz.equals(PowerControl.class)) {
                return getPowerControlCapabilityLevel();
            }
        }

        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    /**
     * Each capability getter returns this instance, and each capability level is reported as HIGH.
     */
    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public TextInputControl getTextInputControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Adds a fixed list of capability names after the base class update and sets it as this
     * service's capabilities.
     */
    @Override
    protected void updateCapabilities() {
        super.updateCapabilities();

        List<String> capabilities = new ArrayList<>();

        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("MediaControl.FastForward");

        capabilities.add("KeyControl.Any");

        capabilities.add("TextInputControl.Enter");
        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");

        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.List");

        capabilities.add("PowerControl.Off");
        capabilities.add("PowerControl.On");

        setCapabilities(capabilities);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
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
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    /**
     * Apps cannot be closed through this service; only an error is posted.
     */
    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Works in two shell round trips: a dumpsys query resolves the package to an activity
     * component, and the reply handler then sends "am start" for that component. A null or empty
     * name returns without calling the listener.
     */
    @Override
    public void launchApp(String appName, final Launcher.AppLaunchListener listener) {
        if (appName == null || appName.length() == 0)
            return;

        // The first grep keeps lines made of leading whitespace, a hex token, a space and the
        // package name followed by "/" and a class; the quoted name is spliced into the
        // double-quoted pattern by shell concatenation. The second grep keeps the last token, so a
        // line like "  1a2b com.example.app/.MainActivity" becomes
        // "com.example.app/.MainActivity".
        final String getAppCommand = "dumpsys package | grep -Eo \"^[[:space:]]+[0-9a-f]+[[:space:]]\"" +
                singleQuote(appName) + "\"/[^[:space:]]+\" | grep -oE \"[^[:space:]]+$\"\n";

        sendCommand(getAppCommand, new ResponseListener<String>() {
            public void launchMatchingApp(String response) {
                // Pattern.quote makes dots in the name literal, and MULTILINE lets ^ match at each
                // line of the chunk. Only the first line starting with the name is launched; if
                // none matches, the listener is not called.
                Matcher matcher = Pattern.compile("^" + Pattern.quote(appName) + ".*", Pattern.MULTILINE).matcher(response);
                if (matcher.find()) {
                    // Sending the start command without a listener clears pendingListener, so
                    // later chunks of dumpsys output are not parsed again and the app is launched
                    // only once.
                    String launchApp = "am start " + singleQuote(matcher.group()) + "\n";
                    sendCommand(launchApp);

                    // Success is reported as soon as the start command is queued, not after the
                    // device has run it.
                    if (listener != null) {
                        LaunchSession launchSession = LaunchSession.launchSessionForAppId(appName);
                        listener.onSuccess(launchSession);
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                launchMatchingApp(response);
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded quote into '\'' ; for
     * example it's becomes 'it'\''s'.
     */
    private static String singleQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    /**
     * The params argument is ignored; the AppInfo id is used as the package name passed to
     * launchApp.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        if (appInfo == null)
            return;

        launchApp(appInfo.getId(), listener);
    }

    public static final String COM_NETFLIX_NINJA = "com.netflix.ninja";

    /**
     * Each fixed-app launcher below passes its package constant to launchApp with no listener, so
     * the content or package argument is ignored and the caller's listener is not called.
     */
    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        launchApp(COM_NETFLIX_NINJA, null);
    }

    public static final String COM_ANDROID_AMAZON_PRIME = "com.amazon.amazonvideo.livingroom";

    @Override
    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        launchApp(COM_ANDROID_AMAZON_PRIME, null);
    }

    public static final String COM_HULU_PLUS = "com.hulu.plus";

    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {
        launchApp(COM_HULU_PLUS, null);
    }

    public static final String COM_GOOGLE_ANDROID_YOUTUBE_TV = "com.google.android.youtube.tv";

    @Override
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        launchApp(COM_GOOGLE_ANDROID_YOUTUBE_TV, null);
    }

    public static final String COM_ANDROID_GOOGLE_PLAY = "com.android.vending";

    @Override
    public void launchAppStore(String packageId, AppLaunchListener listener) {
        launchApp(COM_ANDROID_GOOGLE_PLAY, null);
    }

    /**
     * Opening a browser is not supported; only an error is posted.
     */
    @Override
    public void launchBrowser(String target, AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Returns silently when not connected. Each KeyCode is mapped to an ADBVirtualKeyCode string;
     * some pairs share one code (ENTER and CONFIRM, SOURCE and TV_INPUT, SUBTITLE and
     * CLOSED_CAPTION), and any unmapped key falls to default and is dropped. The listener is not
     * called on any path.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (!isConnected())
            return;

        String adbKeyCode = null;
        switch (keyCode) {
            case POWER:
                adbKeyCode = ADBVirtualKeyCode.POWER.getCode();
                break;
            case POWER_ON:
                adbKeyCode = ADBVirtualKeyCode.POWER_ON.getCode();
                break;
            case NUM_0:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_0.getCode();
                break;
            case NUM_1:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_1.getCode();
                break;
            case NUM_2:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_2.getCode();
                break;
            case NUM_3:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_3.getCode();
                break;
            case NUM_4:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_4.getCode();
                break;
            case NUM_5:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_5.getCode();
                break;
            case NUM_6:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_6.getCode();
                break;
            case NUM_7:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_7.getCode();
                break;
            case NUM_8:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_8.getCode();
                break;
            case NUM_9:
                adbKeyCode = ADBVirtualKeyCode.NUMBER_9.getCode();
                break;
            case KEY_LEFT:
                adbKeyCode = ADBVirtualKeyCode.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                adbKeyCode = ADBVirtualKeyCode.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                adbKeyCode = ADBVirtualKeyCode.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                adbKeyCode = ADBVirtualKeyCode.KEY_DOWN.getCode();
                break;
            case HOME:
                adbKeyCode = ADBVirtualKeyCode.HOME.getCode();
                break;
            case MENU:
                adbKeyCode = ADBVirtualKeyCode.MENU.getCode();
                break;
            case SETTINGS:
                adbKeyCode = ADBVirtualKeyCode.SETTINGS.getCode();
                break;
            case BACK:
                adbKeyCode = ADBVirtualKeyCode.BACK.getCode();
                break;
            case ENTER:
            case CONFIRM:
                adbKeyCode = ADBVirtualKeyCode.OK.getCode();
                break;
            case EXIT:
                adbKeyCode = ADBVirtualKeyCode.EXIT.getCode();
                break;
            case SEARCH:
                adbKeyCode = ADBVirtualKeyCode.SEARCH.getCode();
                break;
            case SOURCE:
            case TV_INPUT:
                adbKeyCode = ADBVirtualKeyCode.SOURCE.getCode();
                break;
            case TV_ANTENNA_CABLE:
                adbKeyCode = ADBVirtualKeyCode.TV_ANTENNA_CABLE.getCode();
                break;
            case ASPECT_RATIO:
                adbKeyCode = ADBVirtualKeyCode.TV_ZOOM_MODE.getCode();
                break;
            case THREED:
                adbKeyCode = ADBVirtualKeyCode.THREED.getCode();
                break;
            case GUIDE:
                adbKeyCode = ADBVirtualKeyCode.GUIDE.getCode();
                break;
            case SUBTITLE:
            case CLOSED_CAPTION:
                adbKeyCode = ADBVirtualKeyCode.SUBTITLE.getCode();
                break;
            case PLAY:
                adbKeyCode = ADBVirtualKeyCode.PLAY.getCode();
                break;
            case PAUSE:
                adbKeyCode = ADBVirtualKeyCode.PAUSE.getCode();
                break;
            case PLAY_PAUSE:
                adbKeyCode = ADBVirtualKeyCode.PLAY_PAUSE.getCode();
                break;
            case STOP:
                adbKeyCode = ADBVirtualKeyCode.STOP.getCode();
                break;
            case FAST_FORWARD:
                adbKeyCode = ADBVirtualKeyCode.FAST_FORWARD.getCode();
                break;
            case REWIND:
                adbKeyCode = ADBVirtualKeyCode.REWIND.getCode();
                break;
            case VOLUME_UP:
                adbKeyCode = ADBVirtualKeyCode.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                adbKeyCode = ADBVirtualKeyCode.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                adbKeyCode = ADBVirtualKeyCode.MUTE.getCode();
                break;
            case CHANNEL_UP:
                adbKeyCode = ADBVirtualKeyCode.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                adbKeyCode = ADBVirtualKeyCode.CHANNEL_DOWN.getCode();
                break;
            case PREVIOUS_CHANNEL:
                adbKeyCode = ADBVirtualKeyCode.PREVIOUS_CHANNEL.getCode();
                break;
            case RED:
                adbKeyCode = ADBVirtualKeyCode.RED.getCode();
                break;
            case GREEN:
                adbKeyCode = ADBVirtualKeyCode.GREEN.getCode();
                break;
            case YELLOW:
                adbKeyCode = ADBVirtualKeyCode.YELLOW.getCode();
                break;
            case BLUE:
                adbKeyCode = ADBVirtualKeyCode.BLUE.getCode();
                break;
            case INFO:
                adbKeyCode = ADBVirtualKeyCode.INFO.getCode();
                break;
            default:
                break;
        }

        if (adbKeyCode == null)
            return;

        // Builds one "input keyevent" shell line from the mapped code string; the trailing newline
        // makes the shell run it.
        String command = "input keyevent " + adbKeyCode + "\n";

        // Sent without a listener, which also clears any pending query listener.
        sendCommand(command);
    }

    /**
     * Press and release are not supported; release posts an AdbTVServiceError rather than the
     * generic notSupported error.
     */
    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, new AdbTVServiceError(null, null));
    }

    @Override
    public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
        return null;
    }

    @Override
    public void sendText(String input) {
        // Close the single-quoted shell argument, add an escaped quote, and reopen it
        String escapedInput = String.valueOf(input).replace("'", "'\\''");
        // String.valueOf turns a null input into the text "null" before escaping.
        String command = "input text '" + escapedInput + "' \n";

        sendCommand(command);
    }

    @Override
    public void sendEnter() {
        // Goes through sendKeyCode, so ENTER maps to the OK code and nothing is sent while
        // disconnected.
        sendKeyCode(KeyCode.ENTER, null);
    }

    @Override
    public void sendDelete() {
        // Sends the delete key by name directly, without the connection check that sendKeyCode
        // makes.
        String command = "input keyevent KEYCODE_DEL \n";

        sendCommand(command);
    }

    /**
     * Seeking and the play-state, position and duration listeners are unsupported: each posts
     * either an AdbTVServiceError or notSupported.
     */
    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, new AdbTVServiceError(null, null));
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return null;
    }

    @Override
    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, new AdbTVServiceError(null, null));
    }

    @Override
    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, new AdbTVServiceError(null, null));
    }

    @Override
    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, new AdbTVServiceError(null, null));
    }

    @Override
    public void removeDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Keeps only the display power line of the power service dump.
     */
    final String getPowerStatusCommand = "dumpsys power | grep 'Display Power' \n";

    /**
     * A null listener ends the call with no command sent. Chunks without "Display Power: state="
     * are ignored and the listener stays pending; on the first matching chunk pendingListener is
     * cleared so later chunks are not parsed. A chunk containing "state=ON" gives
     * ActivePowerStatus, and any other state, for example "state=OFF", gives OffPowerStatus.
     * Success is called directly on the reader thread.
     */
    @Override
    public void powerStatus(final ResponseListener<PowerControl.PowerStatus> listener) {
        if (listener == null)
            return;

        sendCommand(getPowerStatusCommand, new ResponseListener<String>() {
            public void parsePowerStatus(String response) {
                if (response == null)
                    return;

                if (response.contains("Display Power: state=")) {
                    pendingListener = null;

                    PowerControl.PowerStatus status;
                    if (response.contains("state=ON"))
                        status = PowerControl.PowerStatus.ActivePowerStatus;
                    else
                        status = PowerControl.PowerStatus.OffPowerStatus;

                    listener.onSuccess(status);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                // Whatever error arrives, the caller receives a notSupported error posted through
                // Util.
                Util.postError(listener, ServiceCommandError.notSupported());
            }

            @Override
            public void onSuccess(String response) {
                parsePowerStatus(response);
            }
        });
    }

    /**
     * Power on and off use separate key codes, POWER_ON and POWER, so power off toggles through
     * the plain POWER key.
     */
    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    /**
     * Volume keys are plain key events; no volume level is read back.
     */
    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN, listener);
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    /**
     * Directional, back and home calls each send one key event through sendKeyCode.
     */
    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    /**
     * OK uses ENTER, which maps to the same OK code as CONFIRM.
     */
    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.ENTER, listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    /**
     * Instant replay is not supported; only an error is posted.
     */
    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO, listener);
    }

    /**
     * NO_WRAP produces one line without inserted newlines; AdbCrypto receives this instance as its
     * AdbBase64 encoder.
     */
    @Override
    public String encodeToString(byte[] src) {
        return Base64.encodeToString(src, Base64.NO_WRAP);
    }
}
