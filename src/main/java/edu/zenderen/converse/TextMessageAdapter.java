/*
 * Draws each conversation row as a chat bubble on top of MessageAdapter's row. getView lets the
 * parent inflate and fill the row, then shows or hides the time line and picture and sets the
 * bubble's side and colours from the TextMessage at that position. Every list item must be a
 * TextMessage, because getView casts to it.
 */
package edu.zenderen.converse;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a conversation as chat bubbles: received messages on the left, sent ones on the right.
 * MessageAdapter keeps the list and fills the text; this adds the bubble, picture and time line.
 */
public class TextMessageAdapter extends MessageAdapter
{
    /**
     * Carries a Message's text, pause and wait flag together with what a bubble shows. The picture
     * starts empty and the time line hidden; getView shows each only once it is set.
     */
    public static class TextMessage extends Message
    {
        Bitmap image = null;
        boolean showTimeStamp = false;
        long timestamp;
        boolean receiving;

        public TextMessage(Message m, long timestamp, boolean receiving)
        {
            super(m.getText(), m.getPauseTime(), m.getWaitForUser());
            this.timestamp = timestamp;
            this.receiving = receiving;
        }
    }

    public TextMessageAdapter(Context c)
    {
        super(c, R.layout.text_message_row);
        // The bubbles are not highlighted when a row is selected.
        setHighlightSelected(false);
    }

    /**
     * Fills in [name] using the adapter's own context.
     */
    public String replaceNameInText(TextMessage m)
    {
        return replaceNameInText(context, m.getText());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View container = super.getView(position, convertView, parent);
        TextMessage message = (TextMessage) getItem(position);

        TextView time = (TextView) container.findViewById(R.id.text_time);
        time.setVisibility(message.showTimeStamp ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden, so a reused row never keeps another
        // message's time.
        time.setText(DateFormat.format("MMM d, h:mm a", message.timestamp));

        ImageView image = (ImageView) container.findViewById(R.id.text_image);
        image.setVisibility(message.image != null ? View.VISIBLE : View.GONE);
        // Setting a null bitmap clears a picture left in a reused row.
        image.setImageBitmap(message.image);

        View bubble = container.findViewById(R.id.text_bubble);
        ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity = message.receiving ? Gravity.START : Gravity.END;
        bubble.setBackgroundColor(context.getResources().getColor(message.receiving ? R.color.bubble_received : R.color.bubble_sent));
        ((TextView) container.findViewById(R.id.text_body)).setTextColor(context.getResources()
                .getColor(message.receiving ? R.color.bubble_received_text : R.color.bubble_sent_text));
        return container;
    }
}
