/*
 * Stand-in for the Unity host's console (Unity is not served). Under Robolectric it starts the app
 * from the manifest (ShellApplication, then MainActivity through its lifecycle), then reads Unity
 * calls from standard input, one a line: a public static method of NativeBridge by its bare name,
 * or Class.method of another class, then its arguments. It prints the return value and runs the
 * main looper, so posted and delayed work runs; UnityPlayer prints each reply sent back to Unity.
 * Where Android would start an activity of this app that a call asked for, the console starts it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.raldevio.nativeadapter.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityConsole {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(UnityConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A device has an Android id; the chat's bridge needs one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        Robolectric.buildActivity(MainActivity.class).setup();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] call = line.split("\\s+", 2);
            try {
                System.out.println("-> " + invoke(call[0], call.length > 1 ? call[1] : ""));
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("!! " + cause);
            }
            settle();
            startActivities();
        }
    }

    // Started activities stay referenced, as Android keeps them, for the rest of the run.
    private static final List<Activity> started = new ArrayList<>();

    // Starts each activity of this app that the last call asked for, as Android would on a device.
    private static void startActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) continue;
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            started.add(Robolectric.buildActivity(type, intent).setup().get());
            System.out.println("=> started " + type.getSimpleName());
            settle();
        }
    }

    private static chatserver.ChatServer chatServer;

    private static Object invoke(String name, String args) throws Exception {
        // A chat call starts the chat server stand-in that channel-config.json points at.
        if (chatServer == null && (name.contains("CustomerServiceBridge") || name.contains("ChatSdk"))) {
            chatServer = new chatserver.ChatServer(8765, 600_000);
        }
        int dot = name.lastIndexOf('.');
        String className = dot < 0 ? "com.raldevio.nativeadapter.core.NativeBridge" : name.substring(0, dot);
        if (className.indexOf('.') < 0) className = "com.raldevio.nativeadapter." + className;
        // The overload with as many parameters as arguments given is taken, else the first by name.
        int given = args.isEmpty() ? 0 : args.split("\\s+").length;
        Method method = null;
        for (Method candidate : Class.forName(className).getMethods()) {
            if (!candidate.getName().equals(name.substring(dot + 1))) continue;
            if (method == null || candidate.getParameterCount() == given && method.getParameterCount() != given) {
                method = candidate;
            }
        }
        if (method == null) throw new NoSuchMethodException(name);
        Class<?>[] types = method.getParameterTypes();
        String[] parts = types.length > 1 ? args.split("\\s+") : new String[] {args};
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String part = i < parts.length ? parts[i] : "";
            values[i] = types[i] == int.class ? Integer.parseInt(part)
                    : types[i] == long.class ? Long.parseLong(part)
                    : types[i] == boolean.class ? Boolean.parseBoolean(part) : part;
        }
        return method.invoke(null, values);
    }

    // Runs main-looper work, including delayed tasks, while background threads finish theirs.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(100);
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }
}
