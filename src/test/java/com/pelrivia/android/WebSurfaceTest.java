/*
 * Checks that a 64 x 32 surface forwards frame-available notices to its override, and what its
 * methods do after Destroy. Its callbacks append to events, which the tests compare.
 */
package com.pelrivia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebSurfaceTest {
    private final List<String> events = new ArrayList<>();

    private final WebSurface surface = new WebSurface(64, 32, 1) {
        @Override public void Log(String log) { events.add("Log " + log); }
        @Override public void NotifyFrameAvailable() { events.add("NotifyFrameAvailable"); }
    };

    private void postFrame() {
        // Getting the canvas and posting it back produces one frame.
        surface.UnlockAndPostCanvas(surface.GetCanvas());
    }

    @Test
    public void frameAvailableIsForwarded() {
        postFrame();
        // The notice arrives through the main looper, so only after idle().
        Example.idle();
        assertEquals(Arrays.asList("NotifyFrameAvailable"), events);
    }

    @Test
    public void afterDestroyOnlyUnguardedCallsLog() {
        postFrame();
        // Destroyed with a frame posted but not yet delivered.
        surface.Destroy();
        Example.idle();
        surface.UpdateTexImage();
        // Neither that pending frame nor UpdateTexImage after Destroy produces an event.
        assertTrue(events.isEmpty());

        surface.AttachToGLContext(1);
        assertEquals(1, events.size());
        // AttachToGLContext still runs after Destroy and reports the NullPointerException through
        // Log, as one line starting with the exception's class name.
        assertTrue(events.get(0), events.get(0).startsWith("Log java.lang.NullPointerException"));
    }
}
