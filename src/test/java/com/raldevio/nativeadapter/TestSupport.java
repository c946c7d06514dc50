package com.raldevio.nativeadapter;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as the Unity host does and reads what was sent back to Unity. */
public final class TestSupport {
    private TestSupport() {}

    /** Clears earlier Unity messages, then creates, starts and resumes MainActivity. */
    public static MainActivity start() {
        UnityPlayer.sent.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs posted and delayed main-looper work, then returns the payloads sent under key. */
    public static List<String> replies(String key) {
        ShadowLooper.idleMainLooper();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        String prefix = "NativeBridge." + key + "(";
        List<String> out = new ArrayList<>();
        synchronized (UnityPlayer.sent) {
            for (String line : UnityPlayer.sent) {
                if (line.startsWith(prefix)) out.add(line.substring(prefix.length(), line.length() - 1));
            }
        }
        return out;
    }

    /** Like replies, but waits up to ten seconds for background work to send the first one. */
    public static List<String> awaitReplies(String key) throws InterruptedException {
        List<String> out = replies(key);
        for (int i = 0; i < 100 && out.isEmpty(); i++) {
            Thread.sleep(100);
            out = replies(key);
        }
        return out;
    }
}
