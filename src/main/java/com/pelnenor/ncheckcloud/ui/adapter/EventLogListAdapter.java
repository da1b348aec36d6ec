/*
 * Shows a list of event log entries in a RecyclerView, one item_eventlog row per entry.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the three text views once.
 * onBindViewHolder then fills those views from the entry at the given position. The date and time
 * shown are the event time shifted by the entry's own timezone value, and the event text and its
 * colour are chosen by event type. The list passed to the constructor is kept as given and read on
 * every bind and count.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.view.report.EventlogView;
import com.pelnenor.commonutils.util.DateUtil;
import com.pelnenor.ncheckcloud.R;

import java.util.Date;
import java.util.List;

public class EventLogListAdapter extends RecyclerView.Adapter<EventLogListAdapter.ViewHolder> {

    private static final String LOG_TAG = "EventLogListAdapter";

    /**
     * Held by reference, so getItemCount and each bind see the caller's list as it is at that
     * moment.
     */
    private final List<EventlogView> mValues;
    private long selectedItem = -1;

    public EventLogListAdapter(List<EventlogView> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_eventlog, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound entry; nothing in the shown code reads it back.
        holder.setItem(mValues.get(position));

        // shift the event time by the timezone offset recorded for this event
        Date time = DateUtil.addTime(mValues.get(position).getEventTime(), mValues.get(position).getTimeZone().intValue());

        holder.getEventDateText().setText(DateUtil.getYMDFormat().format(time));
        // The time line joins the shifted clock time and the timezone value as formatted by
        // getHourMinNumberFormat, separated by three spaces.
        holder.getEventTimeText().setText(DateUtil.getHMSFormat().format(time) + "   " + DateUtil.getHourMinNumberFormat(mValues.get(position).getTimeZone().longValue()));


        // Check-in is shown green, check-out red and access gray; any other type returns without
        // setting the event text or its colour.
        if (mValues.get(position).getEventType() == EventType.CHECKIN) {
            holder.getEventText().setText(holder.mView.getContext().getString(R.string.Check_in));
            holder.getEventText().setTextColor(Color.GREEN);
        } else if (mValues.get(position).getEventType() == EventType.CHECKOUT) {
            holder.getEventText().setText(holder.mView.getContext().getString(R.string.Check_out));
            holder.getEventText().setTextColor(Color.RED);
        } else if (mValues.get(position).getEventType() == EventType.ACCESS) {
            holder.getEventText().setText(holder.mView.getContext().getString(R.string.access_event));
            holder.getEventText().setTextColor(Color.GRAY);
        } else {
            return;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        private TextView txtEventTime;
        private TextView txtEventDate;
        private TextView txtEvent;

        private EventlogView mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            txtEventTime = view.findViewById(R.id.txt_time);
            txtEventDate = view.findViewById(R.id.txt_date);
            txtEvent = view.findViewById(R.id.txt_event);
        }

        private void setItem(EventlogView eventlogView) {
            mItem = eventlogView;
        }

        public TextView getEventDateText() {
            return txtEventDate;
        }

        public TextView getEventTimeText() {
            return txtEventTime;
        }

        public TextView getEventText() {
            return txtEvent;
        }
    }
}
