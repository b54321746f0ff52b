package in.bratelor.apptrials.module.f;

import java.io.Serializable;

/**
 * A deal row. type "loadmore" and "reload" mark the list's trailing placeholder rows.
 */
public class Deal implements Serializable {
    public String id;
    public String title;
    public String mrp;
    public String offerPrice;
    public String storeId;
    public String storeName;
    public int views;
    public String url;
    public String shortUrl;
    public String coupon;
    public String imageUrl;
    public String type;
    // seconds
    public long createdAt;
    // set by the app from createdAt
    public transient CharSequence relativeTime;
}
