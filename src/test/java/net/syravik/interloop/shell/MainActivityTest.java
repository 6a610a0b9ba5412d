package net.syravik.interloop.shell;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensInStandby() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView badge = activity.findViewById(R.id.txtStatusBadge);
        assertEquals("● STANDBY (WAITING FOR WEB LOGIN)", badge.getText().toString());
    }
}
