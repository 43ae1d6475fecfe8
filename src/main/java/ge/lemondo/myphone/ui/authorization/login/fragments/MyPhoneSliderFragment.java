/*
 * Displays one onboarding page, whose image, title, body text and background all come as resource
 * IDs. newInstance stores the four IDs in the arguments bundle. onCreate reads them back into
 * fields, and onCreateView binds them to the inflated layout. Because arguments survive when the
 * framework recreates a fragment, the page comes back with its content intact.
 */
package ge.lemondo.myphone.ui.authorization.login.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ge.lemondo.myphone.R;

public class MyPhoneSliderFragment extends Fragment {

    private static final String SLIDER_FRAGMENT_CONTENT_ARG = "slider_fragment_content";
    private static final String SLIDER_FRAGMENT_TITLE_ARG = "slider_fragment_title";
    private static final String SLIDER_FRAGMENT_IMAGE_ARG = "slider_fragment_image";
    private static final String SLIDER_FRAGMENT_ROOT_BACKGROUND_ARG = "slider_fragment_root_background";

    /**
     * These fields hold resource IDs, not values. getInt yields 0 for a missing key.
     */
    int titleTextId, contentTextId, imageId, rootBackgroundId;
    View rootView;

    /**
     * The parameter order (image, title, content, background) differs from the field order.
     * SliderActivity passes them in this parameter order.
     */
    public static MyPhoneSliderFragment newInstance(int imageId, int titleId, int contentId, int backgroundId) {
        MyPhoneSliderFragment fragment = new MyPhoneSliderFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(SLIDER_FRAGMENT_IMAGE_ARG, imageId);
        bundle.putInt(SLIDER_FRAGMENT_TITLE_ARG, titleId);
        bundle.putInt(SLIDER_FRAGMENT_CONTENT_ARG, contentId);
        bundle.putInt(SLIDER_FRAGMENT_ROOT_BACKGROUND_ARG, backgroundId);
        fragment.setArguments(bundle);


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only for instances made through newInstance, because getArguments is null for a
        // fragment built with the plain constructor.
        titleTextId = getArguments().getInt(SLIDER_FRAGMENT_TITLE_ARG);
        contentTextId = getArguments().getInt(SLIDER_FRAGMENT_CONTENT_ARG);
        imageId = getArguments().getInt(SLIDER_FRAGMENT_IMAGE_ARG);
        rootBackgroundId = getArguments().getInt(SLIDER_FRAGMENT_ROOT_BACKGROUND_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to its container itself.
        rootView = inflater.inflate(R.layout.fragment_slider_myphone, container, false);

        ((ImageView) rootView.findViewById(R.id.slider_image_view)).setImageResource(imageId);
        ((TextView) rootView.findViewById(R.id.slider_title_text)).setText(titleTextId);
        ((TextView) rootView.findViewById(R.id.slider_content_text)).setText(contentTextId);
        rootView.findViewById(R.id.slider_myphone_root_layout).setBackgroundResource(rootBackgroundId);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting to resource 0 drops the background drawable when the pager tears the page's
        // view down. rootView still refers to the view inflated in onCreateView.
        rootView.findViewById(R.id.slider_myphone_root_layout).setBackgroundResource(0);

    }
}
