/*
 * Stands in for the Dart side of a Flutter app under Robolectric, so that the two plug-ins can be
 * driven by a script or by tests. start builds one engine, puts a recorder where Dart would be,
 * attaches both plug-ins and hands the auth plug-in a live Activity, so call and recreate only
 * work after it. Every answer and event lands in the shared received list. call empties that list
 * first, and idle drains it after running the main looper, so each call returns just what it
 * caused.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.telephony.TelephonyManager;

import app.media.source.ImageSource;
import app.vox.plugin.VoxPlugin;
import flutter.alioauth.AliAuthPlugin;

import com.alibaba.fastjson.JSON;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the Flutter app's part. It attaches the plug-ins and an Activity as a Flutter
 * app does, then runs the calls file given by -Dcalls (one call a line: CHANNEL METHOD {json args}),
 * printing what each call answered and every event that the plug-ins sent to Dart. Lines
 * "source {json params}", "callState N NUMBER", "simState N" and "recreate" do what lies outside the
 * app.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Holds everything Dart would have seen since the last drain, each entry named by kind:
     * "success", "notImplemented", "exception" or "event " plus the event's method.
     */
    private final List<MethodCall> received = new ArrayList<>();
    private FlutterEngine engine;
    private Context context;
    private AliAuthPlugin authPlugin;
    private ActivityController<Activity> activity;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(context);
        // Events the plug-ins push toward Dart are kept with an "event " prefix, so an onReg event
        // reads back as "event onReg" beside its arguments.
        engine.getDartExecutor().setDartApp((channel, event) -> received.add(new MethodCall("event " + event.method, event.arguments)));
        // Both plug-ins share this one binding and so the same engine and channels.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, engine);
        new VoxPlugin().onAttachedToEngine(binding);
        authPlugin = new AliAuthPlugin();
        authPlugin.onAttachedToEngine(binding);
        // setup() takes the Activity through create, start and resume, so the auth plug-in is
        // handed one that is already running.
        activity = Robolectric.buildActivity(Activity.class).setup();
        // A method reference, not the Activity itself: each use reads the controller's current
        // Activity, which after recreate is the new one.
        authPlugin.onAttachedToActivity(activity::get);
    }

    /** Recreates the Activity as a rotation does, with the host's calls around it; gives the new one. */
    public Activity recreate() {
        // Detach before the recreate and reattach after, in the order a host uses for a
        // configuration change.
        authPlugin.onDetachedFromActivityForConfigChanges();
        activity.recreate();
        authPlugin.onReattachedToActivityForConfigChanges(activity::get);
        return activity.get();
    }

    /** Sends a call from Dart, runs the main looper until idle, and gives what came back to Dart. */
    public List<MethodCall> call(String channel, String method, Object arguments) {
        // Drops anything left over, so the returned list holds only what this call caused.
        received.clear();
        try {
            engine.getDartExecutor().send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    received.add(new MethodCall("success", result));
                }

                @Override
                public void notImplemented() {
                    received.add(new MethodCall("notImplemented", null));
                }
            });
        } catch (RuntimeException e) {
            // A handler that throws while the call is dispatched is recorded as an "exception"
            // entry, and the looper is still run below.
            received.add(new MethodCall("exception", e));
        }
        // Answers and events posted to the main looper appear only once idle runs it.
        return idle();
    }

    private List<MethodCall> idle() {
        // Runs every task queued on the paused main looper, including tasks those tasks post,
        // before anything is collected.
        shadowOf(Looper.getMainLooper()).idle();
        // Copied before clearing, because the returned list must outlive the next clear.
        List<MethodCall> answers = new ArrayList<>(received);
        received.clear();
        return answers;
    }

    /** The arguments as Flutter's codec hands them on: decimals as Double, objects as Map. */
    private static Object decode(Object json) {
        // fastjson parses decimals as BigDecimal, so 2.5 becomes the Double 2.5 here. Whole
        // numbers keep the type fastjson gave them, Integer or Long.
        if (json instanceof BigDecimal) {
            return ((BigDecimal) json).doubleValue();
        }
        if (json instanceof Map) {
            // Every map, fastjson's JSONObject included, is rebuilt as a plain HashMap with its
            // values decoded, nested maps too. Lists are returned as they came.
            Map<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) json).forEach((key, value) -> map.put(key, decode(value)));
            return map;
        }
        return json;
    }

    /** Creates a source as the image plug-in does, the callback opening the named file. */
    private static ImageSource source(Map<String, Object> params) {
        // The opener covers the whole named file, from offset 0 for file.length() bytes, so a
        // descriptor-based schema reads the full file here. A missing file becomes an
        // IllegalArgumentException, which run catches and prints.
        return ImageSource.Companion.createSource(params, path -> {
            try {
                File file = new File(path);
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    @Test
    public void run() throws Exception {
        // The same TelephonyManager the plug-ins read, so callState and simState lines change what
        // they observe.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without -Dcalls the script path is resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/sample.calls")))) {
            // The limit of three keeps a JSON argument containing spaces in one piece:
            // "flutter_vox voxCall {"number": "1001"}" gives the channel, the method and the whole
            // object. A blank line gives one empty word and is skipped below.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<MethodCall> answers;
            if (words[0].equals("callState")) {
                // The number is optional: "callState 1" passes null.
                shadowOf(telephony).setCallState(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
                answers = idle();
            } else if (words[0].equals("recreate")) {
                recreate();
                answers = idle();
            } else if (words[0].equals("simState")) {
                shadowOf(telephony).setSimState(Integer.parseInt(words[1]));
                answers = idle();
            } else if (words[0].equals("source")) {
                // Everything after the word "source" is parsed as one JSON object of factory
                // params.
                Map<String, Object> params = JSON.parseObject(line.trim().substring("source".length()));
                // JSON cannot carry bytes, so for schema 3 a string is turned into its UTF-8
                // bytes: "ab" gives 2 bytes. Only an Integer 3 matches, not 3.0 or a Long.
                if (Integer.valueOf(3).equals(params.get("schema")) && params.get("source") instanceof String) {
                    params.put("source", ((String) params.get("source")).getBytes(StandardCharsets.UTF_8));
                }
                try {
                    ImageSource source = source(params);
                    // The sources return their bytes without suspending, so a null continuation is
                    // enough and the result is the byte[] itself.
                    System.out.println("  suffix " + source.getSuffix() + ", " + ((byte[]) source.loadBytes(null)).length + " bytes");
                } catch (RuntimeException e) {
                    System.out.println("  exception: " + e);
                }
                // A source line sends nothing to Dart, so the answer printing is skipped.
                continue;
            } else {
                // A line with only one word has no words[1], so the index exception ends the run.
                answers = call(words[0], words[1], words.length > 2 ? decode(JSON.parse(words[2])) : null);
            }
            for (MethodCall answer : answers) {
                System.out.println("  " + answer.method + ": " + answer.arguments);
            }
        }
    }
}
