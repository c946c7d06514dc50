/*
 * Turns a list of chat messages into list rows, each a vertical wrapper holding an optional
 * sender-name line, a text bubble and a time line. getItemViewType sorts rows into four kinds by
 * author (visitor, agent, bot, anything else). getView builds a row's arrangement only when it is
 * not given a recycled view, then rebinds text, name, time, colour, background and alpha on every
 * call. bgForMessage supplies the bubble shape for each author and is reapplied on each bind,
 * because a failed message swaps in a grey background.
 */
package app.ui2;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.ChatMessage;
import app.i18n.LocaleStrings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MessageAdapter extends BaseAdapter {

    /**
     * Caches a row's three child views so a recycled row can be rebound without searching its
     * hierarchy; each instance is stored as its wrapper's tag.
     */
    public static final class ViewHolder {
        public TextView nameView;
        public TextView bodyView;
        public TextView timeView;
    }

    public final Context context;
    public final List<ChatMessage> messages;
    /**
     * Formats times as 24-hour hours and minutes, using the default locale at the time the adapter
     * is created.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public final int bubbleMaxWidth;

    public MessageAdapter(Context context, ArrayList messages) {
        this.context = context;
        this.messages = messages;
        // Bubble text is capped at 78% of the screen width in pixels, read once here; for example,
        // a 1080 px wide screen gives 842 px.
        this.bubbleMaxWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.78f);
    }

    /**
     * Picks the background from senderRole alone; a null or unrecognised author falls through to
     * the last, plain grey case, because each equals call is made on the literal and so accepts
     * null.
     */
    public GradientDrawable bgForMessage(ChatMessage msg) {
        if ("visitor".equals(msg.senderRole)) {
            float r = ViewFactory.dp(context, 12);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFFFF6B4A, 0xFFFF9C7E});
            gd.setCornerRadius(r);
            // Radii come in x/y pairs starting at the top-left and going clockwise, so the visitor
            // bubble has a 4 dp top-right corner and 12 dp corners elsewhere; this array replaces
            // the uniform radius set on the line above.
            gd.setCornerRadii(new float[]{
                    ViewFactory.dp(context, 12), ViewFactory.dp(context, 12),
                    ViewFactory.dp(context, 4), ViewFactory.dp(context, 4),
                    ViewFactory.dp(context, 12), ViewFactory.dp(context, 12),
                    ViewFactory.dp(context, 12), ViewFactory.dp(context, 12)
            });
            return gd;
        }
        if ("agent".equals(msg.senderRole)) {
            return ViewFactory.roundedBackground(0xFFFFFFFF,
                    ViewFactory.dp(context, 4), ViewFactory.dp(context, 12),
                    ViewFactory.dp(context, 12), ViewFactory.dp(context, 12),
                    0xFFECECF0, ViewFactory.dp(context, 1));
        }
        if ("bot".equals(msg.senderRole)) {
            // Passes the same corner values as the agent bubble, with different fill and outline
            // colours.
            return ViewFactory.roundedBackground(0xFFF0F7F4,
                    ViewFactory.dp(context, 4), ViewFactory.dp(context, 12),
                    ViewFactory.dp(context, 12), ViewFactory.dp(context, 12),
                    0xFFD9EFE4, ViewFactory.dp(context, 1));
        }
        return ViewFactory.roundedBackground(0xFFEEF0F3,
                ViewFactory.dp(context, 4), ViewFactory.dp(context, 12),
                ViewFactory.dp(context, 12), ViewFactory.dp(context, 12),
                0, 0);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id shifts when messages are inserted before it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * The five values must stay in step with getViewTypeCount's 5, because the list hands getView
     * only a recycled view of the same type, and system rows are laid out apart from the others.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage msg = messages.get(position);
        if ("visitor".equals(msg.senderRole)) return 0;
        if ("agent".equals(msg.senderRole)) return 1;
        if ("bot".equals(msg.senderRole)) return 2;
        if ("system".equals(msg.senderRole)) return 3;
        return 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage msg = messages.get(position);
        ViewHolder vh;

        // A new row's arrangement is fixed here by author and kept for the row's life; later binds
        // change only content, visibility, colour, alpha and background.
        if (convertView == null) {
            vh = new ViewHolder();
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            int hPad = ViewFactory.dp(context, 14);
            int vPad = ViewFactory.dp(context, 5);
            wrapper.setPadding(hPad, vPad, hPad, vPad);

            vh.nameView = ViewFactory.createTextView(context, "", 11, 0xFF8A8F99);
            vh.nameView.setPadding(ViewFactory.dp(context, 4), 0, ViewFactory.dp(context, 4), ViewFactory.dp(context, 2));
            // Hidden by default; the bind step below decides whether to show it for each message.
            vh.nameView.setVisibility(View.GONE);
            wrapper.addView(vh.nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            vh.bodyView = new TextView(context);
            vh.bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            vh.bodyView.setLineSpacing(0, 1.4f);
            vh.bodyView.setPadding(ViewFactory.dp(context, 13), ViewFactory.dp(context, 10),
                    ViewFactory.dp(context, 13), ViewFactory.dp(context, 10));
            vh.bodyView.setMaxWidth(bubbleMaxWidth);
            vh.bodyView.setBackground(bgForMessage(msg));

            vh.timeView = ViewFactory.createTextView(context, "", 11, 0xFFA6ABB5);
            vh.timeView.setPadding(ViewFactory.dp(context, 4), ViewFactory.dp(context, 3),
                    ViewFactory.dp(context, 4), 0);

            // Visitor rows align to the end; system rows are centred and never get a time view in
            // their hierarchy; all other authors align to the start.
            if ("visitor".equals(msg.senderRole)) {
                wrapper.setGravity(Gravity.END);
                wrapper.addView(vh.bodyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                wrapper.addView(vh.timeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if ("system".equals(msg.senderRole)) {
                wrapper.setGravity(Gravity.CENTER);
                wrapper.addView(vh.bodyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                wrapper.setGravity(Gravity.START);
                wrapper.addView(vh.bodyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                wrapper.addView(vh.timeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            wrapper.setTag(vh);
            convertView = wrapper;
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        vh.bodyView.setText(msg.text);

        // The name line appears only for agent messages whose senderName is non-null and non-empty.
        // Otherwise it is hidden again, so a recycled row does not keep an earlier name.
        boolean showAgent = "agent".equals(msg.senderRole) && msg.senderName != null && !msg.senderName.isEmpty();
        if (showAgent) {
            vh.nameView.setText(msg.senderName);
            vh.nameView.setVisibility(View.VISIBLE);
        } else {
            vh.nameView.setVisibility(View.GONE);
        }

        if ("system".equals(msg.senderRole)) {
            vh.timeView.setVisibility(View.GONE);
            vh.bodyView.setBackground(bgForMessage(msg));
        } else {
            vh.timeView.setVisibility(View.VISIBLE);
            // state 2: sending failed
            if (msg.state == 2) {
                vh.timeView.setText(LocaleStrings.translate("action.sendFailed"));
                vh.timeView.setTextColor(0xFFD4380D);
                // For non-visitor authors, the grey bubble gets the same corner values that
                // bgForMessage uses for agents; for visitors, the first two values are swapped.
                vh.bodyView.setBackground(ViewFactory.roundedBackground(0xFFB7BBC2,
                        ViewFactory.dp(context, "visitor".equals(msg.senderRole) ? 12 : 4),
                        ViewFactory.dp(context, "visitor".equals(msg.senderRole) ? 4 : 12),
                        ViewFactory.dp(context, 12),
                        ViewFactory.dp(context, 12), 0, 0));
            } else {
                // A timestamp of zero or less shows an empty time instead of a formatted epoch
                // value; for example, timestamp 0 gives "".
                String time = msg.timestamp > 0 ? timeFormat.format(new Date(msg.timestamp)) : "";
                vh.timeView.setText(time);
                // Colour and background are restored here because a recycled row may still carry
                // the red text and grey bubble of a failed message.
                vh.timeView.setTextColor(0xFFA6ABB5);
                vh.bodyView.setBackground(bgForMessage(msg));
            }
            // state 0: still pending, shown dimmed
            vh.bodyView.setAlpha(msg.state == 0 ? 0.7f : 1f);
        }

        return convertView;
    }
}
