// Stand-in for com.bradsbrain.simpleastronomy.MoonPhaseFinder (astronomy library, not served
// here). Hands on to commons-suncalc's MoonIllumination and MoonPhase.
package com.bradsbrain.simpleastronomy;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;

import java.util.Calendar;
import java.util.Date;

public final class MoonPhaseFinder {
    private MoonPhaseFinder() {
    }

    /**
     * Moon phase angle at the calendar's instant, 0..360: 0 new moon, 90 first quarter, 180 full
     * moon, 270 last quarter (waxing below 180).
     */
    public static double getMoonAngle(Calendar cal) {
        // suncalc's phase runs -180 (new) .. -90 (first quarter) .. 0 (full) .. 90 .. 180 (new)
        double phase = MoonIllumination.compute().on(cal.getTime()).execute().getPhase();
        double angle = (phase + 180.0) % 360.0;
        return angle < 0 ? angle + 360.0 : angle;
    }

    /** The next full moon at or after the calendar's instant. */
    public static Date findFullMoonFollowing(Calendar cal) {
        return findFollowing(cal, MoonPhase.Phase.FULL_MOON);
    }

    /** The next new moon at or after the calendar's instant. */
    public static Date findNewMoonFollowing(Calendar cal) {
        return findFollowing(cal, MoonPhase.Phase.NEW_MOON);
    }

    private static Date findFollowing(Calendar cal, MoonPhase.Phase phase) {
        Date start = cal.getTime();
        Date found = Date.from(MoonPhase.compute().phase(phase).on(start).execute().getTime().toInstant());
        // suncalc rounds its result to the minute, so a phase within that minute of the start
        // can come back a little before it; it is still the one "at" the start.
        return found.before(start) ? start : found;
    }
}
