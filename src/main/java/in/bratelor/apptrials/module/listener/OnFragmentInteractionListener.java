/*
 * Single callback passing on the view an interaction came from.
 */
package in.bratelor.apptrials.module.listener;

import android.view.View;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(View view);
}
