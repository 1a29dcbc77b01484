package com.zenvarel.beaconapp;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {
    @Test
    public void listsTheFiveSections() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new OverviewFragment()).commitNow();
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Store Overview", activity.getSupportActionBar().getTitle());
        TextView label = list.getAdapter().getView(4, null, list).findViewById(R.id.textView);
        assertEquals("Half Price", label.getText().toString());
    }
}
