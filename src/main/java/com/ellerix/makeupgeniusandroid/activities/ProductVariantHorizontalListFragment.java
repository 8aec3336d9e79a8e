/*
 * Shows a horizontal strip of product variants, highlights the selected one and keeps it centred
 * on screen. onCreateView must run before init, because init adds a decoration to listView.
 * setVariants or setProductVariant must run before selectProductVariant or scrollToSelectedCell,
 * because those read the adapter. The adapter wraps the variant list with a null at each end, and
 * onBindViewHolder draws those nulls as invisible spacers paddingSize wide so the first and last
 * variants can also reach the centre. A click on an item selects it, scrolls to it, and then
 * reports it through the callback.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.ProductVariantModel;
import com.ellerix.miscutilsandroid.ViewUtils;

import java.util.List;

import org.lucasr.twowayview.TwoWayLayoutManager;
import org.lucasr.twowayview.widget.ListLayoutManager;
import org.lucasr.twowayview.widget.SpacingItemDecoration;
import org.lucasr.twowayview.widget.TwoWayView;

public class ProductVariantHorizontalListFragment extends Fragment {

    public interface OnVariantSelectedCallback {
        void onVariantSelected(ProductVariantModel variant);
    }

    private TwoWayView listView;
    private VariantsAdapter adapter;
    private ProductVariantModel selectedVariant;
    private int width;
    private int height;
    private int paddingSize;
    private OnVariantSelectedCallback callback;
    
    public void init(int variantWidthId, int variantHeightId, OnVariantSelectedCallback callback) {
        width = (int) getResources().getDimension(variantWidthId);
        height = (int) getResources().getDimension(variantHeightId);

        // The gap between items is an eighth of the item width, in whole pixels.
        int itemSpacing = width/8;

        Point screenSize = new Point();
        this.getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
        
        // paddingSize is half the space beside one centred item, minus one gap. Example: width 200
        // on a 1080 px wide display gives itemSpacing 25 and paddingSize (1080 - 200) / 2 - 25 =
        // 415.
        paddingSize = (screenSize.x-width)/2 - itemSpacing;
        // Calling init again adds a second decoration on top of the first.
        listView.addItemDecoration(new SpacingItemDecoration(0,itemSpacing));

        this.callback = callback;
    }
    
    public void notifyDataSetChanged() {
        // Does nothing until setVariants has created an adapter.
        if ( adapter != null )
            adapter.notifyDataSetChanged();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_variant_horizontal_list, container, false);

        listView = (TwoWayView) view.findViewById(R.id.productVariantsHorizontalListView);

        // Items run left to right; setVariants installs a fresh manager of the same kind whenever
        // it builds a new adapter.
        listView.setLayoutManager(new ListLayoutManager(getActivity(), TwoWayLayoutManager.Orientation.HORIZONTAL));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewUtils.unbindDrawables(listView);
        System.gc();
    }
    
    /**
     * Requires an adapter. A null selectedVariant resolves to index 0, the leading spacer.
     */
    public void scrollToSelectedCell() {
        int index = adapter.getPosition(selectedVariant);

        // This code keeps the selected item centered
        ListLayoutManager layoutManager = (ListLayoutManager) listView.getLayoutManager();
        // findViewByPosition gives null when the item is not laid out, for example when it is off
        // screen; the list then jumps without animation and places the item paddingSize from the
        // start.
        View child = layoutManager.findViewByPosition(index);
        if ( child != null ) {
            // The offset is the child's left edge minus the left edge it would have when centred.
            // Example: list 1080 wide, child 200 wide at x 600: (1080 - 200) / 2 = 440, so x = 160
            // and the content shifts 160 px so the child lands at 440.
            int x = (int) (child.getX() - (listView.getWidth() - child.getWidth()) / 2);
            listView.smoothScrollBy(x, 0);
        }
        else
            layoutManager.scrollToPositionWithOffset(index, paddingSize);
    }

    public void selectProductVariant(ProductVariantModel variant) {
        // Compares by identity, so it skips only when this same instance is already selected; null
        // to null still runs.
        if ( selectedVariant == null || selectedVariant != variant ) {
            // The old position is read before selectedVariant changes, so both the old and the new
            // rows are rebound; -1 means the variant is not in the list.
            int position = adapter.getPosition(selectedVariant);
            selectedVariant = variant;

            if ( position != -1 )
                adapter.notifyItemChanged(position);

            position = adapter.getPosition(selectedVariant);
            if ( position != -1 )
                adapter.notifyItemChanged(position);

            scrollToSelectedCell();
        }
    }
    
    public void setProductVariant(ProductVariantModel variant) {
        // Guava copies the product's variants into a new ArrayList, so the spacers the adapter
        // inserts go into this copy.
        setVariants(Lists.newArrayList(variant.product.variants), variant);
    }

    /**
     * Reuses the adapter when it already shows the same instances in the same order and only moves
     * the selection; otherwise it rebuilds. On a rebuild the given list itself becomes the
     * adapter's list and gains the two null spacers.
     */
    public void setVariants(List<ProductVariantModel> productVariants, ProductVariantModel selectedVariant) {
        if ( adapter != null && adapter.isShowingVariants(productVariants))
            selectProductVariant(selectedVariant);
        else {
            // Set before the adapter so the first bind outlines the right item and
            // scrollToSelectedCell finds its index.
            this.selectedVariant = selectedVariant;
            listView.setLayoutManager(new ListLayoutManager(getActivity(), TwoWayLayoutManager.Orientation.HORIZONTAL));
            adapter = new VariantsAdapter(productVariants);
            listView.setAdapter(adapter);
            scrollToSelectedCell();
        }

    }


    class VariantsAdapter extends RecyclerView.Adapter<VariantsAdapter.ViewHolder> {

        /**
         * This is the caller's list itself; positions 0 and size - 1 hold null spacers, so variant
         * i sits at position i + 1.
         */
        private List<ProductVariantModel> variants;




        /**
         * Inserts the spacers into the given list in place: [a, b] becomes [null, a, b, null].
         */
        VariantsAdapter(List<ProductVariantModel> variants) {
            this.variants = variants;
            this.variants.add(0,null);
            this.variants.add(this.variants.size(),null);
        }

        @Override
        public int getItemCount() {
            return variants.size();
        }

        public int getPosition(ProductVariantModel variant) {
            // indexOf uses equals, so null maps to 0 (the leading spacer) and a variant that is
            // absent maps to -1.
            return variants.indexOf(variant);
        }

        /**
         * True only for the same instances in the same order. Example: with [null, a, b, null]
         * held, [a, b] matches; [b, a] fails at i 0; [a] fails because the size is 4, not 3.
         */
        public boolean isShowingVariants(List<ProductVariantModel> newVariantsList) {
            if (variants.size() != (newVariantsList.size() + 2))
                return false;
            for (int i = 0 ; (i < newVariantsList.size()) && (i+1 < variants.size()) ; i++) {
                if (variants.get(i+1) != newVariantsList.get(i))
                    return false;
            }
            return true;
        }


        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ProductVariantItemView view;

            public ViewHolder(View itemView) {
                super(itemView);
                view = (ProductVariantItemView) itemView;
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // This is the variant last bound to this view. It is selected first, so its row is
                // outlined and centred before the callback runs.
                ProductVariantModel newVariant = view.getVariant();
                selectProductVariant(newVariant);
                if (callback!=null)
                    callback.onVariantSelected(newVariant);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            ProductVariantItemView view = holder.view;

            // As we pre-inserted null at 0 and size+1, we can draw spacers to create padding,
            // this is just a free fudge way to allow for start and end to reach to the center
            // of the screen
            final ProductVariantModel variant = variants.get(position);
            // The spacer stays INVISIBLE rather than GONE, so it still takes up its paddingSize
            // width.
            if (variant == null ) {
                view.setDimensions(paddingSize, height);
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setDimensions(width, height);
                view.setVisibility(View.VISIBLE);
                view.setVariant(variant);
                // Selection is matched by identity and set both ways, because a recycled view
                // keeps its previous outline.
                if (variant == selectedVariant)
                    view.setSelected(true);
                else
                    view.setSelected(false);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ProductVariantItemView v = (ProductVariantItemView) getActivity().getLayoutInflater().inflate(R.layout.view_product_variant_item, parent, false);
            // Items here show a swatch image or a colour, not product thumbnails.
            v.setDisplayThumbnail(false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }
    }

}
