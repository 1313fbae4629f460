/*
 * Binds the page browser's flat item list to cards with an image, an optional title and an
 * optional description, and reports taps through the callback. By default every card uses a
 * minimum width. With variable width on, each card follows its item's size, kept between a minimum
 * and a maximum set from the device type and screen width.
 */
package com.sollario.feedapp.pageBrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Size;
import com.sollario.feedapp.pageBrowser.PageBrowserFragment.PagePickerData;
import com.sollario.feedapp.utils.Utils;

import java.util.List;

public class PageBrowserRecyclerAdapter extends RecyclerView.Adapter<PageBrowserRecyclerAdapter.PageBrowserItemView> {

    private Context context;
    private List<PagePickerData> data;
    private PageBrowserFragment.PageBrowserCallback callback;
    private boolean useVariableItemWidth = false;
    private double minItemWidth;
    private double maxItemWidth;

    public PageBrowserRecyclerAdapter(List<PagePickerData> data, boolean useVariableItemWidth, PageBrowserFragment.PageBrowserCallback callback) {
        this.data = data;
        this.callback = callback;
        this.useVariableItemWidth = useVariableItemWidth;
    }

    @NonNull
    @Override
    public PageBrowserItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Context and width bounds are taken from the parent when a holder is created, so they are
        // set before any bind uses them.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        calculateMinAndMax();
        View view = inflater.inflate(R.layout.page_browser_item_view, parent, false);
        return new PageBrowserItemView(view);
    }

    private void calculateMinAndMax() {
        boolean isTablet = Utils.isTablet(context);

        // Tablets get a 200dp minimum and 320dp maximum; phones get 180dp and the screen width
        // less 56dp.
        float minWidthDp = isTablet ? 200 : 180;
        minItemWidth = Utils.dpToPx(context, minWidthDp);

        maxItemWidth = isTablet ? Utils.dpToPx(context, 320) : Utils.getScreenSize(context).width - Utils.dpToPx(context, 56);
    }

    @Override
    public void onBindViewHolder(@NonNull PageBrowserItemView holder, int position) {
        PagePickerData item = data.get(position);
        Glide.with(context).load(item.imageUrl).into(holder.imageView);
        boolean hasTitle = Utils.isStringValid(item.title);
        populateTextView(holder.titleTextView, item.title, hasTitle);
        boolean hasDescription = Utils.isStringValid(item.description);
        populateTextView(holder.descriptionTextView, item.description, hasDescription);
        // The listener captures the position at bind time.
        holder.itemView.setOnClickListener(view -> callback.onItemClicked(position, item));
        // The 8dp bottom padding is added only when some text shows beneath the image.
        int bottomSpacer = hasTitle || hasDescription ? 8 : 0;
        // The spacer is 8dp, converted to pixels.
        int bottomSpacerPx = (int) Utils.dpToPx(context, bottomSpacer);
        holder.itemView.setPadding(0,0,0,bottomSpacerPx);

        double width = getItemWidth(item);
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        // The existing layout params object is changed in place.
        params.width = (int) width;
    }

    double getItemWidth(PagePickerData item) {
        if(!useVariableItemWidth || item == null || item.size == null) {
            return minItemWidth;
        }

        Size size = item.size;
        // The item's width is compared as is with the pixel bounds: with a minimum of 540 and a
        // maximum of 1000, a width of 800 stays 800, 1200 becomes 1000 and 300 becomes 540.
        return size.width > minItemWidth ? Math.min(size.width, maxItemWidth) : minItemWidth;
    }

    private void populateTextView(TextView textView, String value, boolean hasValue) {
        // Hidden first because holders are recycled, and a view that showed text for an earlier
        // item must not keep it.
        textView.setVisibility(View.GONE);

        if(hasValue) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class PageBrowserItemView extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleTextView;
        TextView descriptionTextView;

        public PageBrowserItemView(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            titleTextView = itemView.findViewById(R.id.title);
            descriptionTextView = itemView.findViewById(R.id.description);
        }
    }
}
