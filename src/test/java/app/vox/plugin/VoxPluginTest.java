/*
 * Drives VoxPlugin over the "flutter_vox" channel through ExampleApp, with every test starting
 * from a fresh app on which voxInit has already answered 0. call flattens what Dart received into
 * one list, so each assertion checks the answer value and the events that followed it, in order.
 * Registration, a call to the account's own number, logging with mute, the speaker, phone call
 * state, codecs and the plain calls are each checked on their own.
 */
package app.vox.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import example.ExampleApp;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VoxPluginTest {
    private final ExampleApp app = new ExampleApp();

    /** What Dart got back: the answer's value first, then each event's method and arguments. */
    private List<Object> call(String method, Object... keysAndValues) {
        // Arguments come in key, value pairs. An odd count runs past the array, and a non-String
        // key fails the cast.
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        List<Object> got = new ArrayList<>();
        for (MethodCall answer : app.call("flutter_vox", method, arguments)) {
            // A success adds only its value, while events, notImplemented and exceptions add their
            // name and then their arguments. For example, an answer 0 followed by onReg gives [0,
            // "event onReg", {type=1, …}].
            if (!answer.method.equals("success")) {
                got.add(answer.method);
            }
            got.add(answer.arguments);
        }
        return got;
    }

    private List<Object> register(String account) {
        // Fixed credentials for a local account, used by the registration and calling tests.
        return call("voxRegister", "account", account, "password", "pw", "realm", "example.org", "expire", 300, "ip", "localhost", "port", 5060);
    }

    @Before
    public void init() {
        app.start();
        // voxInit answers 0 and sends no event.
        assertEquals(Arrays.asList(0), call("voxInit", "deviceName", "phone", "uuid", "u1", "transType", 0));
    }

    @Test
    public void registersAndUnregisters() {
        // Registering and reconnecting report type 1, disconnecting reports type 0, and each
        // carries code 200 with reason "OK".
        assertEquals(Arrays.asList(0, "event onReg", Map.of("type", 1, "code", 200, "reason", "OK")), register("1001"));
        assertEquals(Arrays.asList(0, "event onReg", Map.of("type", 0, "code", 200, "reason", "OK")), call("voxDisconnect"));
        assertEquals(Arrays.asList(0, "event onReg", Map.of("type", 1, "code", 200, "reason", "OK")), call("voxConnect"));
    }

    @Test
    public void callsItsOwnNumber() {
        register("1001");
        // Calling the registered number itself answers 0, then raises onRing before onRecvCall
        // from "1001".
        assertEquals(Arrays.asList(0, "event onRing", Map.of(), "event onRecvCall", Map.of("from", "1001")), call("voxCall", "number", "1001"));
        assertEquals(Arrays.asList(0, "event onAnswer", Map.of()), call("voxAnswer"));
        assertEquals(Arrays.asList(0), call("voxSendDTMF", "digit", "5", "type", 0));
        assertEquals(Arrays.asList(0, "event onHangup", Map.of("code", 200, "reason", "OK")), call("voxHangup"));
    }

    @Test
    public void logsEachCallAndKeepsTheMicrophoneLevel() throws Exception {
        File log = File.createTempFile("vox", ".log");
        assertEquals(Arrays.asList(0), call("voxSetLog", "level", 1, "filePath", log.getPath()));
        // Muting first reads the transmit level 1.0 and then sets it to 0.0. With log level 1,
        // each line reaches Dart as onLogger and len is the message length: "voxSuaGetTx() = 1.0"
        // has 19 characters.
        assertEquals(Arrays.asList(0, "event onLogger", Map.of("level", 1, "message", "voxSuaGetTx() = 1.0", "len", 19),
                "event onLogger", Map.of("level", 1, "message", "voxSuaAdjustTx(0.0)", "len", 19)), call("voxSetMute", "on", 1));
        // Unmuting answers 1 (element 0 is the answer value) and sends no onLogger event.
        assertEquals(1, call("voxSetMute", "on", 0).get(0));
        // The log file keeps all three lines. The last one restores the level 1.0 read when
        // muting.
        assertEquals(Arrays.asList("voxSuaGetTx() = 1.0", "voxSuaAdjustTx(0.0)", "voxSuaAdjustTx(1.0)"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void switchesTheSpeaker() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The voice-call volume starts at 2 so that switching the speaker off can be seen to
        // restore it.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        assertEquals(Arrays.asList(true), call("voxSetSpeaker", "on", 1));
        assertTrue(audio.isSpeakerphoneOn());
        // Speaker on raises the voice-call stream to its maximum. Speaker off sets it back to the
        // earlier 2.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(Arrays.asList(true), call("voxSetSpeaker", "on", 0));
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void listensToThePhonesCallState() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        call("voxSetTelephonyListen", "listen", true);
        // The ringing change is delivered on the main looper, so its event shows up in the answers
        // of the next call.
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        // The call that stops listening answers 1 and also carries the queued onTelephony
        // "Incoming" event from the ringing change.
        assertEquals(Arrays.asList(1, "event onTelephony", Map.of("callState", "Incoming")), call("voxSetTelephonyListen", "listen", false));
        Shadows.shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        // Once listening is off, the off-hook change sends no event.
        assertEquals(Arrays.asList(1), call("voxSetTelephonyListen", "listen", false));
    }

    @Test
    public void ordersAndDisablesCodecs() {
        // Priority 0 puts PCMA first, and the disabled GSM drops out of the list below, leaving
        // PCMA, opus, G722, PCMU.
        assertEquals(Arrays.asList(true), call("voxSetCodecPriority", "codec", "PCMA", "priority", 0));
        assertEquals(Arrays.asList(true), call("voxSetCodecEnable", "codec", "GSM", "enable", false));
        assertEquals(Arrays.asList(Arrays.asList("PCMA", "opus", "G722", "PCMU")), call("voxGetCodecList"));
        // A codec the plug-in does not list answers false.
        assertEquals(Arrays.asList(false), call("voxSetCodecEnable", "codec", "H264", "enable", true));
    }

    @Test
    public void answersTheSimpleCalls() {
        // The version string comes from the Android version Robolectric emulates for this test.
        assertEquals(Arrays.asList("Android 15"), call("getPlatformVersion"));
        assertEquals(Arrays.asList(0), call("voxUpdateTransport", "transType", 1));
        // An unhandled method comes back as notImplemented with null arguments.
        assertEquals(Arrays.asList("notImplemented", null), call("voxHold"));
    }

    @Test
    public void listsNoCodecsAfterDestroy() {
        assertEquals(Arrays.asList(0), call("voxDestroy"));
        // After voxDestroy the codec list is null, not empty. The cast makes asList build a
        // one-element list holding null, instead of taking null as the varargs array.
        assertEquals(Arrays.asList((Object) null), call("voxGetCodecList"));
    }
}
