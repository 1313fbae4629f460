/*
 * Displays one gallery image in a zoomable PhotoView with an optional HTML caption beneath it.
 * getInstance stores the image in the fragment's arguments, and onCreate reads it back and keeps
 * the context. onCreateView then loads the picture through Glide and renders the caption.
 */
package com.sollario.feedapp.gallery;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.sollario.feedapp.R;
import com.sollario.feedapp.models.Image;

public class GalleryImageFragment extends Fragment {

    private Image image;
    private Context context;

    /**
     * The image is passed in arguments, so a fragment recreated by the system gets it back.
     */
    public static GalleryImageFragment getInstance(Image image){
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("image", image);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This context is the one Glide uses in onCreateView.
        this.context = getContext();
        setImage((Image) requireArguments().getSerializable("image"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_image_fragment, container, false);

        PhotoView imageView = rootView.findViewById(R.id.image_view);
        TextView captionView = rootView.findViewById(R.id.caption_view);
        Glide.with(context).load(image.image).into(imageView);
        // With no caption the caption view is left as the layout defines it.
        if(image.imageCaption != null && !image.imageCaption.isEmpty()){
            // Every occurrence of the text "span" is replaced, so "<span>A</span>" becomes
            // "<br>A</br>" and span tags turn into line breaks.
            String text = image.imageCaption.replace("span", "br");
            int flag = Html.FROM_HTML_MODE_COMPACT;
            // The two-argument fromHtml exists from API 24; older devices use the one-argument
            // form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                captionView.setText(Html.fromHtml(text, flag));
            } else {
                captionView.setText(Html.fromHtml(text));
            }
        }

        // A minimum scale of 1 keeps the image from being zoomed out below its initial fitted
        // size.
        imageView.setMinimumScale(1f);

        // Only logs each new scale factor.
        imageView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            Log.e("ScaleFactor", ""+scaleFactor);
        });

        Log.e("GalleryImageFragment", "onCreateView");
        return rootView;
    }

    private void setImage(Image image){
        this.image = image;
    }
}
