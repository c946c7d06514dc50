/*
 * Reads channel-config.json from the app's assets, checks it, and turns it into an immutable
 * ChannelConfig that load also stores in the static current field. load reads the whole asset as
 * UTF-8 and rejects any channelId other than "taptap". It then parses the login, pay, ads and
 * utility arrays from the root, and server and UI settings from the nested client object, using
 * parseProviders, requireString and optTrimmedString for the repeated checks. A missing required
 * key, empty required string, duplicate id or disallowed value throws JSONException. current is
 * assigned only after every check passes.
 */
package com.raldevio.nativeadapter;

import android.content.Context;

import logging.LogLevels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelConfig {
    /**
     * One login or payment choice: id is what ProviderShell matches to an adapter class and uses
     * in resource names, and label is the text shown in the selection dialogs.
     */
    public static final class ProviderOption {
        public final String id;
        public final String label;

        public ProviderOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * One ad network entry; load sorts these by priority, highest first, and formats is a
     * read-only view of the list passed in.
     */
    public static final class AdProvider {
        public final int priority;
        public final String id;
        public final List<String> formats;

        public AdProvider(int priority, String id, ArrayList<String> formats) {
            this.priority = priority;
            this.id = id;
            this.formats = Collections.unmodifiableList(formats);
        }
    }

    public final String channelId;
    /**
     * Numeric level from LogLevels.parse, applied to the upper-cased nativeLogLevel string.
     */
    public final int logLevel;
    public final List<ProviderOption> loginProviders;
    public final List<ProviderOption> payProviders;
    /**
     * Defaults to true when absent from the file, unlike the client flags, which all default to
     * false.
     */
    public final boolean skipPaySelectionWhenSingle;
    /**
     * Ordered by descending priority, with unique ids.
     */
    public final List<AdProvider> adProviders;
    public final List<String> utilityList;
    public final String customerServiceUrl;
    public final String channelName;
    public final String env;
    public final String packageName;
    public final String connUrl;
    public final String reportUrl;
    public final String downloadUrl;
    public final String userAgreementUrl;
    public final String privacyPolicyUrl;
    public final String defaultLanguage;
    public final List<String> supportedLanguages;
    public final boolean healthyGamingAdvice;
    public final boolean userPrivacyAgreement;
    public final boolean ageGrading;
    public final boolean testPay;
    public final boolean showDefaultPriceWhenIapPriceUnavailable;
    public final boolean showNativeLogin;
    public final boolean showVisitorLogin;
    public final boolean showAntiAddictionNotice;

    /**
     * Set by each successful load; if load throws, it keeps its previous value, which starts as
     * null.
     */
    public static ChannelConfig current;

    /**
     * Stores the given values without any checks; the lists are wrapped read-only rather than
     * copied, so the caller must not change them afterwards.
     */
    public ChannelConfig(String channelId, int logLevel, ArrayList<ProviderOption> loginProviders,
            ArrayList<ProviderOption> payProviders, boolean skipPaySelectionWhenSingle,
            ArrayList<AdProvider> adProviders, ArrayList<String> utilityList,
            String customerServiceUrl, String channelName, String env,
            String packageName, String connUrl, String reportUrl,
            String downloadUrl, String userAgreementUrl, String privacyPolicyUrl,
            String defaultLanguage, ArrayList<String> supportedLanguages,
            boolean healthyGamingAdvice, boolean userPrivacyAgreement, boolean ageGrading,
            boolean testPay, boolean showDefaultPriceWhenIapPriceUnavailable,
            boolean showNativeLogin, boolean showVisitorLogin, boolean showAntiAddictionNotice) {
        this.channelId = channelId;
        this.logLevel = logLevel;
        this.loginProviders = Collections.unmodifiableList(loginProviders);
        this.payProviders = Collections.unmodifiableList(payProviders);
        this.skipPaySelectionWhenSingle = skipPaySelectionWhenSingle;
        this.adProviders = Collections.unmodifiableList(adProviders);
        this.utilityList = Collections.unmodifiableList(utilityList);
        this.customerServiceUrl = customerServiceUrl;
        this.channelName = channelName;
        this.env = env;
        this.packageName = packageName;
        this.connUrl = connUrl;
        this.reportUrl = reportUrl;
        this.downloadUrl = downloadUrl;
        this.userAgreementUrl = userAgreementUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.defaultLanguage = defaultLanguage;
        this.supportedLanguages = Collections.unmodifiableList(supportedLanguages);
        this.healthyGamingAdvice = healthyGamingAdvice;
        this.userPrivacyAgreement = userPrivacyAgreement;
        this.ageGrading = ageGrading;
        this.testPay = testPay;
        this.showDefaultPriceWhenIapPriceUnavailable = showDefaultPriceWhenIapPriceUnavailable;
        this.showNativeLogin = showNativeLogin;
        this.showVisitorLogin = showVisitorLogin;
        this.showAntiAddictionNotice = showAntiAddictionNotice;
    }

    public static ChannelConfig load(Context context) throws IOException, JSONException {
        // try-with-resources closes both streams even when parsing further down throws.
        try (InputStream in = context.getAssets().open("channel-config.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Reads in 4096-byte chunks until read returns -1, so the asset size need not be known
            // in advance.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            JSONObject config = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            String channelId = requireString("channelId", config);
            // Only the "taptap" channel is accepted; any other non-empty id aborts the load.
            if (!"taptap".equals(channelId)) {
                throw new JSONException("channelId does not match this build");
            }

            // getJSONArray makes the login, pay, ads and utility arrays mandatory, though each may
            // be empty.
            ArrayList<ProviderOption> loginProviders = parseProviders(config.getJSONArray("login"));
            ArrayList<ProviderOption> payProviders = parseProviders(config.getJSONArray("pay"));
            ArrayList<AdProvider> adProviders = new ArrayList<>();
            HashSet<String> adIds = new HashSet<>();
            JSONArray adConfigs = config.getJSONArray("ads");
            for (int i = 0; i < adConfigs.length(); i++) {
                JSONObject adConfig = adConfigs.getJSONObject(i);
                String adId = requireString("id", adConfig);
                // HashSet.add returns false for a repeated id, so two entries with id "x" fail on
                // the second one.
                if (!adIds.add(adId)) {
                    throw new JSONException("duplicate ad provider: " + adId);
                }
                JSONArray formatsArray = adConfig.getJSONArray("formats");
                ArrayList<String> formats = new ArrayList<>();
                for (int j = 0; j < formatsArray.length(); j++) {
                    formats.add(formatsArray.getString(j));
                }
                // getInt makes priority required and numeric for each ad entry.
                adProviders.add(new AdProvider(adConfig.getInt("priority"), adId, formats));
            }
            // Comparing second to first gives descending order, so priorities 1, 5, 3 become 5, 3,
            // 1; Collections.sort is stable, so equal priorities keep their file order.
            Collections.sort(adProviders, (first, second) ->
                    Integer.compare(second.priority, first.priority));

            ArrayList<String> utilityList = new ArrayList<>();
            JSONArray utilities = config.getJSONArray("utility");
            for (int i = 0; i < utilities.length(); i++) {
                utilityList.add(utilities.getString(i));
            }

            JSONObject client = config.getJSONObject("client");
            String env = requireString("env", client);
            // The check is case-sensitive after trimming: " dev " passes, "Dev" fails.
            if (!"aws".equals(env) && !"dev".equals(env) && !"aliyun".equals(env)) {
                throw new JSONException("env must be aws, dev or aliyun");
            }
            // A missing key falls back to "warning". Locale.ROOT keeps upper-casing independent of
            // the device locale, so "info" becomes "INFO" even under a Turkish locale.
            String logLevelName = config.optString("nativeLogLevel", "warning").trim().toUpperCase(Locale.ROOT);
            int logLevel;
            try {
                logLevel = LogLevels.parse(logLevelName);
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new JSONException("nativeLogLevel must be none, error, warning, info or debug");
            }
            boolean skipPaySelectionWhenSingle = config.optBoolean("skipPaySelectionWhenSingle", true);
            // Optional strings come back trimmed, or empty when the key is absent.
            String customerServiceUrl = optTrimmedString("customerServiceUrl", config);

            String channelName = requireString("channelName", client);
            String packageName = optTrimmedString("packageName", client);
            String connUrl = requireString("connUrl", client);
            String reportUrl = requireString("reportUrl", client);
            String downloadUrl = optTrimmedString("downloadUrl", client);
            String userAgreementUrl = optTrimmedString("userAgreementUrl", client);
            String privacyPolicyUrl = optTrimmedString("privacyPolicyUrl", client);
            String defaultLanguage = optTrimmedString("defaultLanguage", client);
            // When supportedLanguages is absent or not an array, the list stays empty rather than
            // null; its entries are not trimmed.
            JSONArray supportedLanguageArray = client.optJSONArray("supportedLanguages");
            ArrayList<String> supportedLanguages = new ArrayList<>();
            if (supportedLanguageArray != null) {
                for (int i = 0; i < supportedLanguageArray.length(); i++) {
                    supportedLanguages.add(supportedLanguageArray.getString(i));
                }
            }
            // Every client flag defaults to false when missing.
            boolean healthyGamingAdvice = client.optBoolean("healthyGamingAdvice", false);
            boolean userPrivacyAgreement = client.optBoolean("userPrivacyAgreement", false);
            boolean ageGrading = client.optBoolean("ageGrading", false);
            boolean testPay = client.optBoolean("testPay", false);
            boolean showDefaultPriceWhenIapPriceUnavailable =
                    client.optBoolean("showDefaultPriceWhenIapPriceUnavailable", false);
            boolean showNativeLogin = client.optBoolean("showNativeLogin", false);
            boolean showVisitorLogin = client.optBoolean("showVisitorLogin", false);
            boolean showAntiAddictionNotice = client.optBoolean("showAntiAddictionNotice", false);
            // This is the only place current is written, after all parsing has succeeded.
            current = new ChannelConfig(channelId, logLevel, loginProviders, payProviders,
                    skipPaySelectionWhenSingle, adProviders, utilityList, customerServiceUrl,
                    channelName, env, packageName,
                    connUrl, reportUrl, downloadUrl, userAgreementUrl, privacyPolicyUrl,
                    defaultLanguage, supportedLanguages, healthyGamingAdvice,
                    userPrivacyAgreement, ageGrading, testPay,
                    showDefaultPriceWhenIapPriceUnavailable,
                    showNativeLogin, showVisitorLogin, showAntiAddictionNotice);
            return current;
        }
    }

    /**
     * Builds one ProviderOption per element in array order; ProviderShell mirrors that order when
     * it builds its adapters. Each element must be an object with a non-blank id and label, and a
     * repeated id throws.
     */
    public static ArrayList<ProviderOption> parseProviders(JSONArray providers) throws JSONException {
        ArrayList<ProviderOption> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            String id = requireString("id", provider);
            if (!ids.add(id)) {
                throw new JSONException("duplicate provider: " + id);
            }
            String label = requireString("label", provider);
            result.add(new ProviderOption(id, label));
        }
        return result;
    }

    /**
     * Returns the value trimmed, so "  zh " becomes "zh", or "" when the key is missing.
     */
    public static String optTrimmedString(String name, JSONObject object) {
        String value = object.optString(name, "");
        return value == null ? "" : value.trim();
    }

    /**
     * Throws JSONException both when the key is missing (from getString) and when the value is
     * blank; for example "   " trims to empty and fails with "<name> must not be empty".
     */
    public static String requireString(String name, JSONObject object) throws JSONException {
        String value = object.getString(name).trim();
        if (value.isEmpty()) throw new JSONException(name + " must not be empty");
        return value;
    }

}
