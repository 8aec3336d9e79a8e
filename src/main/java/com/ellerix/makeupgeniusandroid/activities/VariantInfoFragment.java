/*
 * Shows the stored fields of one product variant as a two-column list. The variant id comes from
 * the hosting activity's intent extra "variantId" and is looked up in the data model manager. Each
 * field becomes a label string and a value string appended to two parallel lists. An adapter
 * backed by the label list builds each row from the entries at the same index in both lists. If
 * the lookup returns null, no adapter is set and the list stays empty.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.datamodels.DataModelManager;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;

import java.util.Iterator;
import java.util.List;

public class VariantInfoFragment extends ListFragment {
	
	//Lists
	List<String> keyList = Lists.newArrayList();
	/**
	 * Index-aligned with keyList: entry i of each list forms row i, so every add to one list must
	 * be paired with an add to the other.
	 */
	List<String> valList = Lists.newArrayList();
	
	// Called when the view hierarchy is created
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        DataModelManager dataModelManager = LOrealParisAndroidApplication.getInstance().getDataModelManager();

        String productVariantId = this.getActivity().getIntent().getStringExtra("variantId");
        ProductVariantModel productVariant = dataModelManager.getProductVariantById(productVariantId);
        
        // Add each variant data to its own list row
        if (productVariant !=null)
        {
        	// Fresh lists on each view creation, so recreating the view does not append a second
        	// copy of every row.
        	keyList = Lists.newArrayList();
        	valList = Lists.newArrayList();
        	
        	keyList.add("identifier: ");
        	valList.add(productVariant.identifier);
        	
        	keyList.add("sku: ");
        	valList.add(productVariant.sku);
        	
        	keyList.add("dateModified: ");
        	valList.add(productVariant.dateModified.toString());
        	
        	keyList.add("name: ");
        	valList.add(productVariant.name);
        	
        	keyList.add("thumbnail: ");
        	valList.add(productVariant.thumbnail);
        	
        	keyList.add("price: ");
        	valList.add(String.valueOf(productVariant.price));
        	
        	keyList.add("currencyCode: ");
        	valList.add(productVariant.currencyCode);
        	
        	keyList.add("order: ");
        	valList.add(String.valueOf(productVariant.order));
        	
        	keyList.add("variantColor: ");
        	valList.add(productVariant.variantColor);
        	
        	keyList.add("swatchThumbnail: ");
        	valList.add(productVariant.swatchThumbnail);
        	
        	// Render parameters are joined with newlines, e.g. "a", "b" becomes "a\nb" in one
        	// cell; when there are none the row is left out, so the row count varies between
        	// variants.
        	if (!productVariant.renderParameters.isEmpty())
        	{
        		Iterator<String> renderParameterItr = productVariant.renderParameters.iterator();
        		String renderParametersString = renderParameterItr.next();
        		while (renderParameterItr.hasNext())
        		{
        			renderParametersString = renderParametersString + "\n" + renderParameterItr.next();
        		}
        		
        		keyList.add("renderParameters: ");
            	valList.add(renderParametersString);
        	}
        	
        	// Color families are joined with ", ", e.g. {"red", "pink"} gives "red, pink"; an
        	// empty array leaves the value null, but the row is still added.
        	String colorFamilyString = null;
        	
        	if (productVariant.metaData.colorFamily.length > 0)
        	{
        		colorFamilyString = productVariant.metaData.colorFamily[0];
        		for (int i = 1; i < productVariant.metaData.colorFamily.length; i++)
        		{
        			colorFamilyString = colorFamilyString + ", " + productVariant.metaData.colorFamily[i];
        		}
        	}
       
        	keyList.add("colorFamily: ");
        	valList.add(colorFamilyString);
        	
        	keyList.add("finish: ");
        	valList.add(productVariant.metaData.finish);
        	
        	keyList.add("product: ");
        	valList.add(productVariant.product.identifier);
        	
        	// Same joining as color families: {"123", "456"} gives "123, 456", and an empty array
        	// leaves the value null while still adding the row.
        	String scanCodeString = null;
        	
        	if(productVariant.scanCodes.length > 0)
        	{
        		scanCodeString = productVariant.scanCodes[0];
        		for (int i = 1; i < productVariant.scanCodes.length; i++)
        		{
        			scanCodeString = scanCodeString + ", " + productVariant.scanCodes[i];
        		}
        	}
        	
        	keyList.add("scanCodes: ");
        	valList.add(scanCodeString);
        	
        	keyList.add("facebookObjectId: ");
        	valList.add(productVariant.facebookObjectId);
        	
        	
        	// Add text to the list
        	setListAdapter(new ArrayAdapter<String>(getActivity(), 0, keyList)
        	{
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent)
	            {
	            	// Each row is two plain TextViews side by side in a horizontal LinearLayout,
	            	// label first and value second.
	            	TextView key = new TextView(getActivity());
	            	TextView value = new TextView(getActivity());
	                key.setText(keyList.get(position));
	                value.setText(valList.get(position));
	                LinearLayout ll = new LinearLayout(getActivity());
	                ll.setOrientation(LinearLayout.HORIZONTAL);
	                ll.addView(key);
	                ll.addView(value);
	                
	                return ll;
	            }
        	});
        }               
		// The ListFragment's default list view is returned; the adapter set above is attached to
		// it.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
