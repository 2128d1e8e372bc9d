package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void screenOpensWithItsTitleAndTracks() {
        ServiceHost host = new ServiceHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.miritix.rosemuhando");
        launch.setClassName(RuntimeEnvironment.getApplication(), Audio544520.class.getName());
        Audio544520 screen = Robolectric.buildActivity(Audio544520.class, launch).setup().get();
        host.run();
        assertEquals("Morning Songs", screen.getTitle().toString());
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals("Morning Tone", ((TextView) recycler.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    }
}
