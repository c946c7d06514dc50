/*
 * Stores the user-interface text for a customer-support chat screen in three key-to-text tables:
 * simplified Chinese, traditional Chinese and English. A static initializer fills all three tables
 * once, when the class loads. The public static field currentLocale selects which table translate
 * reads. translate only recognises the codes "zh-TW" and "en-US" and treats every other value as
 * simplified Chinese, so currentLocale should hold one of the three codes that normalizeLocale
 * returns. Placeholders such as {count}, {position}, {name} and {message} are returned unchanged,
 * because nothing here substitutes values into them. All state is static, public and
 * unsynchronized, so a change to currentLocale or to any table affects every caller at once.
 */
package app.i18n;

import java.util.HashMap;
import java.util.Locale;

/**
 * A static-only holder. The tables are filled by the static block below, so they are ready before
 * any code can call normalizeLocale or translate.
 */
public final class LocaleStrings {
    /**
     * Simplified Chinese table. It is the default table and also the second lookup for any key
     * missing from the selected table. The map is a raw HashMap whose values translate casts to
     * String. If other code puts a non-String value here, or into either other table, translate
     * throws ClassCastException for that key. The field is final but the map is not, so its
     * entries can still be added or replaced at runtime.
     */
    public static final HashMap messagesZhCn = new HashMap();
    /**
     * Traditional Chinese table. translate reads it only when currentLocale equals exactly
     * "zh-TW", which is the value normalizeLocale returns for Hant, TW, HK and MO tags.
     */
    public static final HashMap messagesZhTw = new HashMap();
    /**
     * English table. translate reads it only when currentLocale equals exactly "en-US", which
     * normalizeLocale returns for every tag that does not start with "zh", including null.
     */
    public static final HashMap messagesEn = new HashMap();

    /**
     * The active locale code. The match in translate is exact and case-sensitive, so "zh-tw" or
     * "en" select the simplified table. A null value also selects the simplified table, because
     * the equals calls are made on the string literals.
     */
    public static String currentLocale = "zh-CN";

    static {
        // Keys are grouped by prefix: app, status, account, menu, action, resume, login, chat,
        // system, rating, profile, drawer, history, error and language. A key added to the English
        // or traditional table but not the simplified one returns the raw key whenever the
        // selected table lacks it. A key missing only from the English table shows the simplified
        // Chinese text to English users. Putting the same key twice keeps the later value.
        messagesZhCn.put("app.title.bot", "智能客服");
        messagesZhCn.put("app.title.human", "在线客服");
        messagesZhCn.put("app.status.auto", "自动应答");
        messagesZhCn.put("brand.avatar", "客");
        messagesZhCn.put("status.unauthorized", "未登录");
        messagesZhCn.put("status.agentsOnline", "客服在线");
        messagesZhCn.put("status.noAgents", "暂无客服在线");
        messagesZhCn.put("status.connecting", "连接中");
        messagesZhCn.put("status.offline", "已断开");
        messagesZhCn.put("account.guest", "游客");
        messagesZhCn.put("menu.aria", "菜单");
        messagesZhCn.put("action.transfer", "转人工");
        messagesZhCn.put("action.transferring", "转接中…");
        messagesZhCn.put("action.end", "结束");
        messagesZhCn.put("action.retryConnect", "重新连接");
        messagesZhCn.put("action.send", "发送");
        messagesZhCn.put("action.sendFailed", "发送失败");
        messagesZhCn.put("resume.active.title", "有一位客服正在为您服务");
        messagesZhCn.put("resume.offline.title", "当前暂无客服在线");
        messagesZhCn.put("resume.queue.title", "您正在排队等待人工客服");
        messagesZhCn.put("resume.active.hint", "点击继续可回到刚才的人工会话");
        messagesZhCn.put("resume.offline.hint", "已为您排队，客服上线后会自动接入");
        messagesZhCn.put("resume.queue.hint", "可以继续等待，或结束本次申请");
        // The {count} placeholder stays in the returned text, so the caller must replace it. For
        // example, substituting 3 yields a sentence containing "3".
        messagesZhCn.put("resume.unread", "有 {count} 条客服新消息");
        messagesZhCn.put("resume.continue", "继续人工会话");
        messagesZhCn.put("login.required", "请先登录");
        messagesZhCn.put("login.hint.bridge", "请在游戏内完成登录后再进入客服");
        messagesZhCn.put("login.hint.phone", "请使用手机号登录");
        messagesZhCn.put("login.go", "去登录");
        messagesZhCn.put("login.phone", "手机号");
        messagesZhCn.put("login.nickname", "昵称（可选）");
        messagesZhCn.put("login.password", "密码");
        // The minimum of 6 here is display text only. This class enforces no password length, so
        // the rule that checks it must be kept in step with these strings in all three tables.
        messagesZhCn.put("login.password.min", "密码（至少 6 位）");
        messagesZhCn.put("login.confirmPassword", "确认密码");
        messagesZhCn.put("login.loading", "登录中…");
        messagesZhCn.put("login.registering", "注册中…");
        messagesZhCn.put("login.submit", "登录");
        messagesZhCn.put("login.registerSubmit", "注册并登录");
        messagesZhCn.put("login.toLogin", "已有账号？去登录");
        messagesZhCn.put("login.toRegister", "没有账号？注册");
        messagesZhCn.put("chat.typing", "正在输入…");
        messagesZhCn.put("chat.greeting", "您好，我是智能客服，请问有什么可以帮您？");
        messagesZhCn.put("chat.placeholder.bot", "请输入您的问题，或点击上方常见问题");
        messagesZhCn.put("chat.placeholder.human", "请描述您遇到的问题，点击发送");
        messagesZhCn.put("chat.unknownFrame", "收到无法识别的服务端消息");
        // The {message} placeholder is left for the caller to fill, for example with an error
        // description.
        messagesZhCn.put("chat.sendFailed", "发送失败：{message}");
        messagesZhCn.put("chat.connectionLost", "连接已断开，请稍后重试");
        messagesZhCn.put("chat.exitConfirm", "再按一次退出应用");
        messagesZhCn.put("system.transferring", "正在为您转接人工客服，请稍候…");
        // The 10-minute limit and the {position} placeholder are plain text. Changing the limit
        // means editing this entry, system.queuedOffline and system.queueTimeout in every table.
        messagesZhCn.put("system.queued", "已为您排队，当前第 {position} 位，请稍候…（超过 10 分钟未接入将自动结束排队）");
        messagesZhCn.put("system.queuedOffline", "当前暂无客服在线，已为您排队（第 {position} 位），客服上线后将自动接入（超过 10 分钟未接入将自动结束排队）");
        messagesZhCn.put("system.agentJoined", "客服「{name}」已接入，请描述您的问题");
        messagesZhCn.put("system.agentJoinedGeneric", "客服已接入，请描述您的问题");
        messagesZhCn.put("system.transferred", "会话已转接给客服「{name}」，请继续咨询");
        messagesZhCn.put("system.transferredGeneric", "会话已转接给新的客服，请继续咨询");
        messagesZhCn.put("system.queueTimeout", "排队等待超过 10 分钟仍未接入客服，已自动结束排队，请稍后再试");
        messagesZhCn.put("system.endedByAgent", "已结束本次人工客服会话，可继续咨询智能客服");
        messagesZhCn.put("system.queueEnded", "排队已结束，可重新发起人工客服或继续咨询智能客服");
        messagesZhCn.put("system.rated", "感谢您的评价");
        messagesZhCn.put("system.sessionEnded", "会话已结束");
        messagesZhCn.put("rating.title", "评价本次服务");
        messagesZhCn.put("rating.hint.named", "客服「{name}」的服务让您满意吗？");
        messagesZhCn.put("rating.hint.generic", "本次人工客服的服务让您满意吗？");
        messagesZhCn.put("rating.comment", "补充说明（选填，最多 200 字）");
        messagesZhCn.put("rating.later", "稍后再说");
        messagesZhCn.put("rating.submit", "提交评价");
        messagesZhCn.put("rating.submitting", "提交中…");
        messagesZhCn.put("rating.selectStars", "请先选择星级");
        messagesZhCn.put("profile.title", "个人资料");
        messagesZhCn.put("profile.nickname", "昵称");
        messagesZhCn.put("profile.nicknamePlaceholder", "请输入昵称");
        messagesZhCn.put("profile.oldPassword", "原密码（修改密码时填写）");
        messagesZhCn.put("profile.newPassword", "新密码（留空则不修改）");
        messagesZhCn.put("profile.confirmNewPassword", "确认新密码");
        messagesZhCn.put("profile.cancel", "取消");
        messagesZhCn.put("profile.save", "保存");
        messagesZhCn.put("profile.saving", "保存中…");
        messagesZhCn.put("profile.updated", "资料已更新");
        messagesZhCn.put("profile.saveFailed", "保存失败");
        messagesZhCn.put("profile.nicknameRequired", "昵称不能为空");
        messagesZhCn.put("profile.passwordTooShort", "新密码至少 6 位");
        messagesZhCn.put("profile.passwordMismatch", "两次输入的新密码不一致");
        messagesZhCn.put("drawer.account", "当前账号");
        messagesZhCn.put("drawer.profile", "个人资料");
        messagesZhCn.put("drawer.history", "历史会话");
        messagesZhCn.put("drawer.logout", "退出登录");
        // This text says the language follows an external game setting. Nothing in this class
        // changes currentLocale, so switching language is done by whatever code assigns that
        // field.
        messagesZhCn.put("drawer.language", "本页语言跟随游戏内语言设置。如需切换语言，请先到游戏内更改语言设置");
        // The leading arrow character is part of the label, so callers should not add their own
        // arrow.
        messagesZhCn.put("history.back", "‹ 返回");
        messagesZhCn.put("history.title", "历史会话");
        messagesZhCn.put("history.record", "会话记录");
        messagesZhCn.put("history.loading", "加载中…");
        messagesZhCn.put("history.empty", "暂无历史会话");
        messagesZhCn.put("history.noMessages", "暂无消息");
        messagesZhCn.put("history.agent", "人工客服");
        messagesZhCn.put("history.bot", "智能客服");
        messagesZhCn.put("history.loadFailed", "历史会话加载失败");
        messagesZhCn.put("error.notSignedIn", "尚未登录，请先登录");
        messagesZhCn.put("error.loginFailed", "登录失败");
        messagesZhCn.put("error.registerFailed", "注册失败");
        // The 11-digit figure is text only. This class does no phone-number validation.
        messagesZhCn.put("error.phoneInvalid", "请输入正确的 11 位手机号");
        messagesZhCn.put("error.passwordTooShort", "密码至少 6 位");
        messagesZhCn.put("error.passwordMismatch", "两次输入的密码不一致");
        messagesZhCn.put("error.transferFailed", "转接人工客服失败");
        messagesZhCn.put("error.botFailed", "自动应答失败");
        messagesZhCn.put("error.endFailed", "结束会话失败");
        messagesZhCn.put("error.ratingFailed", "评价提交失败");
        messagesZhCn.put("language.title", "语言");

        // The traditional Chinese entries repeat the keys of the simplified block in the same
        // order. Keeping that order makes it easier to check that a new key was added to every
        // table.
        messagesZhTw.put("app.title.bot", "智能客服");
        messagesZhTw.put("app.title.human", "線上客服");
        messagesZhTw.put("app.status.auto", "自動回覆");
        messagesZhTw.put("brand.avatar", "客");
        messagesZhTw.put("status.unauthorized", "未登入");
        messagesZhTw.put("status.agentsOnline", "客服線上");
        messagesZhTw.put("status.noAgents", "暫無客服線上");
        messagesZhTw.put("status.connecting", "連線中");
        messagesZhTw.put("status.offline", "已斷線");
        messagesZhTw.put("account.guest", "訪客");
        messagesZhTw.put("menu.aria", "選單");
        messagesZhTw.put("action.transfer", "轉人工");
        messagesZhTw.put("action.transferring", "轉接中…");
        messagesZhTw.put("action.end", "結束");
        messagesZhTw.put("action.retryConnect", "重新連線");
        messagesZhTw.put("action.send", "傳送");
        messagesZhTw.put("action.sendFailed", "傳送失敗");
        messagesZhTw.put("resume.active.title", "有一位客服正在為您服務");
        messagesZhTw.put("resume.offline.title", "目前暫無客服在線");
        messagesZhTw.put("resume.queue.title", "您正在排隊等待人工客服");
        messagesZhTw.put("resume.active.hint", "點擊繼續可回到剛才的人工會話");
        messagesZhTw.put("resume.offline.hint", "已為您排隊，客服上線後會自動接入");
        messagesZhTw.put("resume.queue.hint", "可以繼續等待，或結束本次申請");
        // The same {count} placeholder as the simplified entry, so the substitution code does not
        // depend on the locale.
        messagesZhTw.put("resume.unread", "有 {count} 則客服新訊息");
        messagesZhTw.put("resume.continue", "繼續人工會話");
        messagesZhTw.put("login.required", "請先登入");
        messagesZhTw.put("login.hint.bridge", "請在遊戲內完成登入後再進入客服");
        messagesZhTw.put("login.hint.phone", "請使用手機號碼登入");
        messagesZhTw.put("login.go", "去登入");
        messagesZhTw.put("login.phone", "手機號碼");
        messagesZhTw.put("login.nickname", "暱稱（選填）");
        messagesZhTw.put("login.password", "密碼");
        messagesZhTw.put("login.password.min", "密碼（至少 6 碼）");
        messagesZhTw.put("login.confirmPassword", "確認密碼");
        messagesZhTw.put("login.loading", "登入中…");
        messagesZhTw.put("login.registering", "註冊中…");
        messagesZhTw.put("login.submit", "登入");
        messagesZhTw.put("login.registerSubmit", "註冊並登入");
        messagesZhTw.put("login.toLogin", "已有帳號？去登入");
        messagesZhTw.put("login.toRegister", "沒有帳號？註冊");
        messagesZhTw.put("chat.typing", "正在輸入…");
        messagesZhTw.put("chat.greeting", "您好，我是智能客服，請問有什麼可以幫您？");
        messagesZhTw.put("chat.placeholder.bot", "請輸入您的問題，或點擊上方常見問題");
        messagesZhTw.put("chat.placeholder.human", "請描述您的問題，點擊傳送");
        messagesZhTw.put("chat.unknownFrame", "收到無法辨識的伺服器訊息");
        messagesZhTw.put("chat.sendFailed", "傳送失敗：{message}");
        messagesZhTw.put("chat.connectionLost", "連線已斷開，請稍後再試");
        messagesZhTw.put("chat.exitConfirm", "再按一次退出應用程式");
        messagesZhTw.put("system.transferring", "正在為您轉接人工客服，請稍候…");
        messagesZhTw.put("system.queued", "已為您排隊，目前第 {position} 位，請稍候…（超過 10 分鐘未接入將自動結束排隊）");
        messagesZhTw.put("system.queuedOffline", "目前暫無客服在線，已為您排隊（第 {position} 位），客服上線後將自動接入（超過 10 分鐘未接入將自動結束排隊）");
        messagesZhTw.put("system.agentJoined", "客服「{name}」已接入，請描述您的問題");
        messagesZhTw.put("system.agentJoinedGeneric", "客服已接入，請描述您的問題");
        messagesZhTw.put("system.transferred", "會話已轉接給客服「{name}」，請繼續諮詢");
        messagesZhTw.put("system.transferredGeneric", "會話已轉接給新的客服，請繼續諮詢");
        messagesZhTw.put("system.queueTimeout", "排隊等待超過 10 分鐘仍未接入客服，已自動結束排隊，請稍後再試");
        messagesZhTw.put("system.endedByAgent", "已結束本次人工客服會話，可繼續諮詢智能客服");
        messagesZhTw.put("system.queueEnded", "排隊已結束，可重新發起人工客服或繼續諮詢智能客服");
        messagesZhTw.put("system.rated", "感謝您的評價");
        messagesZhTw.put("system.sessionEnded", "會話已結束");
        messagesZhTw.put("rating.title", "評價本次服務");
        messagesZhTw.put("rating.hint.named", "客服「{name}」的服務讓您滿意嗎？");
        messagesZhTw.put("rating.hint.generic", "本次人工客服的服務讓您滿意嗎？");
        messagesZhTw.put("rating.comment", "補充說明（選填，最多 200 字）");
        messagesZhTw.put("rating.later", "稍後再說");
        messagesZhTw.put("rating.submit", "送出評價");
        messagesZhTw.put("rating.submitting", "送出中…");
        messagesZhTw.put("rating.selectStars", "請先選擇星級");
        messagesZhTw.put("profile.title", "個人資料");
        messagesZhTw.put("profile.nickname", "暱稱");
        messagesZhTw.put("profile.nicknamePlaceholder", "請輸入暱稱");
        messagesZhTw.put("profile.oldPassword", "原密碼（修改密碼時填寫）");
        messagesZhTw.put("profile.newPassword", "新密碼（留空則不修改）");
        messagesZhTw.put("profile.confirmNewPassword", "確認新密碼");
        messagesZhTw.put("profile.cancel", "取消");
        messagesZhTw.put("profile.save", "儲存");
        messagesZhTw.put("profile.saving", "儲存中…");
        messagesZhTw.put("profile.updated", "資料已更新");
        messagesZhTw.put("profile.saveFailed", "儲存失敗");
        messagesZhTw.put("profile.nicknameRequired", "暱稱不能為空");
        messagesZhTw.put("profile.passwordTooShort", "新密碼至少 6 碼");
        messagesZhTw.put("profile.passwordMismatch", "兩次輸入的新密碼不一致");
        messagesZhTw.put("drawer.account", "目前帳號");
        messagesZhTw.put("drawer.profile", "個人資料");
        messagesZhTw.put("drawer.history", "歷史會話");
        messagesZhTw.put("drawer.logout", "登出");
        messagesZhTw.put("drawer.language", "本頁語言跟隨遊戲內語言設定。如需切換語言，請先到遊戲內更改語言設定");
        messagesZhTw.put("history.back", "‹ 返回");
        messagesZhTw.put("history.title", "歷史會話");
        messagesZhTw.put("history.record", "會話記錄");
        messagesZhTw.put("history.loading", "載入中…");
        messagesZhTw.put("history.empty", "暫無歷史會話");
        messagesZhTw.put("history.noMessages", "暫無訊息");
        messagesZhTw.put("history.agent", "人工客服");
        messagesZhTw.put("history.bot", "智能客服");
        messagesZhTw.put("history.loadFailed", "歷史會話載入失敗");
        messagesZhTw.put("error.notSignedIn", "尚未登入，請先登入");
        messagesZhTw.put("error.loginFailed", "登入失敗");
        messagesZhTw.put("error.registerFailed", "註冊失敗");
        messagesZhTw.put("error.phoneInvalid", "請輸入正確的 11 位手機號碼");
        messagesZhTw.put("error.passwordTooShort", "密碼至少 6 碼");
        messagesZhTw.put("error.passwordMismatch", "兩次輸入的密碼不一致");
        messagesZhTw.put("error.transferFailed", "轉接人工客服失敗");
        messagesZhTw.put("error.botFailed", "自動回覆失敗");
        messagesZhTw.put("error.endFailed", "結束會話失敗");
        messagesZhTw.put("error.ratingFailed", "評價送出失敗");
        messagesZhTw.put("language.title", "語言");

        // The English entries follow the same key order. The placeholders keep the same names as
        // in the Chinese tables, so one substitution routine works for all three tables.
        messagesEn.put("app.title.bot", "Smart assistant");
        messagesEn.put("app.title.human", "Live support");
        messagesEn.put("app.status.auto", "Auto reply");
        // A short two-letter mark, used where the Chinese tables have a single character under the
        // same key.
        messagesEn.put("brand.avatar", "CS");
        messagesEn.put("status.unauthorized", "Not signed in");
        messagesEn.put("status.agentsOnline", "Agents online");
        messagesEn.put("status.noAgents", "No agents online");
        messagesEn.put("status.connecting", "Connecting");
        messagesEn.put("status.offline", "Disconnected");
        messagesEn.put("account.guest", "Guest");
        messagesEn.put("menu.aria", "Menu");
        messagesEn.put("action.transfer", "Human agent");
        messagesEn.put("action.transferring", "Transferring…");
        messagesEn.put("action.end", "End");
        messagesEn.put("action.retryConnect", "Reconnect");
        messagesEn.put("action.send", "Send");
        messagesEn.put("action.sendFailed", "Failed to send");
        messagesEn.put("resume.active.title", "An agent is serving you");
        messagesEn.put("resume.offline.title", "No agents online right now");
        messagesEn.put("resume.queue.title", "You are queued for a human agent");
        messagesEn.put("resume.active.hint", "Tap continue to return to your conversation");
        messagesEn.put("resume.offline.hint", "You are queued and will be connected automatically");
        messagesEn.put("resume.queue.hint", "You can keep waiting or end this request");
        messagesEn.put("resume.unread", "{count} new agent messages");
        messagesEn.put("resume.continue", "Continue chat");
        messagesEn.put("login.required", "Please sign in");
        messagesEn.put("login.hint.bridge", "Please sign in inside the game first");
        messagesEn.put("login.hint.phone", "Sign in with your phone number");
        messagesEn.put("login.go", "Sign in");
        messagesEn.put("login.phone", "Phone number");
        messagesEn.put("login.nickname", "Nickname (optional)");
        messagesEn.put("login.password", "Password");
        messagesEn.put("login.password.min", "Password (6+ characters)");
        messagesEn.put("login.confirmPassword", "Confirm password");
        messagesEn.put("login.loading", "Signing in…");
        messagesEn.put("login.registering", "Signing up…");
        messagesEn.put("login.submit", "Sign in");
        messagesEn.put("login.registerSubmit", "Sign up and sign in");
        messagesEn.put("login.toLogin", "Already have an account? Sign in");
        messagesEn.put("login.toRegister", "No account? Sign up");
        messagesEn.put("chat.typing", "Typing…");
        messagesEn.put("chat.greeting", "Hi, I'm the virtual assistant. How can I help?");
        messagesEn.put("chat.placeholder.bot", "Type your question, or tap a FAQ above");
        messagesEn.put("chat.placeholder.human", "Describe your issue and tap send");
        messagesEn.put("chat.unknownFrame", "Received an unrecognized message");
        messagesEn.put("chat.sendFailed", "Failed to send: {message}");
        messagesEn.put("chat.connectionLost", "Connection lost, please try again later");
        messagesEn.put("chat.exitConfirm", "Press back again to exit");
        messagesEn.put("system.transferring", "Connecting you to a human agent, please wait…");
        // The "#" before {position} is literal text, so a position of 3 renders as "#3" once the
        // caller substitutes it.
        messagesEn.put("system.queued", "You are #{position} in queue. We will connect you shortly (queue ends automatically after 10 minutes).");
        messagesEn.put("system.queuedOffline", "No agents are online. You are #{position} in queue and will be connected once an agent is available (queue ends automatically after 10 minutes).");
        // The escaped quotes put double quotes around the substituted name, as the Chinese entries
        // use corner brackets.
        messagesEn.put("system.agentJoined", "Agent \"{name}\" has joined. Please describe your issue.");
        messagesEn.put("system.agentJoinedGeneric", "An agent has joined. Please describe your issue.");
        messagesEn.put("system.transferred", "Transferred to agent \"{name}\". Please continue.");
        messagesEn.put("system.transferredGeneric", "Transferred to a new agent. Please continue.");
        messagesEn.put("system.queueTimeout", "No agent was available within 10 minutes, so your queue request ended. Please try again later.");
        messagesEn.put("system.endedByAgent", "This live support session has ended. You can continue with the virtual assistant.");
        messagesEn.put("system.queueEnded", "The queue request ended. You can request a human agent again or continue with the virtual assistant.");
        messagesEn.put("system.rated", "Thanks for your feedback");
        messagesEn.put("system.sessionEnded", "Session ended");
        messagesEn.put("rating.title", "Rate this session");
        messagesEn.put("rating.hint.named", "How was your service from \"{name}\"?");
        messagesEn.put("rating.hint.generic", "How was this session?");
        messagesEn.put("rating.comment", "Additional comments (optional, up to 200 characters)");
        messagesEn.put("rating.later", "Later");
        messagesEn.put("rating.submit", "Submit");
        messagesEn.put("rating.submitting", "Submitting…");
        messagesEn.put("rating.selectStars", "Please select a rating first");
        messagesEn.put("profile.title", "Profile");
        messagesEn.put("profile.nickname", "Nickname");
        messagesEn.put("profile.nicknamePlaceholder", "Enter a nickname");
        messagesEn.put("profile.oldPassword", "Current password (needed to change)");
        messagesEn.put("profile.newPassword", "New password (leave blank to keep)");
        messagesEn.put("profile.confirmNewPassword", "Confirm new password");
        messagesEn.put("profile.cancel", "Cancel");
        messagesEn.put("profile.save", "Save");
        messagesEn.put("profile.saving", "Saving…");
        messagesEn.put("profile.updated", "Profile updated");
        messagesEn.put("profile.saveFailed", "Failed to save");
        messagesEn.put("profile.nicknameRequired", "Nickname is required");
        messagesEn.put("profile.passwordTooShort", "New password must be at least 6 characters");
        messagesEn.put("profile.passwordMismatch", "Passwords do not match");
        messagesEn.put("drawer.account", "Signed in as");
        messagesEn.put("drawer.profile", "Profile");
        messagesEn.put("drawer.history", "History");
        messagesEn.put("drawer.logout", "Sign out");
        messagesEn.put("drawer.language", "This page follows your in-game language setting. To change the language, please update it in the game first.");
        messagesEn.put("history.back", "‹ Back");
        messagesEn.put("history.title", "History");
        messagesEn.put("history.record", "Conversation");
        messagesEn.put("history.loading", "Loading…");
        messagesEn.put("history.empty", "No past conversations");
        messagesEn.put("history.noMessages", "No messages");
        messagesEn.put("history.agent", "Human agent");
        messagesEn.put("history.bot", "Virtual assistant");
        messagesEn.put("history.loadFailed", "Failed to load history");
        messagesEn.put("error.notSignedIn", "Please sign in first");
        messagesEn.put("error.loginFailed", "Sign-in failed");
        messagesEn.put("error.registerFailed", "Sign-up failed");
        messagesEn.put("error.phoneInvalid", "Enter a valid 11-digit phone number");
        messagesEn.put("error.passwordTooShort", "Password must be at least 6 characters");
        messagesEn.put("error.passwordMismatch", "Passwords do not match");
        messagesEn.put("error.transferFailed", "Failed to transfer to a human agent");
        messagesEn.put("error.botFailed", "Auto reply failed");
        messagesEn.put("error.endFailed", "Failed to end the session");
        messagesEn.put("error.ratingFailed", "Failed to submit your rating");
        messagesEn.put("language.title", "Language");
    }

    /**
     * Reduces any locale tag to one of three codes: "zh-CN", "zh-TW" or "en-US". Examples: "zh_TW"
     * becomes "zh-tw" and returns "zh-TW". "zh-Hant-HK" contains "hant" and returns "zh-TW". "ZH"
     * becomes "zh" and returns "zh-CN". "ja-JP", "" and null return "en-US". The result is only
     * returned; storing it in currentLocale is left to the caller.
     */
    public static String normalizeLocale(String locale) {
        // Null becomes the empty string, which then fails the "zh" prefix test and returns
        // English. Only the first underscore becomes a hyphen, because replaceFirst stops after
        // one match. Locale.ROOT keeps lower-casing independent of the default locale.
        String normalized = locale == null ? "" : locale.replaceFirst("_", "-").toLowerCase(Locale.ROOT);
        // Any tag that does not start with "zh" counts as English. This includes other languages
        // and also "zho", which passes the test and is treated as Chinese.
        if (!normalized.startsWith("zh")) {
            return "en-US";
        }
        // Substring tests mark a tag as traditional if it has the Hant script or a TW, HK or MO
        // region. For example, "zh-mo" is traditional, while "zh-sg" and plain "zh" are not.
        boolean traditional = normalized.contains("hant")
                || normalized.contains("-tw")
                || normalized.contains("-hk")
                || normalized.contains("-mo");
        // Chinese tags that match none of the traditional markers, such as "zh-hans-cn" or "zh",
        // default to simplified.
        return traditional ? "zh-TW" : "zh-CN";
    }

    // Falls back to the simplified Chinese table, then to the key itself.
    public static String translate(String key) {
        // Simplified is the starting choice, so any currentLocale other than the two exact codes
        // checked next, including null, reads this table.
        HashMap map = messagesZhCn;
        if ("zh-TW".equals(currentLocale)) {
            map = messagesZhTw;
        } else if ("en-US".equals(currentLocale)) {
            map = messagesEn;
        }
        // Uses a plain lookup. A key that is present with a null value is treated the same as an
        // absent key.
        Object val = map.get(key);
        // Second lookup in the simplified table. With currentLocale "en-US", a key that exists
        // only in the simplified table returns its Chinese text rather than the key. When the
        // selected table is already the simplified one, this repeats the same lookup with the same
        // result.
        if (val == null) {
            val = messagesZhCn.get(key);
        }
        // When neither table has the key, the key itself is returned, so translate("foo.bar")
        // gives "foo.bar". A null key finds nothing in either HashMap and returns null. A
        // non-String value throws ClassCastException here.
        return val != null ? (String) val : key;
    }
}
