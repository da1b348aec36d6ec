/*
 * Checks that recycling a row of ResolutionAdapter does not fire its selection callback. The
 * adapter gets two resolutions with index 0 preselected, and its listener appends to a list that
 * must stay empty.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.util.CameraResolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResolutionAdapterTest {

    @Test
    public void aRecycledRowDoesNotReportTheRowItShowedBefore() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        List<CameraResolution> selected = new ArrayList<>();
        ResolutionAdapter adapter = new ResolutionAdapter(Arrays.asList(new CameraResolution(1280, 720), new CameraResolution(640, 480)), 0, selected::add);

        ResolutionAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        // Binding the same holder to row 0, the preselected row, and then to row 1 mimics
        // recycling. Binding alone, including any selected state the holder still carries from row
        // 0, must not report a selection.
        adapter.bindViewHolder(row, 1);

        assertEquals(0, selected.size());
    }
}
