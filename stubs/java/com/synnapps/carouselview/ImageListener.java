// Stand-in for the carousel library's image listener: fills the ImageView of a page.
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
