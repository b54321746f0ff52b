/*
 * Serializable holder whose items field carries a list of deals.
 */
package in.bratelor.apptrials.module.f;

import java.io.Serializable;
import java.util.List;

public class DealList implements Serializable {
    public List<Deal> items;
}
