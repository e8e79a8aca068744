/*
 * Renders one gallery page from the four strings the gallery adapter puts into its arguments. The
 * picture view loads the file URI, the number and credit go through AppUtils.formatText, and the
 * description is parsed as HTML.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.util.AppUtils;
import com.obnomex.util.gui.PictureView;

import de.tortano.epaper.android.uni.R;

public class GalleryPageFragment extends P4PFragmentBase {
    protected String fileUri;
    protected String itemNumber;
    protected String credit;
    protected String description;
    protected PictureView pictureView;
    protected TextView numberView;
    protected TextView creditView;
    protected TextView descriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.gallery_page_fragment, container, false);
        Bundle args = this.getArguments();

        // Without arguments the bare layout is returned, with none of the views filled and all
        // fields left null.
        if(args == null) {
            return layout;
        }

        this.fileUri = args.getString("galleryFileUri");
        this.itemNumber  = args.getString("galleryItemNumber");
        this.credit = args.getString("galleryCredit");
        this.description = args.getString("galleryDescription");

        this.pictureView = layout.findViewById(R.id.galleryPagePictureView);
        this.pictureView.loadPicture(this.fileUri);
        this.numberView = layout.findViewById(R.id.galleryInfoNumber);
        this.numberView.setText(AppUtils.formatText(this.itemNumber));
        this.creditView = layout.findViewById(R.id.galleryInfoCredit);
        this.creditView.setText(AppUtils.formatText(this.credit));
        this.descriptionView = layout.findViewById(R.id.galleryInfoDescription);
        // Html.fromHtml turns the markup into styled spans, and the SPANNABLE buffer type keeps
        // them as spannable text in the view.
        this.descriptionView.setText(Html.fromHtml(this.description), TextView.BufferType.SPANNABLE);
        return layout;
    }
}
