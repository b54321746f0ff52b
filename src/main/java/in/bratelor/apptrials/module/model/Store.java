/*
 * Serializable store; search rows show title, while category rows show name and icon.
 */
package in.bratelor.apptrials.module.model;

import java.io.Serializable;

public class Store implements Serializable {
    public String id;
    public String name;
    public String title;
    public String url;
    public String icon;
}
