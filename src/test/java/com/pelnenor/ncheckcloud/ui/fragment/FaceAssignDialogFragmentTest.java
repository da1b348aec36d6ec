/*
 * Checks that assigning one person first to one unidentified face and then to another leaves only
 * the second face assigned. Two IdentifiedPersonView faces are put into the static session list,
 * the dialog is given a person, and each row of its inner adapter is bound and clicked in order.
 * tearDown resets the session so the faces and the image do not reach other tests.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Assigning a person of a multi-face session to an unidentified face. */
@RunWith(RobolectricTestRunner.class)
public class FaceAssignDialogFragmentTest {

    @After
    public void tearDown() {
        MultifaceSession.resetSession();
    }

    @Test
    public void movingAPersonToAnotherFaceFreesTheFirstFace() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A blank 100x100 bitmap serves as the session's captured image, the picture the
        // unidentified faces belong to.
        MultifaceSession.setCapturedImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        IdentifiedPersonView first = new IdentifiedPersonView();
        IdentifiedPersonView second = new IdentifiedPersonView();
        MultifaceSession.getCurrentUnIdentificationFaces().add(first);
        MultifaceSession.getCurrentUnIdentificationFaces().add(second);
        FaceAssignDialogFragment dialog = new FaceAssignDialogFragment();
        dialog.setGroupPerson(new GroupPerson(new Person()));
        dialog.setCallback(face -> {
        });
        // The adapter is an inner class, so it is created through the dialog instance and works on
        // that dialog's person and callback.
        FaceAssignDialogFragment.SelectPersonRecycleViewAdapter adapter = dialog.new SelectPersonRecycleViewAdapter();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));

        // A fresh holder is bound to position 0 and clicked, then another to position 1. The
        // person is moved from the first face to the second, so the first face's assignment must
        // be undone.
        for (int position = 0; position < 2; position++) {
            var row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, position);
            row.itemView.performClick();
        }

        assertFalse(first.isAssigned());
        assertTrue(second.isAssigned());
    }
}
