/*
 * A ListFragment file browser that starts in the app's data directory, lists the entries of one
 * directory at a time with a parent entry first, and opens image or text files in a
 * GeneralViewerFragment. setDirectory replaces both the files list and the adapter, and clicks
 * index into that same list. A viewer is pushed onto the back stack, so Back returns to the
 * browser.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.R;

import java.io.File;
import java.util.List;

public class DirectoryExplorerFragment extends ListFragment {

    List<File> files;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only sets the start directory on the first creation of the view; a recreated view keeps
        // the directory last shown.
        if (files == null) {
            // start in the app's data directory
            setDirectory(new File(getActivity().getApplicationInfo().dataDir));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int index) {
        File f = files.get(index);
        if (f.isDirectory()) {
            setDirectory(f);
        } else {
            try {
                // Takes everything from the last dot, so "a.tar.json" gives ".json". A name with
                // no dot makes substring(-1) throw, which the catch swallows, so the click does
                // nothing.
                String ext = f.getName().substring(f.getName().lastIndexOf("."));
                // Matching ignores case, so ".JPG" opens as an image; any extension not listed
                // here is ignored.
                if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                    GeneralViewerFragment newFragment = new GeneralViewerFragment();
                    newFragment.setImagePath(f.getAbsolutePath());
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
                } else if (ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".log") || ext.equalsIgnoreCase(".json")) {
                    GeneralViewerFragment newFragment = new GeneralViewerFragment();
                    newFragment.setTextPath(f.getAbsolutePath());
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, newFragment).addToBackStack(null).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDirectory(File dir) {
        // listFiles returns null for something that is not a readable directory; the previous
        // listing then stays on screen.
        File[] subFiles = dir.listFiles();
        if (subFiles != null) {
            files = Lists.newArrayList(subFiles);
            // Entry 0 is the parent directory, or the root itself, displayed as "..".
            files.add(0, dir.getParentFile() != null ? dir.getParentFile() : dir);
            // Resource id 0 is never used, because getView is overridden and builds each row
            // itself.
            setListAdapter(new ArrayAdapter<File>(getActivity(), 0, files) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A fresh TextView is built for every row, and convertView is not reused.
                    TextView textView = new TextView(getActivity());
                    String text = position == 0 ? ".." : files.get(position).getName();
                    // Directories get brackets, so entry 0, which is always a directory, shows as
                    // "[..]".
                    text = files.get(position).isDirectory() ? "[" + text + "]" : text;

                    textView.setText(text);

                    // The size is in raw pixels, taken straight from the dimension resource.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_default_font_size));
                    return textView;
                }
            });
        }
    }
}
