package edu.zenderen.converse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileAdapter extends BaseAdapter
{
    ArrayList<File> data = new ArrayList<File>();
    Context context;
    LayoutInflater inflater;
    AdapterView.OnItemClickListener listener = null;
    int selectedFileIndex = -1;

    public FileAdapter(Context c)
    {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FileAdapter(Context c, ArrayList<File> d)
    {
        this(c);
        // The clone is shallow: later changes to d do not reach this adapter, but both lists share
        // the same File objects.
        data = (ArrayList<File>) d.clone();
    }

    // gets the number of items in the list
    public int getCount()
    {
        return data.size();
    }

    // returns an indexed item
    // to GET the actual File??  -- casting necessary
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
        // inflate the row view if we need to --- not very efficient
        final View container;
        if(convertView == null)
        {
            container = inflater.inflate(R.layout.file_row, null);
        }
        else
            container = convertView;


        // focus the selected row
        if(position == selectedFileIndex)
        {
            // Rows are recycled, so focus and background are set on every call, in both branches.
            // Otherwise a reused view would keep the previous row's state.
            container.requestFocus();
        }
        else
        {
            container.clearFocus();
        }

        if(position != selectedFileIndex)
            container.setBackground(context.getResources().getDrawable(R.drawable.row_selector));
        else
            container.setBackground(context.getResources().getDrawable(R.drawable.button_back));


        // replace the click listener with the Adapter/Activity version
        container.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clicking the row that is already selected does nothing. On a new row, the
                // listener runs before the index changes, so getSelectedFile() inside the listener
                // still returns the previous file.
                if(selectedFileIndex != position)
                {
                    if(listener != null)
                        listener.onItemClick((AdapterView)parent, v, position, v.getId());
                    selectedFileIndex = position;
                }
            }
        });


        File file = data.get(position);

        TextView text = (TextView) container.findViewById(R.id.name);

        // cut off suffix for run time extension
        text.setText(file.getName().subSequence(0, file.getName().lastIndexOf('.')));

        text = (TextView) container.findViewById(R.id.date);

        text.setText((new Date(file.lastModified())).toString());

        // return the view
        return container;
    }

    public void setOnItemClickListener (AdapterView.OnItemClickListener l)
    {
        listener = l;
    }

    public ArrayList<File> getList()
    {
        // This is the live list. Changes made through it are not shown until refresh().
        return data;
    }

    public void add(File r)
    {
        if(r != null)
            data.add(r);
        notifyDataSetChanged();
    }

    public void remove(File r)
    {
        if(r != null)
            data.remove(r);
        notifyDataSetChanged();
    }

    public void setTo(ArrayList<File> arr)
    {
        if(arr != null)
        {
            // The old list is cleared once arr is copied, so a list obtained earlier from getList()
            // ends up empty, unless it is arr itself. A null arr keeps the contents but still
            // notifies.
            ArrayList<File> copy = (ArrayList<File>)arr.clone();
            data.clear();
            data = copy;
        }
        notifyDataSetChanged();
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

    public File getSelectedFile()
    {
        File output = null;
        // An index of -1, or one left out of range after removals, gives null.
        if (selectedFileIndex >= 0 && selectedFileIndex < data.size())
            output = data.get(selectedFileIndex);
        return output;
    }

    public void setSelectedFile(File selectedFile)
    {
        // A file not in the list (indexOf uses equals) sets -1, which clears the selection.
        selectedFileIndex = data.indexOf(selectedFile);
        refresh();
    }

    public int getSelectedFileIndex()
    {
        return selectedFileIndex;
    }

    public void setSelectedFileIndex(int selectedFileIndex)
    {
        // There is no bounds check. An out-of-range index selects nothing.
        this.selectedFileIndex = selectedFileIndex;
        refresh();
    }
}
