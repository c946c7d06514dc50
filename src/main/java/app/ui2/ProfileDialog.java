/*
 * Builds, in code, a titleless rounded dialog for changing the nickname and password, with a
 * prefilled nickname field, three masked password fields, a hidden error line and a cancel/save
 * button row. The input fields, saveButton and errorView are public so that other classes can
 * reach them; ProfileCallback, for one, re-enables saveButton, restores its label and reveals
 * errorView on failure, or dismisses the dialog on success. show() resizes the window after it
 * appears.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

public final class ProfileDialog extends Dialog {

    public final ChatSession client;
    public final EditText nicknameField;
    public final EditText oldPasswordField;
    public final EditText newPasswordField;
    public final EditText confirmPasswordField;
    public final TextView saveButton;
    public final TextView errorView;

    public ProfileDialog(Activity activity, ChatSession client, String currentNickname) {
        super(activity);
        this.client = client;
        // requestWindowFeature has to run before setContentView, which is called last; the
        // transparent window background lets the rounded white root show its corners.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewFactory.dp(activity, 20);
        root.setPadding(pad, ViewFactory.dp(activity, 18), pad, ViewFactory.dp(activity, 16));
        root.setBackground(ViewFactory.roundedDrawable(ViewFactory.dp(activity, 16), 0, Color.WHITE, 0));

        // Title
        TextView title = ViewFactory.createTextView(activity, LocaleStrings.translate("profile.title"), 16, 0xFF1F2329);
        title.getPaint().setFakeBoldText(true);
        root.addView(title);

        // Nickname
        nicknameField = createInputField(LocaleStrings.translate("profile.nicknamePlaceholder"), activity,
                InputType.TYPE_CLASS_TEXT,
                currentNickname != null ? currentNickname : "");
        // Each field is preceded by its label; a null current nickname was replaced by an empty
        // string above, so the field starts blank.
        root.addView(createLabel(activity, LocaleStrings.translate("profile.nickname")), fieldLayoutParams());
        root.addView(nicknameField, fieldLayoutParams());

        // Old password
        oldPasswordField = createInputField(LocaleStrings.translate("profile.oldPassword"), activity,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        // The password variation combined with the text class masks the input; each password field
        // also uses its label text as its hint.
        root.addView(createLabel(activity, LocaleStrings.translate("profile.oldPassword")), fieldLayoutParams());
        root.addView(oldPasswordField, fieldLayoutParams());

        // New password
        newPasswordField = createInputField(LocaleStrings.translate("profile.newPassword"), activity,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        root.addView(createLabel(activity, LocaleStrings.translate("profile.newPassword")), fieldLayoutParams());
        root.addView(newPasswordField, fieldLayoutParams());

        // Confirm password
        confirmPasswordField = createInputField(LocaleStrings.translate("profile.confirmNewPassword"), activity,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
        root.addView(createLabel(activity, LocaleStrings.translate("profile.confirmNewPassword")), fieldLayoutParams());
        root.addView(confirmPasswordField, fieldLayoutParams());

        // Error label
        errorView = ViewFactory.createTextView(activity, "", 12, 0xFFD4380D);
        // Stays hidden until ProfileCallback.onError puts a message in it and makes it visible.
        errorView.setVisibility(View.GONE);
        errorView.setPadding(0, ViewFactory.dp(activity, 8), 0, 0);
        root.addView(errorView);

        // Buttons
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);
        // The row spans the dialog width and END gravity pushes both buttons to the right.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = ViewFactory.dp(activity, 14);
        root.addView(btnRow, btnParams);

        TextView cancelBtn = ViewFactory.createTextView(activity, LocaleStrings.translate("profile.cancel"), 14, 0xFF8A8F99);
        cancelBtn.setPadding(ViewFactory.dp(activity, 14), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 14), ViewFactory.dp(activity, 10));
        cancelBtn.setOnClickListener(new ActionClickListener(this, 1));
        btnRow.addView(cancelBtn);

        saveButton = ViewFactory.createTextView(activity, LocaleStrings.translate("profile.save"), 14, 0xFFE1251B);
        saveButton.setPadding(ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10));
        saveButton.getPaint().setFakeBoldText(true);
        // ProfileCallback.onError re-enables this view and resets its text to the same
        // profile.save string set here.
        saveButton.setOnClickListener(new ProfileClickListener(this, 1));
        btnRow.addView(saveButton);

        setContentView(root);
    }

    /**
     * Shared builder for every input field: single-line, 14-size text, grey rounded background and
     * 12/10 dp padding. The given text becomes the starting content, and the hint shows only while
     * the field is empty.
     */
    public static EditText createInputField(String hint, Activity activity, int inputType, String text) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setText(text);
        field.setTextSize(14);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setBackground(ViewFactory.roundedDrawable(ViewFactory.dp(activity, 10), 0, 0xFFF5F6F8, 0));
        field.setPadding(ViewFactory.dp(activity, 12), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 12), ViewFactory.dp(activity, 10));
        return field;
    }

    public static TextView createLabel(Activity activity, String text) {
        TextView label = ViewFactory.createTextView(activity, text, 12, 0xFF8A8F99);
        label.setPadding(0, ViewFactory.dp(activity, 10), 0, ViewFactory.dp(activity, 4));
        return label;
    }

    public static LinearLayout.LayoutParams fieldLayoutParams() {
        // Returns a new object on each call, so every view owns its own layout params.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void show() {
        super.show();
        Window w = getWindow();
        // Runs after super.show() and sets the width to 88% of the screen width with wrap-content
        // height; for example, a 1080 px screen gives 950 px.
        if (w != null) w.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.88f), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
