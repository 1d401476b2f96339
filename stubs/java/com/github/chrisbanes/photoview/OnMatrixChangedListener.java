/* Stand-in for PhotoView 2.x's matrix listener (see PhotoView). */
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
