/*
 * Shows the fields of one look as a list of key/value rows. The look id comes from the hosting
 * activity's "lookId" intent extra and is resolved through the data model manager. keyList and
 * valList are filled in step, so index i of each forms one row. An ArrayAdapter over keyList
 * builds each row as two text views side by side. If no look matches, no adapter is set and only
 * the default list view is returned.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.datamodels.DataModelManager;
import com.ellerix.lorealparisandroid.datamodels.LookModel;

import java.util.ArrayList;
import java.util.List;

public class LookInfoFragment extends ListFragment{

	List<String> valList = Lists.newArrayList();
	List<String> keyList = Lists.newArrayList();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();
		String lookId = getActivity().getIntent().getStringExtra("lookId");
		LookModel lookModel = dataModelManager.getLookById(lookId);
		if (lookModel != null) {
			// New lists each time the view is created, so rows do not pile up across recreations.
			keyList = Lists.newArrayList();
			valList = Lists.newArrayList();
			keyList.add("identifier: ");
			valList.add(lookModel.identifier);
			keyList.add("facebookObjectId: ");
			valList.add(lookModel.facebookObjectId);
			keyList.add("dateModified: ");
			// dateModified, tags, renderOverrides and productVariants must be non-null, or
			// building the rows throws.
			valList.add(lookModel.dateModified.toString());
			keyList.add("name: ");
			valList.add(lookModel.name);
			keyList.add("thumbnail: ");
			valList.add(lookModel.thumbnail);
			keyList.add("order: ");
			valList.add(""+lookModel.order);
			keyList.add("designer: ");
			String designer = (lookModel.designer != null) ? lookModel.designer.name : ""; 
			valList.add(designer);
			// Stays null for an empty tag set; TextView shows a null value as empty text.
			String tags = null;
			if (lookModel.tags.size() > 0) {
				// Tags are joined with ", " in the set's iteration order; for example, {"matte",
				// "red"} becomes "matte, red".
				ArrayList<String> list = Lists.newArrayList(lookModel.tags);
				tags = list.get(0);
				for (int i = 1; i < list.size(); i++) {
					tags = tags + ", " + list.get(i); 
				}
			}
			keyList.add("tags: ");
			valList.add(tags);
			String renderOverrides = null;
			if (lookModel.renderOverrides.length > 0) {
				// One "product -> region" line per override, separated by newlines.
				renderOverrides = lookModel.renderOverrides[0].productId + " -> " + lookModel.renderOverrides[0].regionId;
				for (int i = 1; i < lookModel.renderOverrides.length; i++) {
					renderOverrides = renderOverrides + "\n" + lookModel.renderOverrides[i].productId + " -> "  + lookModel.renderOverrides[i].regionId;
				}
			}
			keyList.add("renderOverrides: ");
			valList.add(renderOverrides);
			String variants = null;
			if (lookModel.productVariants.length > 0) {
				// Variant identifiers are joined with ", ", as tags are.
				variants = lookModel.productVariants[0].identifier;
				for (int i = 1; i < lookModel.productVariants.length; i++) {
					variants = variants + ", " + lookModel.productVariants[i].identifier;
				}
			}
			keyList.add("productVariants: ");
			valList.add(variants);
			
			// Resource id 0 is never used, because getView is overridden; the row count comes from
			// keyList.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 0,
				keyList) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Every call builds new views and ignores convertView.
					TextView key = new TextView(getActivity());
					TextView val = new TextView(getActivity());
					key.setText(keyList.get(position));
					val.setText(valList.get(position));
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(key);
					layout.addView(val);
					return layout;
				}
			};
			setListAdapter(adapter);
		}
		// Returns ListFragment's default list view, which the adapter set above is bound to.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
