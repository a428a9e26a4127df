package com.renroza.salesdiary.widgets.customCalendar;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.renroza.salesdiary.HostApp;
import com.renroza.salesdiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The month calendar as its view builds it: the first grid has no events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CalendarViewTest {

    @Test
    public void theFirstGridShowsTheDayNumbers() {
        CalendarView calendar = new CalendarView(RuntimeEnvironment.getApplication(), null);
        // the last cell is the month's last day
        int last = calendar.gridView.getAdapter().getCount() - 1;
        TextView day = calendar.gridView.getAdapter().getView(last, null, calendar.gridView).findViewById(R.id.date);
        assertEquals(String.valueOf(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)), day.getText().toString());
    }
}
