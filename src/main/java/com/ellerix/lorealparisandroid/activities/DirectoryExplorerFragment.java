/*
 * Browses the app's private storage as a tappable list, starting at the application's data
 * directory the first time the view is created. setDirectory replaces the shared files list and
 * builds an adapter over it, with row 0 always pointing one level up. Tapping a directory calls
 * setDirectory again, while tapping an image or text file puts a GeneralViewerFragment in
 * content_frame and adds it to the back stack.
 */
package com.ellerix.lorealparisandroid.activities;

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
import com.ellerix.lorealparisandroid.R;

import java.io.File;
import java.util.List;

public class DirectoryExplorerFragment extends ListFragment {
    /**
     * Row 0 holds the parent, or the directory itself at the root, and rows from 1 on hold the
     * entries in listFiles order. It stays null until the first setDirectory that succeeds.
     */
    List<File> files;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first creation picks the data directory; a recreated view keeps showing the
        // last directory browsed.
        if (files == null) {
            setDirectory(new File(getActivity().getApplicationInfo().dataDir));
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        File file = files.get(position);
        if (file.isDirectory()) {
            setDirectory(file);
        } else {
            try {
                // A name with no dot makes lastIndexOf return -1, so substring throws and the
                // catch only prints the trace. For "a.tar.gz" ext is ".gz", which matches no
                // branch, so nothing opens.
                String ext = file.getName().substring(file.getName().lastIndexOf("."));
                if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                    GeneralViewerFragment viewerFragment = new GeneralViewerFragment();
                    viewerFragment.setImagePath(file.getAbsolutePath());
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, viewerFragment).addToBackStack(null).commit();
                } else if (ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".log") || ext.equalsIgnoreCase(".json")){
                    GeneralViewerFragment viewerFragment = new GeneralViewerFragment();
                    viewerFragment.setTextPath(file.getAbsolutePath());
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, viewerFragment).addToBackStack(null).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDirectory(File directory) {
        // listFiles returns null when the path is not a readable directory; the list and adapter
        // are then left as they were.
        File[] filesInDir = directory.listFiles();
        if (filesInDir != null) {
            files = Lists.newArrayList(filesInDir);
            // At the filesystem root getParentFile is null, so row 0 points to the directory
            // itself and tapping it reloads the same list.
            files.add(0, directory.getParentFile() != null ? directory.getParentFile() : directory);

            // Resource id 0 is never inflated, because getView builds every row itself.
            setListAdapter(new ArrayAdapter<File>(getActivity(), 0, files) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = new TextView(getActivity());

                    String s;
                    if (position == 0) {
                        s = "..";
                    } else {
                        s = files.get(position).getName();
                    }
                    // Directories are bracketed, so a folder "cache" shows as [cache] and row 0 as
                    // [..].
                    textView.setText(files.get(position).isDirectory() ? "[" + s + "]" : s);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_default_font_size));
                    return textView;
                }
            });
        }
    }
}
