/*
 * Named group of stores, serializable so an intent can carry it.
 */
package in.bratelor.apptrials.module.model;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {
    public String name;
    public List<Store> stores;
}
