/* Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: an
 * ImageView whose picture can be turned step by step. */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns the picture by degrees on top of its present turn, so that turns add up. */
    public void setRotationBy(float degrees) {
        setRotation(getRotation() + degrees);
    }
}
