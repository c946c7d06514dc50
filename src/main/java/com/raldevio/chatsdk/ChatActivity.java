package com.raldevio.chatsdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import app.chat.ChatConfig;
import app.chat.ChatSession;
import app.chat.FetchStatusTask;
import app.i18n.LocaleStrings;
import app.ui2.ChatView;

import compat.InsetsHelper;

import app.tasks.ConfigTask;

import core.InsetsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客服聊天 Activity（SDK 内置）。
 * 配置取自 {@link ChatSdk#config()}，可通过 {@link ChatSdk#configure(ChatConfig)} 覆盖。
 */
public class ChatActivity extends Activity {

    public ChatSession chatController;
    public ChatView chatView;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        boolean standalone = getIntent().getBooleanExtra("standalone", false);

        // 构建访客
        ChatSession.Visitor visitor = null;
        if (!standalone) {
            String propsJson = getIntent().getStringExtra("user_properties");
            boolean isGuest = getIntent().getBooleanExtra("guest", false);
            String uid = getIntent().getStringExtra("uid");
            String sign = getIntent().getStringExtra("sign");
            long signTs = getIntent().getLongExtra("", System.currentTimeMillis() / 1000);

            visitor = new ChatSession.Visitor();
            // 游客模式：无 UID 时按游客处理
            visitor.ready = isGuest || uid == null || uid.trim().isEmpty();
            visitor.uid = uid != null ? uid.trim() : "";
            visitor.sign = sign != null ? sign.trim() : "";
            visitor.signTs = signTs;

            JSONObject attrs = new JSONObject();
            if (propsJson != null && !propsJson.trim().isEmpty()) {
                try {
                    attrs = new JSONObject(propsJson);
                } catch (JSONException ignored) {}
            }
            visitor.attributes = attrs;
            visitor.nickname = attrs.optString("nickname", "");
        }

        // 创建会话控制器（使用 SDK 当前配置的副本）
        ChatConfig cfg = ChatSdk.config();
        ChatConfig sdkCfg = new ChatConfig();
        sdkCfg.baseUrl = cfg.baseUrl;
        sdkCfg.wsUrl = cfg.wsUrl;
        sdkCfg.locale = cfg.locale;
        chatController = new ChatSession(this, sdkCfg);

        // 创建视图
        chatView = new ChatView(this, chatController);

        // 布局
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(chatView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener(new InsetsListener(this));
        setContentView(root);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        w.setStatusBarColor(Color.WHITE);
        w.setNavigationBarColor(Color.WHITE);

        // 亮色状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (w.getDecorView() != null) {
                WindowInsetsController c = w.getInsetsController();
                if (c != null) {
                    InsetsHelper.apply(c);
                }
            }
        } else {
            int f = w.getDecorView().getSystemUiVisibility();
            f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            w.getDecorView().setSystemUiVisibility(f);
        }

        // 连接监听器并初始化会话
        chatController.listener = chatView;

        ChatSession session = chatController;
        if (!session.started) {
            session.started = true;
            session.visitor = visitor;
            session.standalone = standalone;
            ChatConfig sessionCfg = session.config;
            if (visitor != null) {
                JSONObject attributes = visitor.attributes;
                String locale;
                if (attributes != null) {
                    // language 属性可为数字或数字字符串
                    int language = -1;
                    Object value = attributes.opt("language");
                    if (value instanceof Number) {
                        language = ((Number) value).intValue();
                    } else if (value != null) {
                        try {
                            language = Integer.parseInt(String.valueOf(value).trim());
                        } catch (NumberFormatException ignored) {}
                    }
                    if (language == 0) {
                        locale = "";
                    } else if (language == 1) {
                        locale = "";
                    } else if (language >= 2) {
                        locale = "";
                    } else {
                        String localeAttr = attributes.optString("locale", "");
                        if (!localeAttr.isEmpty()) {
                            locale = LocaleStrings.normalizeLocale(localeAttr);
                        } else {
                            locale = sessionCfg.locale;
                        }
                    }
                } else {
                    locale = sessionCfg.locale;
                }
                sessionCfg.locale = LocaleStrings.normalizeLocale(locale);
            }
            LocaleStrings.currentLocale = LocaleStrings.normalizeLocale(sessionCfg.locale);
            if (visitor != null) {
                session.bindVisitor(visitor);
            } else if (!(session.accountKey = session.storage.prefs.getString("token", "")).isEmpty()) {
                session.executor.execute(new ConfigTask(2, session));
            } else {
                session.newSession = true;
                session.createSession();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        ChatView view = chatView;
        if (view != null) {
            boolean handled = true;
            if (view.historyPanel != null && view.historyPanel.isShowing()) {
                view.historyPanel.showList();
            } else if (view.optionsDialog != null && view.optionsDialog.isShowing()) {
                view.optionsDialog.dismiss();
            } else if (view.ratingDialog != null && view.ratingDialog.isShowing()) {
                view.ratingDialog.dismiss();
            } else if (view.session.standalone) {
                // 独立模式：两秒内再次返回才退出
                long now = System.currentTimeMillis();
                if (now - view.lastShownAt < 2000L) {
                    view.activity.finish();
                } else {
                    view.lastShownAt = now;
                    view.showToast(LocaleStrings.translate("chat.exitConfirm"));
                }
            } else {
                handled = false;
            }
            if (handled) return;
        }
        finish();
    }

    @Override
    public final void onDestroy() {
        if (chatController != null) {
            chatController.destroyed = true;
            chatController.handler.removeCallbacksAndMessages(null);
            chatController.disconnect();
            chatController.executor.shutdownNow();
            chatController = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (chatController != null) chatController.foreground = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (chatController != null) {
            chatController.foreground = true;
            if (!chatController.accountKey.isEmpty()) {
                if (chatController.connectionState != 2) {
                    chatController.connect();
                }
                if (!chatController.accountKey.isEmpty()) {
                    chatController.executor.execute(new FetchStatusTask(chatController));
                }
                chatController.scheduleRefresh();
            }
        }
    }
}
