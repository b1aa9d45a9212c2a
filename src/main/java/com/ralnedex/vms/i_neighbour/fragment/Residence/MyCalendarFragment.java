/*
 * Draws one month as a seven-column grid of plain strings and turns a tap on a day into a date for
 * the daily visitor list. The previous and next buttons move the month field, which onCreate pins
 * to the 1st, and call showMonth. showMonth rebuilds the cell list, the index of the first day and
 * a new adapter from them. The click listener and the adapter both use firstDayCell to map a grid
 * position back to a day of the month, so showMonth runs in onCreateView before the grid can be
 * shown or tapped.
 */
package com.ralnedex.vms.i_neighbour.fragment.Residence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralnedex.vms.i_neighbour.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A month of days (HomeFragment "Invitation"). A day opens VisitorListingDailyFragment with
 * "selectedDate" (yyyy-MM-dd) and "selectedDay" (the weekday name); Send invitation opens the
 * invitation form with FRAGMENT_FROM "MyCalendar".
 */
public class MyCalendarFragment extends Fragment {

    public static final String TAG = "MyCalendarFragment";

    /** The first day of the month shown. */
    private Calendar month = Calendar.getInstance();
    private TextView tvMonth;
    private GridView gvCalendar;
    /** The grid starts with one heading per weekday. */
    private static final int HEADER_CELLS = 7;
    /** Seven weekday headings, then blanks before the 1st, then the days of the month. */
    private final ArrayList<String> cells = new ArrayList<String>();
    /**
     * Grid index of the 1st of the month, set by showMonth; position p is day p - firstDayCell +
     * 1.
     */
    private int firstDayCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps DAY_OF_MONTH at 1 as months are added or subtracted, so DAY_OF_WEEK is always the
        // weekday of the 1st, which showMonth uses to count blanks.
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_calendar, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        TextView toolbar_title = (TextView) getActivity().findViewById(R.id.toolbar_title);
        toolbar_title.setText(getResources().getString(R.string.txt_my_calendar));
        ImageButton toolbar_icon = (ImageButton) getActivity().findViewById(R.id.toolbar_icon);
        toolbar_icon.setVisibility(View.GONE);

        tvMonth = (TextView) rootView.findViewById(R.id.tv_month);
        gvCalendar = (GridView) rootView.findViewById(R.id.gv_calendar);
        Button btnPrevious = (Button) rootView.findViewById(R.id.btn_previous_month);
        Button btnNext = (Button) rootView.findViewById(R.id.btn_next_month);
        Button btnSendInvitation = (Button) rootView.findViewById(R.id.btn_send_invitation);

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, -1);
                showMonth();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                showMonth();
            }
        });

        gvCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headings and leading blanks have no day; the adapter already disables them, and
                // this check keeps a tap on them from computing a day of zero or less.
                if (position < firstDayCell) {
                    return;
                }
                // Cloned so choosing a day never moves month off the 1st. Example: the 1st falls
                // on a Wednesday, so firstDayCell is 10 and a tap on position 12 gives day 12 - 10
                // + 1 = 3.
                Calendar day = (Calendar) month.clone();
                day.set(Calendar.DAY_OF_MONTH, position - firstDayCell + 1);

                Fragment fragment = new VisitorListingDailyFragment();
                Bundle args = new Bundle();
                // Both formats use the device's default locale, so selectedDay is the full weekday
                // name in that locale.
                args.putString("selectedDate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
                args.putString("selectedDay", new SimpleDateFormat("EEEE").format(day.getTime()));
                fragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Hide and add, not replace, so popping the back stack shows this fragment again,
                // still on the month it was showing.
                fragmentManager.beginTransaction()
                        .hide(MyCalendarFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("VisitorListingDaily")
                        .commit();
            }
        });

        btnSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new sendInvitationFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "MyCalendar");
                fragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .hide(MyCalendarFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("MyCalendar")
                        .commit();
            }
        });

        showMonth();
        return rootView;
    }

    private void showMonth() {
        tvMonth.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));

        cells.clear();
        // getShortWeekdays is indexed by the Calendar constants SUNDAY (1) to SATURDAY (7), with
        // index 0 unused, so the loop reads exactly the seven names.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            cells.add(weekdays[d]);
        }
        // One blank per weekday before the 1st: a month starting on Sunday gets none, one starting
        // on Saturday gets six.
        for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
            cells.add("");
        }
        firstDayCell = cells.size();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            cells.add(String.valueOf(d));
        }

        // today and thisMonth are fixed when showMonth runs, so the highlight reflects the date at
        // that moment.
        final Calendar today = Calendar.getInstance();
        final boolean thisMonth = today.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == month.get(Calendar.MONTH);

        gvCalendar.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_calendar_day, cells) {
            @Override
            public boolean isEnabled(int position) {
                // Keeps the headings and blanks from being tapped or drawn as pressable.
                return position >= firstDayCell;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Colour and background are reset first because convertView may be a recycled cell
                // that still carries a heading colour or the today highlight.
                tv.setBackgroundColor(0);
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.resident_text));
                if (position < HEADER_CELLS) {
                    tv.setTextColor(ContextCompat.getColor(getContext(), R.color.resident_label));
                } else if (thisMonth && position - firstDayCell + 1 == today.get(Calendar.DAY_OF_MONTH)) {
                    tv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.resident_today));
                }
                return tv;
            }
        });
    }
}
