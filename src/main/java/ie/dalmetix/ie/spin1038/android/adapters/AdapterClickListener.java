/*
 * Callback for a button click inside an adapter row, given the clicked view.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.view.View;

public interface AdapterClickListener {
  void onButtonClick(View v);
}
