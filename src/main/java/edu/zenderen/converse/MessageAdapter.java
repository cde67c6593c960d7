package edu.zenderen.converse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter
{
    /**
     * This placeholder in message text is replaced by the name preference while showName is on.
     */
    final static String NAME_CONSTANT = "[name]";

    ArrayList<Message> data = new ArrayList<Message>();
    Context context;
    LayoutInflater inflater;
    AdapterView.OnItemClickListener listener = null;
    int selectedMessageIndex = -1;
    boolean highlightSelected = true;
    boolean showName = true;
    int layoutResid = R.layout.message_row;

    public interface MessageListChangedListener {
        void onChange();
    }

    public MessageAdapter(Context c)
    {
        context = c;
        // A context that implements OnItemClickListener becomes the listener automatically.
        // setListener() can replace it.
        if(context instanceof AdapterView.OnItemClickListener)
            listener = (AdapterView.OnItemClickListener)context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MessageAdapter(Context c, int resid)
    {
        this(c);
        layoutResid = resid;
    }

    public MessageAdapter(Context c, ArrayList<Message> d)
    {
        this(c);
        data = (ArrayList<Message>)d.clone();
    }

    public MessageAdapter(Context c, int resid, ArrayList<Message> d)
    {
        this(c, d);
        // This runs after the delegated constructors, so resid overrides the default row layout.
        layoutResid = resid;
    }

    // gets the number of items in the list
    public int getCount()
    {
        return data.size();
    }

    // returns an indexed item
    // to GET the actual message??  -- casting necessary
    public Object getItem(int i)
    {
        return data.get(i);
    }

    // could be used to  map to other data tables.
    public long getItemId(final int position)
    {
        return position;
    }

    // position is a required parameter
    // the system will add items "below the fold" of the screen.
    // convertView is from previous display == null on first pass
    // parent is the AdapterView -- so we con convert to get focus
    // (focus stuff requires AdapterView)
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        // inflate the row view if we need to... not very efficient
        final View container;
        if(convertView == null)
        {
            container = inflater.inflate(layoutResid, null);

            // replace the standard click listener with a no-op
            container.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                }
            });
        }
        else
            container = convertView;

        final Message message = data.get(position);

        TextView body = (TextView) container.findViewById(R.id.text_body);
        TextView pause = (TextView) container.findViewById(R.id.text_timestamp);
        ImageButton delBtn = (ImageButton) container.findViewById(R.id.delBtn);

        String mainText;
        if(showName && message.getText() != null)
            mainText = replaceNameInText(context, message.getText());
        else
            mainText = message.getText();

        body.setText(mainText);

        // Empty or null text is drawn at 25% opacity.
        if(mainText == null || mainText.length() == 0)
            body.setAlpha(0.25f);
        else
            body.setAlpha(1.0f);

        // timestamp and waiting info
        if(pause != null)
        {
            if(message.getWaitForUser() || (message.getPauseTime() > 0))
            {
                pause.setVisibility(View.VISIBLE);

                // For example, wait with pause 5 reads "Wait 5 seconds for a response". A pause of
                // 0 or less without wait hides the view.
                if(message.getWaitForUser() && (message.getPauseTime() > 0))
                    pause.setText("Wait " + message.getPauseTime() + " seconds for a response");
                else if(message.getWaitForUser())
                    pause.setText("Wait for a response");
                else
                    pause.setText("Wait until " + message.getPauseTime() + " seconds have passed");

            }
            else
                pause.setVisibility(View.GONE);
        }

        // delete button listener
        if(delBtn != null)
            delBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0) {
                // set list item selection
                    if(listener != null)
                        listener.onItemClick((AdapterView)parent, (View)arg0.getParent(), position, ((View)arg0.getParent()).getId());

                    // delete the message
                    Message delMessage = data.get(position);
                    remove(delMessage);
                }
            });

        // if enabled, outline the selected item
        if(highlightSelected)
        {
            if (position == selectedMessageIndex)
            {
                container.setBackground(context.getResources().getDrawable(R.drawable.outline));
            }
            else
            {
                container.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }

        // replace the click listener with the Adapter/Activity version
        container.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicking the selected row again clears its background and the selection without
                // calling the listener. Clicking any other row calls the listener first, while the
                // old index is still in place.
                if(selectedMessageIndex != position)
                {
                    if(listener != null)
                        listener.onItemClick((AdapterView)parent, v, position, v.getId());
                    selectedMessageIndex = position;
                }
                else
                {
                    v.setBackgroundColor(0);
                    selectedMessageIndex = -1;
                }
            }
        });

        return container;
    }

    /**
     * Puts the name preference in place of the placeholder. If no name is stored, the default is
     * the placeholder itself, so the text is left unchanged.
     */
    static String replaceNameInText(Context context, String text)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return text.replace(NAME_CONSTANT,
                            prefs.getString(context.getResources().getString(R.string.pref_key_name), NAME_CONSTANT));
    }

    public ArrayList<Message> getList()
    {
        return data;
    }

    public void add(Message r)
    {
        if(r != null)
            data.add(r);
        notifyDataSetChanged();
    }

    public void add(int index, Message r)
    {
        if(r != null)
        {
            // An index that is negative or not below size() appends instead of inserting.
            if(index >= 0 && index < data.size())
                data.add(index, r);
            else
                data.add(r);
        }
        notifyDataSetChanged();
    }

    public void remove(Message r)
    {
        int index = data.indexOf(r);
        if(r != null)
            data.remove(r);
        // The selection follows its message up, and removing the selected message clears it.
        if(index >= 0 && index < selectedMessageIndex)
            selectedMessageIndex--;
        else if(index >= 0 && index == selectedMessageIndex)
            selectedMessageIndex = -1;
        notifyDataSetChanged();
    }

    public void setTo(ArrayList<Message> arr)
    {
        postSetTo(arr);
        notifyDataSetChanged();
    }

    /**
     * This swaps the list without notifying, so the caller must call refresh() before the list is
     * redrawn.
     */
    public void postSetTo(ArrayList<Message> arr)
    {
        if(arr != null)
        {
            // The copy is taken before the old list is cleared, as arr may be that list itself.
            ArrayList<Message> copy = (ArrayList<Message>)arr.clone();
            data.clear();
            data = copy;
        }
    }

    public void clear()
    {
        data.clear();
        notifyDataSetChanged();
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every notification also reaches a context that implements MessageListChangedListener. So
        // add, remove, setTo, clear, refresh and both selection setters fire onChange(). postSetTo
        // does not.
        if (context instanceof MessageListChangedListener) {
            ((MessageListChangedListener)context).onChange();
        }
    }

    public Message getSelectedMessage()
    {
        Message output = null;
        if (selectedMessageIndex >= 0 && selectedMessageIndex < data.size())
            output = data.get(selectedMessageIndex);
        return output;
    }

    public void setSelectedMessage(Message selectedMessage)
    {
        selectedMessageIndex = data.indexOf(selectedMessage);
        refresh();
    }

    public int getSelectedIndex()
    {
        return selectedMessageIndex;
    }

    public void setSelectedIndex(int i)
    {
        selectedMessageIndex = i;
        refresh();
    }

    public AdapterView.OnItemClickListener getListener()
    {
        return listener;
    }

    public void setListener(AdapterView.OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public boolean isHighlightSelected()
    {
        return highlightSelected;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    public boolean isShowName()
    {
        return showName;
    }

    public void setShowName(boolean showName)
    {
        this.showName = showName;
    }
}
