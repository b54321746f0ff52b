package in.bratelor.apptrials.module.model;

import java.io.Serializable;
import java.util.List;

/**
 * Per-country home content; a newer version from the server replaces the stored one.
 */
public class CountryContent implements Serializable {
    /**
     * Stored whole, so every nested type must stay Serializable as well.
     */
    public int version;
    public String imageBaseUrl;
    public List<CarouselItem> carouselItems;
    public List<Store> stores;
    public List<Category> categories;
    public List<Integer> tabOrder;
}
