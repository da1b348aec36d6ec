/*
 * Keeps a lazily created singleton; the first initialize call migrates shared preferences and
 * resets the multiface session, and later calls do nothing.
 */
package com.pelnenor.ncheckcloud.logic;

import android.content.Context;

import com.pelnenor.commonutils.util.MigrationUtil;

/**
 * Main controller class.
 */
public class MainController {
  private static final String LOG_TAG = "MainController";
  
  /**
   * Stays null until initialize runs, and is the guard that makes that call one-shot.
   */
  private static MainController instance = null;
  
  private MainController() {
    super();
  }

    public static void initialize(Context context) {
    // Only the first call does the initialization
    if (instance == null) {
      instance = new MainController();
      MigrationUtil.migrateSharedPreferences(context);
      MultifaceSession.resetSession();
    }
  }
  
}
