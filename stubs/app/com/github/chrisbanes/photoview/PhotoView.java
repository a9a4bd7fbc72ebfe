/*
 * Stand-in for PhotoView 2's com.github.chrisbanes.photoview.PhotoView (outside code; PhotoView 2 is
 * not served by a registry). It hands on to the served PhotoView 1.2.4 (uk.co.senab.photoview),
 * which does the zooming.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }
}
