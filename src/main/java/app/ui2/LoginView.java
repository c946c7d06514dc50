/*
 * Centered card form for phone login and registration over a full-size backdrop, driven by the
 * ChatSession's started and offline flags. The constructor builds every field once; updateMode and
 * refreshText only change texts and visibility afterwards, so switching mode or language needs no
 * rebuild. The whole view shows only while the controller is offline, and if the controller has
 * not started, only the hint and a single go button remain. Clicks go to DispatchClickListener for
 * submit, ActionClickListener2 for the mode toggle and GuestClickListener for guest entry, and
 * AuthCallbackAdapter clears submitting and restores the button when a result arrives.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ChatSession;
import app.core.DismissAction;
import app.i18n.LocaleStrings;

// Centered auth form card

public final class LoginView extends FrameLayout {

    public final ChatSession controller;
    public final Runnable onDismiss;

    public final EditText phoneInput;
    public final EditText passwordInput;
    public final EditText nicknameInput;
    public final EditText confirmInput;
    public final TextView errorView;
    public final TextView submitButton;
    public final TextView toggleButton;
    public final TextView guestButton;
    public final TextView requiredLabel;
    public final TextView phoneHint;
    public final TextView nicknameLabel;
    public final TextView confirmLabel;

    /**
     * Chooses between the login and registration labels and controls whether the nickname and
     * confirm fields show; ActionClickListener2 kind 0 flips it.
     */
    public boolean registerMode;
    /**
     * True while a request is pending; GuestClickListener ignores taps then, and refreshText skips
     * its first submit-label update.
     */
    public boolean submitting;

    public LoginView(Context ctx, ChatSession controller, DismissAction onDismiss) {
        super(ctx);
        this.controller = controller;
        this.onDismiss = onDismiss;
        setBackgroundColor(-526086);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ViewFactory.dpToPx(ctx, 22.0f), ViewFactory.dpToPx(ctx, 22.0f),
                ViewFactory.dpToPx(ctx, 22.0f), ViewFactory.dpToPx(ctx, 20.0f));
        // The card gets a rounded background with a 16dp corner radius.
        card.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(ctx, 16.0f), 0.0f, Color.WHITE, 0));

        requiredLabel = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.required"), 17, -14736599);
        requiredLabel.getPaint().setFakeBoldText(true);
        card.addView(requiredLabel);

        phoneHint = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.hint.phone"), 13, -7696487);
        phoneHint.setPadding(0, ViewFactory.dpToPx(ctx, 6.0f), 0, ViewFactory.dpToPx(ctx, 14.0f));
        card.addView(phoneHint);

        phoneInput = createInput(ctx, InputType.TYPE_CLASS_PHONE, LocaleStrings.translate("login.phone"));
        card.addView(phoneInput, inputParams(ctx, 0));

        passwordInput = createInput(ctx, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, LocaleStrings.translate("login.password"));
        card.addView(passwordInput, inputParams(ctx, 10));

        nicknameLabel = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.nickname"), 12, -7696487);
        nicknameLabel.setPadding(0, ViewFactory.dpToPx(ctx, 10.0f), 0, ViewFactory.dpToPx(ctx, 4.0f));
        card.addView(nicknameLabel);

        nicknameInput = createInput(ctx, InputType.TYPE_CLASS_TEXT, LocaleStrings.translate("login.nickname"));
        card.addView(nicknameInput, inputParams(ctx, 0));

        confirmLabel = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.confirmPassword"), 12, -7696487);
        confirmLabel.setPadding(0, ViewFactory.dpToPx(ctx, 10.0f), 0, ViewFactory.dpToPx(ctx, 4.0f));
        card.addView(confirmLabel);

        confirmInput = createInput(ctx, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, LocaleStrings.translate("login.confirmPassword"));
        card.addView(confirmInput, inputParams(ctx, 0));

        errorView = ViewFactory.createTextView(ctx, "", 12, -2869235);
        errorView.setVisibility(GONE);
        errorView.setPadding(0, ViewFactory.dpToPx(ctx, 8.0f), 0, 0);
        card.addView(errorView);

        submitButton = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.submit"), 15, Color.WHITE);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setPadding(0, ViewFactory.dpToPx(ctx, 12.0f), 0, ViewFactory.dpToPx(ctx, 12.0f));
        // The submit button uses a diagonal two-color gradient with 10dp corners instead of the
        // rounded helper.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-2022117, -1023940});
        gd.setCornerRadius(ViewFactory.dpToPx(ctx, 10.0f));
        submitButton.setBackground(gd);
        submitButton.setOnClickListener(new DispatchClickListener(1, this));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sp.topMargin = ViewFactory.dpToPx(ctx, 16.0f);
        card.addView(submitButton, sp);

        toggleButton = ViewFactory.createTextView(ctx, LocaleStrings.translate("login.toRegister"), 13, -2022117);
        toggleButton.setGravity(Gravity.CENTER);
        toggleButton.setPadding(0, ViewFactory.dpToPx(ctx, 12.0f), 0, 0);
        toggleButton.setOnClickListener(new ActionClickListener2(this, 0));
        card.addView(toggleButton);

        guestButton = ViewFactory.createTextView(ctx, LocaleStrings.translate("account.guest"), 13, -7696487);
        guestButton.setGravity(Gravity.CENTER);
        guestButton.setPadding(0, ViewFactory.dpToPx(ctx, 12.0f), 0, 0);
        guestButton.setOnClickListener(new GuestClickListener(this, controller));
        card.addView(guestButton);

        // The card wraps its height, is centered and keeps 20dp margins on both sides.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        cp.leftMargin = ViewFactory.dpToPx(ctx, 20.0f);
        cp.rightMargin = ViewFactory.dpToPx(ctx, 20.0f);
        addView(card, cp);

        // updateMode returns early when the controller has not started, so refreshText is called
        // again here to set texts and visibility in every case.
        updateMode();
        refreshText();
    }

    /**
     * Builds one single-line, 14sp field with the given input type and hint, on a rounded
     * background with 12dp horizontal and 10dp vertical padding.
     */
    public static EditText createInput(Context ctx, int inputType, String hint) {
        EditText et = new EditText(ctx);
        et.setHint(hint);
        et.setSingleLine(true);
        et.setTextSize(14.0f);
        et.setInputType(inputType);
        et.setBackground(ViewFactory.roundedDrawable(ViewFactory.dpToPx(ctx, 10.0f), 0.0f, -657672, 0));
        et.setPadding(ViewFactory.dpToPx(ctx, 12.0f), ViewFactory.dpToPx(ctx, 10.0f),
                ViewFactory.dpToPx(ctx, 12.0f), ViewFactory.dpToPx(ctx, 10.0f));
        return et;
    }

    /**
     * Full width and wrapped height, with topDp converted to pixels as the top margin; 0 gives no
     * gap.
     */
    public static LinearLayout.LayoutParams inputParams(Context ctx, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewFactory.dpToPx(ctx, topDp);
        return lp;
    }

    /**
     * Reapplies the button labels after registerMode changes, hides any earlier error and
     * refreshes all texts; does nothing until controller.started is true.
     */
    public final void updateMode() {
        if (!controller.started) {
            return;
        }
        submitButton.setText(LocaleStrings.translate(registerMode ? "login.registerSubmit" : "login.submit"));
        toggleButton.setText(LocaleStrings.translate(registerMode ? "login.toLogin" : "login.toRegister"));
        errorView.setVisibility(GONE);
        refreshText();
    }

    /**
     * Translates every label and hint again, then sets visibility. The view is GONE unless
     * controller.offline. When offline and started, the phone and password fields show, plus the
     * nickname and confirm pairs in register mode. When not started, only the bridge hint and the
     * go button remain.
     */
    public final void refreshText() {
        requiredLabel.setText(LocaleStrings.translate("login.required"));
        phoneInput.setHint(LocaleStrings.translate("login.phone"));
        passwordInput.setHint(LocaleStrings.translate(registerMode ? "login.password.min" : "login.password"));
        nicknameInput.setHint(LocaleStrings.translate("login.nickname"));
        nicknameLabel.setText(LocaleStrings.translate("login.nickname"));
        confirmInput.setHint(LocaleStrings.translate("login.confirmPassword"));
        confirmLabel.setText(LocaleStrings.translate("login.confirmPassword"));
        toggleButton.setText(LocaleStrings.translate(registerMode ? "login.toLogin" : "login.toRegister"));
        guestButton.setText(LocaleStrings.translate("account.guest"));
        if (!submitting) {
            submitButton.setText(LocaleStrings.translate(controller.started
                    ? (registerMode ? "login.registerSubmit" : "login.submit")
                    : "login.go"));
        }

        boolean offline = controller.offline;
        setVisibility(offline ? VISIBLE : GONE);
        if (!offline) {
            return;
        }
        boolean available = controller.started;
        phoneHint.setText(LocaleStrings.translate(available ? "login.hint.phone" : "login.hint.bridge"));
        phoneInput.setVisibility(available ? VISIBLE : GONE);
        passwordInput.setVisibility(available ? VISIBLE : GONE);
        nicknameInput.setVisibility(available && registerMode ? VISIBLE : GONE);
        nicknameLabel.setVisibility(available && registerMode ? VISIBLE : GONE);
        confirmInput.setVisibility(available && registerMode ? VISIBLE : GONE);
        confirmLabel.setVisibility(available && registerMode ? VISIBLE : GONE);
        toggleButton.setVisibility(available ? VISIBLE : GONE);
        guestButton.setVisibility(available ? VISIBLE : GONE);
        // When offline and not submitting, the submit label is set here once more.
        if (!submitting) submitButton.setText(available
                ? (registerMode ? LocaleStrings.translate("login.registerSubmit") : LocaleStrings.translate("login.submit"))
                : LocaleStrings.translate("login.go"));
    }

}
