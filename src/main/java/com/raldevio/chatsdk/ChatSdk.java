package com.raldevio.chatsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.chat.ChatConfig;
import app.i18n.LocaleStrings;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.support.UserProperties;

import org.json.JSONObject;

/**
 * 客服聊天模块入口。
 *
 * <p>所有可配置参数由 {@link ChatConfig} 提供，可通过 {@link #configure(ChatConfig)} 覆盖。</p>
 *
 * <p><b>游客模式</b>：传空 uid 即按游客会话打开。</p>
 */
public final class ChatSdk {

    public static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    public static final ChatConfig config = new ChatConfig();

    /** 返回当前 SDK 配置 */
    public static ChatConfig config() {
        return config;
    }

    /** 覆盖 SDK 默认配置 */
    public static void configure(ChatConfig cfg) {
        if (cfg == null) return;
        String baseUrl = cfg.baseUrl;
        String trimmed = baseUrl == null ? "" : baseUrl.trim();
        // 去掉末尾的斜杠
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (!trimmed.isEmpty()) {
            config.baseUrl = trimmed;
        }
        if (cfg.getWebSocketUrl() != null) {
            String wsUrl = cfg.getWebSocketUrl();
            config.wsUrl = wsUrl == null ? null : wsUrl.trim();
        }
        config.locale = LocaleStrings.normalizeLocale(cfg.locale);
    }

    // ===== 打开聊天 =====

    /**
     * 使用用户属性打开客服聊天。<br>
     * 支持游客模式：{@code uid} 为空时按游客打开。
     */
    public static void open(Context ctx, UserProperties props) {
        open(ctx, props, "", 0L);
    }

    /**
     * 使用用户属性打开客服聊天（含签名）。<br>
     * 支持游客模式：{@code uid} 为空时按游客打开。
     */
    public static void open(Context ctx, UserProperties props, String sign, long timestamp) {
        launch(ctx, props, sign, timestamp);
    }

    /** 最简调用：仅传 uid。游客模式直接传空字符串。 */
    public static void open(Context ctx, String uid) {
        UserProperties props = new UserProperties();
        if (uid != null && !uid.trim().isEmpty()) {
            props.put("uid", uid.trim());
        }
        launch(ctx, props, "", 0L);
    }

    /** 带签名打开。游客模式：{@code uid} 传空串。 */
    public static void open(Context ctx, String uid, String sign, long timestamp) {
        UserProperties props = new UserProperties();
        props.put("uid", uid);
        launch(ctx, props, sign, timestamp);
    }

    /** 通过 JSON 字符串打开客服聊天（userProperties 以 JSON 格式传入） */
    public static void openJson(Context ctx, String userPropertiesJson, String sign, long timestamp) {
        UserProperties props = new UserProperties();
        if (userPropertiesJson != null && !userPropertiesJson.trim().isEmpty()) {
            try {
                JSONObject json = new JSONObject(userPropertiesJson);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    props.put(key, json.optString(key, ""));
                }
            } catch (Exception ignored) {}
        }
        launch(ctx, props, sign, timestamp);
    }

    // ===== 无参版本（自动获取当前 Activity） =====

    /**
     * 以游客身份（空 uid）打开。
     * 自动取当前 Activity，无参数即可调用。
     */
    public static void openCurrentActivity() {
        Activity act = currentActivity.get();
        if (act != null) {
            open(act, new UserProperties());
        }
    }

    public static void openCurrentActivity(UserProperties props) {
        Activity act = currentActivity.get();
        if (act != null) {
            open(act, props);
        }
    }

    public static void openCurrentActivity(String uid, String sign, long timestamp) {
        Activity act = currentActivity.get();
        if (act != null) {
            open(act, uid, sign, timestamp);
        }
    }

    public static void openCurrentActivityJson(String json,String sign, long timestamp) {
        Activity act = currentActivity.get();
        if (act != null) {
            openJson(act, json,sign, timestamp);
        }
    }

    // ===== 独立模式 =====

    /** 独立打开聊天 Activity。*/
    public static void openStandalone(Context ctx) {
        if (ctx == null) return;
        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("standalone", true);
        intent.putExtra("guest", true);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    // ===== 内部 =====

    public static void launch(Context ctx, UserProperties props, String sign, long ts) {
        if (ctx == null) return;
        if (props == null) props = new UserProperties();

        // 从 props 中提取 uid，自动设置 guest 模式
        String uid = (String) props.map.get("uid");
        String cleanUid = uid != null ? uid.trim() : "";
        boolean isGuest = cleanUid.isEmpty();

        Intent intent = new Intent(ctx, ChatActivity.class);
        intent.putExtra("user_properties", new JSONObject(new LinkedHashMap<>(props.map)).toString());
        intent.putExtra("guest", isGuest);
        intent.putExtra("standalone", false);
        intent.putExtra("uid", cleanUid);
        intent.putExtra("sign", sign != null ? sign.trim() : "");
        intent.putExtra("", ts > 0 ? ts : System.currentTimeMillis() / 1000);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

}
