/*
 * Shows the fields of one look as a two-column list of label and value, for the id found in the
 * hosting activity's "lookId" intent extra. onCreateView fills two parallel lists, where index i
 * of keyList labels index i of valList, then installs an adapter that builds each row from both.
 * When no look matches, no adapter is set and the list stays empty. Either way the standard list
 * layout from ListFragment is returned.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.LookModel;

import java.util.ArrayList;
import java.util.List;

public class LookInfoFragment extends ListFragment {
    /**
     * Parallel lists that must stay the same length; the adapter counts keyList and indexes
     * valList by the same position.
     */
    List<String> keyList = Lists.newArrayList();
    List<String> valList = Lists.newArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        DataModelManager dataModelManager =
                LOrealParisAndroidApplication.getInstance().getDataModelManager();

        String lookId = getActivity().getIntent().getStringExtra("lookId");
        LookModel look = dataModelManager.getLookById(lookId);

        if (look != null) {
            // Fresh lists on each call, so a recreated view does not append a second copy of the
            // fields.
            keyList = Lists.newArrayList();
            valList = Lists.newArrayList();
            keyList.add("identifier: "); valList.add(look.identifier);
            keyList.add("facebookObjectId: "); valList.add(look.facebookObjectId);
            keyList.add("dateModified: "); valList.add(look.dateModified.toString());
            keyList.add("name: "); valList.add(look.name);
            keyList.add("thumbnail: "); valList.add(look.thumbnail);
            keyList.add("order: "); valList.add(String.valueOf(look.order));
            // A missing designer shows as an empty value.
            keyList.add("designer: "); valList.add((look.designer != null) ? look.designer.name : "");

            // Stays null when the look has no tags; otherwise tags a, b and c join to "a, b, c".
            String tags = null;
            if (look.tags.size() > 0) {
                // Copied into a list for indexed access, in the collection's iteration order.
                ArrayList<String> tagsList = Lists.newArrayList(look.tags);
                tags = tagsList.get(0);
                for (int i = 1; i < tagsList.size(); i++) {
                    tags += ", " + tagsList.get(i);
                }
            }
            keyList.add("tags: "); valList.add(tags);

            String renderOverrides = null;
            if (look.renderOverrides.length > 0) {
                // Each override becomes "productId -> regionId" on its own line, so two overrides
                // give two lines joined by a newline.
                renderOverrides = look.renderOverrides[0].productId + " -> " + look.renderOverrides[0].regionId;
                for (int i = 1; i < look.renderOverrides.length; i++) {
                    renderOverrides += "\n" + look.renderOverrides[i].productId + " -> " + look.renderOverrides[i].regionId;
                }
            }
            keyList.add("renderOverrides: "); valList.add(renderOverrides);

            String productVariants = null;
            if (look.productVariants.length > 0) {
                // Only variant identifiers are listed, comma-separated like the tags.
                productVariants = look.productVariants[0].identifier;
                for (int i = 1; i < look.productVariants.length; i++) {
                    productVariants += ", " + look.productVariants[i].identifier;
                }
            }
            keyList.add("productVariants: "); valList.add(productVariants);


            // Resource id 0 is passed because getView builds its own rows and never inflates from
            // a resource.
            setListAdapter(new ArrayAdapter<String>(getActivity(), 0, keyList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // convertView is not reused; each call builds a new row of two text views.
                    TextView keyTextView = new TextView(getActivity());
                    TextView valTextView = new TextView(getActivity());
                    keyTextView.setText(keyList.get(position));
                    valTextView.setText(valList.get(position));

                    LinearLayout row = new LinearLayout(getActivity());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.addView(keyTextView);
                    row.addView(valTextView);

                    return row;
                }
            });
        }
        // The default ListFragment view supplies the list that the adapter set above fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
