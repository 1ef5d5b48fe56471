/*
 * Shows the keyword lines held in an ArrayAdapter as a list page, and hands taps and long presses
 * on a line to MainActivity, which owns the edit and delete dialogs. Build it with newInstance,
 * because onCreateView sets that adapter on the list. Both listeners cast getActivity() to
 * MainActivity, so the fragment works only inside that activity.
 */
package localhost.gearwatch.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import localhost.gearwatch.R;

/**
 * Lists the keyword lines of MainActivity's adapter. A tap edits a line and a long press deletes
 * it, both through MainActivity's dialogs.
 */
public class KeywordFragment extends Fragment
{
    private ArrayAdapter<String> adapter;


    // Factory method to build a new instance showing the adapter's lines
    public static KeywordFragment newInstance(ArrayAdapter<String> adapter)
    {
        KeywordFragment fragment = new KeywordFragment();
        fragment.adapter = adapter;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The layout's root is the ListView itself. It is not attached here because the fragment
        // manager adds the returned view to container.
        ListView list = (ListView) inflater.inflate(R.layout.fragment_keyword, container, false);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ((MainActivity) getActivity()).showDialog(position, adapter.getItem(position),
                        MainActivity.EditKeywordDialog.class);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Returning showDialog's result marks the long press as handled when it is true,
                // which also keeps the plain click from firing after it.
                return ((MainActivity) getActivity()).showDialog(position, adapter.getItem(position),
                        MainActivity.DeleteKeywordDialog.class);
            }
        });

        return list;
    }
}
