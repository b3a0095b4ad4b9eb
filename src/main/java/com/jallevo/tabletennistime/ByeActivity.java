/*
 * Shows the bye layout as a static screen; it has no logic of its own.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.os.Bundle;

public class ByeActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bye);
  }

}
