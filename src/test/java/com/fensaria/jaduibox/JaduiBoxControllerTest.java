package com.fensaria.jaduibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JaduiBoxControllerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void connectToUnpairedBoxThrows() {
        JaduiBoxController controller = new JaduiBoxController("JaduiBox", activity);
        try {
            controller.connect();
            fail("connect() to an unpaired box must throw");
        } catch (JaduiBoxController.JaduiBoxException e) {
            assertEquals("Specified device is not paired.", e.toString());
        }
    }
}
