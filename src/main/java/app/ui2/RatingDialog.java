/*
 * Builds a titleless rounded dialog asking for a star rating with an optional comment. It shows a
 * title, a hint that names the agent when a display name is given, five tappable stars, a comment
 * box, a hidden error line and later/submit buttons. Star taps write the chosen value, 1 to 5,
 * into the public rating field through StarClickListener; rating stays 0 until a star is tapped.
 * RatingCallback uses submitButton and errorView to report a failed submission, or dismisses the
 * dialog on success.
 */
package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ChatSession;
import app.i18n.LocaleStrings;

public final class RatingDialog extends Dialog {

    public final ChatSession client;
    public final String conversationId;
    public final EditText commentField;
    public final TextView submitButton;
    /**
     * Exactly five stars, held at array indexes 0 to 4, while their listeners carry the values 1
     * to 5.
     */
    public final TextView[] stars = new TextView[5];
    public final TextView errorView;
    public int rating = 0;

    public RatingDialog(Activity activity, ChatSession client, String conversationId, String displayName) {
        super(activity);
        this.client = client;
        this.conversationId = conversationId;
        // Must come before setContentView, which is called at the end; the transparent window
        // background lets the rounded root show its corners.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = getWindow();
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewFactory.dp(activity, 20);
        root.setPadding(pad, ViewFactory.dp(activity, 18), pad, ViewFactory.dp(activity, 16));
        root.setBackground(ViewFactory.roundedDrawable(ViewFactory.dp(activity, 16), 0, Color.WHITE, 0));

        // Title
        TextView title = ViewFactory.createTextView(activity, LocaleStrings.translate("rating.title"), 16, 0xFF1F2329);
        title.getPaint().setFakeBoldText(true);
        root.addView(title);

        // Hint
        String hint = (displayName != null && !displayName.isEmpty())
                ? LocaleStrings.translate("rating.hint.named").replace("{name}", displayName)
                : LocaleStrings.translate("rating.hint.generic");
        // Uses rating.hint.named with every {name} replaced by displayName, or rating.hint.generic
        // when displayName is null or empty.
        TextView hintView = ViewFactory.createTextView(activity, hint, 13, 0xFF8A8F99);
        hintView.setPadding(0, ViewFactory.dp(activity, 6), 0, ViewFactory.dp(activity, 12));
        root.addView(hintView);

        // Stars
        LinearLayout starRow = new LinearLayout(activity);
        starRow.setOrientation(LinearLayout.HORIZONTAL);
        starRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < 5; i++) {
            // idx is 1-based, so the third star's listener stores 3 and its colour loop lights
            // positions 0 to 2.
            final int idx = i + 1;
            // Each star is a filled star character that starts grey and changes colour only
            // through StarClickListener.
            TextView star = ViewFactory.createTextView(activity, "\u2605", 32, 0xFFC9CED6);
            star.setPadding(ViewFactory.dp(activity, 5), 0, ViewFactory.dp(activity, 5), 0);
            star.setOnClickListener(new StarClickListener(this, idx));
            stars[i] = star;
            starRow.addView(star);
        }
        root.addView(starRow);

        // Comment input
        commentField = new EditText(activity);
        commentField.setHint(LocaleStrings.translate("rating.comment"));
        commentField.setTextSize(13);
        commentField.setMinLines(2);
        commentField.setMaxLines(4);
        // Limits the comment to 200 characters, whether typed or pasted; the minimum of 2 and
        // maximum of 4 lines set the box height.
        commentField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        commentField.setBackground(ViewFactory.roundedDrawable(ViewFactory.dp(activity, 10), 0, 0xFFF5F6F8, 0));
        commentField.setPadding(ViewFactory.dp(activity, 12), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 12), ViewFactory.dp(activity, 10));
        LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        commentParams.topMargin = ViewFactory.dp(activity, 12);
        root.addView(commentField, commentParams);

        // Error label
        errorView = ViewFactory.createTextView(activity, "", 12, 0xFFD4380D);
        // Stays hidden until RatingCallback.onError fills it and makes it visible.
        errorView.setVisibility(View.GONE);
        errorView.setPadding(0, ViewFactory.dp(activity, 8), 0, 0);
        root.addView(errorView);

        // Buttons
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = ViewFactory.dp(activity, 14);
        root.addView(btnRow, btnParams);

        TextView cancelBtn = ViewFactory.createTextView(activity, LocaleStrings.translate("rating.later"), 14, 0xFF8A8F99);
        cancelBtn.setPadding(ViewFactory.dp(activity, 14), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 14), ViewFactory.dp(activity, 10));
        // The later button's listener takes the value 2 first and this dialog second, the reverse
        // of the submit listener's argument order.
        cancelBtn.setOnClickListener(new DispatchClickListener(2, this));
        btnRow.addView(cancelBtn);

        submitButton = ViewFactory.createTextView(activity, LocaleStrings.translate("rating.submit"), 14, 0xFFE1251B);
        submitButton.setPadding(ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10),
                ViewFactory.dp(activity, 16), ViewFactory.dp(activity, 10));
        submitButton.getPaint().setFakeBoldText(true);
        // RatingCallback.onError re-enables this view and resets its text to rating.submit, the
        // same label set here.
        submitButton.setOnClickListener(new ActionClickListener2(this, 1));
        btnRow.addView(submitButton);

        setContentView(root);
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
