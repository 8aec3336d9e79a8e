/*
 * Shows a product's variants in a horizontal TwoWayView list and keeps the chosen one centred and
 * outlined. init must run before any cell is bound, because it derives item width, height and side
 * padding from dimension resources and the screen width. setVariants or setProductVariant then
 * builds an adapter whose list has a null spacer at each end, so the first and last real variants
 * can still reach the middle of the screen. Selection from a cell tap or from a caller goes
 * through selectProductVariant, which rebinds the old and new cells and scrolls to centre; only a
 * tap also reports to the callback.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.List;

import org.lucasr.twowayview.TwoWayLayoutManager;
import org.lucasr.twowayview.widget.ListLayoutManager;
import org.lucasr.twowayview.widget.TwoWayView;

public class ProductVariantHorizontalListFragment extends Fragment
{
	//==============================================================================================
	// Constants
	//==============================================================================================

	public interface OnVariantSelectedCallback {
		/**
		 * Fired only when the user taps a cell, not when the selection is set by code.
		 */
		public void onVariantSelected(ProductVariantModel variant);
	}  

	//==============================================================================================
	// Private Data
	//==============================================================================================

	private TwoWayView listView;
	private VariantsAdapter adapter;
	private int width, height, paddingSize;
	private ProductVariantModel selectedVariant;
	private OnVariantSelectedCallback callback;

	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public void init(int variantWidthId, int variantHeightId, OnVariantSelectedCallback callback) {
		this.width = (int)this.getResources().getDimension(variantWidthId);
		this.height = (int)this.getResources().getDimension(variantHeightId);
		Point size = new Point();
		this.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		// Example: a screen 1080 px wide with items 200 px wide gives (1080 - 200) / 2 = 440, so a
		// 440 px spacer cell lets the first real item's centre line up with the screen centre.
		this.paddingSize = (size.x - this.width) / 2;
		this.callback = callback;
	}

	/**
	 * Does nothing until setVariants has created an adapter.
	 */
	public void notifyDataSetChanged() {
		if(this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_product_variant_horizontal_list, container, false);
        this.listView = (TwoWayView)view.findViewById(R.id.productVariantsHorizontalListView);
		this.listView.setLayoutManager(new ListLayoutManager(this.getActivity(), TwoWayLayoutManager.Orientation.HORIZONTAL));
        return view;
	}
	
	@Override
	public void onDestroyView() {
		// Unbinds the drawables of the whole view tree before the base class tears the view down.
		ViewUtils.unbindDrawables(this.getView());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Make sure we've unbound all the drawables
		System.gc();
	}

	/**
	 * When selectedVariant is null, indexOf(null) finds the leading spacer at position 0, so the
	 * list scrolls to its start.
	 */
	public void scrollToSelectedCell() {
		// Center the selected item
		int position = this.adapter.getPosition(this.selectedVariant);
		ListLayoutManager layoutManager = (ListLayoutManager)this.listView.getLayoutManager();
		View view = layoutManager.findViewByPosition(position);
		if(view != null) {
			// Scroll distance is the cell's left edge minus half the spare width; e.g. list 1080,
			// cell 200 at x = 600 gives 600 - 440 = 160, which leaves the cell at 440, centred.
			int x = (int)(view.getX() - ((this.listView.getWidth() - view.getWidth()) / 2));
			this.listView.smoothScrollBy(x, 0);
		}
		else {
			// A cell that is not laid out has no view to measure, so the list jumps there with
			// paddingSize as the left offset, which is the same centred position.
			layoutManager.scrollToPositionWithOffset(position, this.paddingSize);
		}
	}

	public void selectProductVariant(ProductVariantModel variant) {
		// Reduces to a reference comparison: an equal but distinct object still counts as a new
		// selection.
		if((this.selectedVariant == null) || (this.selectedVariant != variant)) {
			// The old position is read before the field is replaced so that both the old and the
			// new cell get rebound and their outlines update.
			int position = this.adapter.getPosition(this.selectedVariant);
			this.selectedVariant = variant;
			if(position != -1) {
				this.adapter.notifyItemChanged(position);
			}
			position = this.adapter.getPosition(this.selectedVariant);
			if(position != -1) {
				this.adapter.notifyItemChanged(position);
			}
			this.scrollToSelectedCell();
		}
	}

	public void setProductVariant(ProductVariantModel variant) {
		// Guava's newArrayList gives a fresh list, which matters because the adapter inserts its
		// spacers into the list it receives.
		this.setVariants(Lists.newArrayList(variant.product.variants), variant);
	}

	public void setVariants(List<ProductVariantModel> variants, ProductVariantModel selectedVariant) {
		// With the same variant references in the same order, the existing adapter is kept and
		// only the selection moves. Otherwise the caller's list gets the two null spacers inserted
		// into it and becomes the adapter's data.
		if((this.adapter != null) && this.adapter.isShowingVariants(variants)) {
			this.selectProductVariant(selectedVariant);
		}
		else {
			this.selectedVariant = selectedVariant;
			// A new layout manager drops the old scroll position before the new data arrives.
			this.listView.setLayoutManager(new ListLayoutManager(this.getActivity(), TwoWayLayoutManager.Orientation.HORIZONTAL));
			this.adapter = new VariantsAdapter(variants);
			this.listView.setAdapter(this.adapter);
			this.scrollToSelectedCell();
		}
	}
	//==============================================================================================
	// Private Classes
	//==============================================================================================

	  class VariantsAdapter extends RecyclerView.Adapter<VariantsAdapter.ViewHolder> {
	        /**
	         * Index 0 and the last index hold null spacers, so the real variant i sits at position
	         * i + 1.
	         */
	        private List<ProductVariantModel> variants;

	        VariantsAdapter(List<ProductVariantModel> variants) {
	            this.variants = variants;
	        	// Add extra "variants" to allow centering of first and last variants
	        	this.variants.add(0, null);
	        	// Example: [A, B, C] becomes [null, A, B, C, null], which gives an item count of
	        	// 5.
	        	this.variants.add(this.variants.size(), null);
	        }

	        @Override public int getItemCount() {
	            return this.variants.size();
	        }

	        public int getPosition(ProductVariantModel variant) {
	        	return this.variants.indexOf(variant);
	        }
	        
	        public boolean isShowingVariants(List<ProductVariantModel> otherVariants) {
	        	boolean showing = true;
	        	
	        	// Account for extra padded data items
	        	if(this.variants.size() == (otherVariants.size() + 2)) {
		        	for(int i=0; i<otherVariants.size() && (i + 1) < this.variants.size(); ++i) {
		        		if(this.variants.get(i + 1) != otherVariants.get(i)) {
		        			showing = false;
		        			break;
		        		}
		        	}
	        	}
	        	else {
	        		showing = false;
	        	}
	        	
	        	return showing;
	        }
	        
	        @Override public void onBindViewHolder(ViewHolder holder, int position) {
	            ProductVariantItemView view = holder.view;
	            ProductVariantModel variant = this.variants.get(position);
	        	if(variant == null) {
	        		// A spacer cell takes paddingSize as its width and stays invisible, but it
	        		// still occupies space in the row.
	        		view.setDimensions(ProductVariantHorizontalListFragment.this.paddingSize, ProductVariantHorizontalListFragment.this.height);
	        		view.setVisibility(View.INVISIBLE);
	        	}
	        	else {
	        		view.setDimensions(ProductVariantHorizontalListFragment.this.width, ProductVariantHorizontalListFragment.this.height);
	        		view.setVisibility(View.VISIBLE);
		            view.setVariant(variant);
		            // Uses reference equality against the fragment's current selection.
		            if(variant == ProductVariantHorizontalListFragment.this.selectedVariant) {
		               view.setSelected(true);
		            }
		            else {
		               view.setSelected(false);
		            }
	        	}
	        }

	        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	            ProductVariantItemView view = (ProductVariantItemView)ProductVariantHorizontalListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.view_product_variant_item, parent, false);
	            // With thumbnails off, each cell draws the swatch image or a colour circle.
	            view.setDisplayThumbnail(false);
	            return new ViewHolder(view);
	        }

	        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	            public ProductVariantItemView view;
	            public ViewHolder(View itemView) {
	                super(itemView);
	                this.view = (ProductVariantItemView)itemView;
	                this.view.setOnClickListener(this);
	            }

	            @Override public void onClick(View v) {
	                ProductVariantModel variant = this.view.getVariant();
		            ProductVariantHorizontalListFragment.this.selectProductVariant(variant);
		            if(ProductVariantHorizontalListFragment.this.callback != null) {
		            	ProductVariantHorizontalListFragment.this.callback.onVariantSelected(variant);
		            }
	            }
	        }
	    }
}
