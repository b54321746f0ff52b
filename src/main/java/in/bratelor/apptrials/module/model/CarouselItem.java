/*
 * Serializable carousel entry: title, link, fallback link and image url.
 */
package in.bratelor.apptrials.module.model;

import java.io.Serializable;

public class CarouselItem implements Serializable {
    public String title;
    public String url;
    public String fallbackUrl;
    public String imageUrl;
}
