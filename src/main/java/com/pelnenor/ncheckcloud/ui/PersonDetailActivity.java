package com.pelnenor.ncheckcloud.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.ui.fragment.PersonDetailFragment;

public class PersonDetailActivity extends AbstractNCheckActivity {

  private static final int PERSON_EDIT_ACTIVITY = 1200;
  private PersonDetailFragment fragment;

  /**
   * Reads the person from DeviceSettings each time so edits show; the collapsing layout may be
   * absent, but toolbar_text must exist.
   */
  private void updateTitle() {
    CollapsingToolbarLayout appBarLayout =
            findViewById(R.id.toolbar_layout);
    Person mPerson = DeviceSettings.getPerson();
    if (appBarLayout != null) {
      appBarLayout.setTitle(mPerson.getFirstName() + " " + mPerson.getLastName());
    }
    TextView textView = findViewById(R.id.toolbar_text);
    textView.setText(mPerson.getEmail());
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // After a successful edit, refresh the fragment and title, then pass RESULT_OK on to whoever
    // opened this screen.
    if (requestCode == PERSON_EDIT_ACTIVITY && resultCode == Activity.RESULT_OK) {
      // After recreation the field holds the fragment the system re-added.
      if (fragment != null) {
        fragment.update();
      }
      updateTitle();
      setResult(Activity.RESULT_OK);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_person_detail);

    Toolbar toolbar = findViewById(R.id.detail_toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    // savedInstanceState is non-null when there is fragment state
    // saved from previous configurations of this activity
    // (e.g. when rotating the screen from portrait to landscape).
    // In this case, the fragment will automatically be re-added
    // to its container so we don't need to manually add it.
    if (savedInstanceState == null) {
      // The title is set only on a fresh start, so it stays unset after recreation until an edit
      // returns.
      updateTitle();
      // Create the detail fragment and place it in its container
      // using a fragment transaction.
      fragment = new PersonDetailFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.person_detail_container, fragment).commit();
    } else {
      fragment = (PersonDetailFragment) getSupportFragmentManager().findFragmentById(R.id.person_detail_container);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is always shown, with no changes before display.
    return true;
  }
}
