// Stand-in for com.bradsbrain.simpleastronomy.MoonPhaseFinder (astronomy library, not served
// here). Hands on to commons-suncalc's MoonPhase for the times of new and full moon.
package com.bradsbrain.simpleastronomy;

import org.shredzone.commons.suncalc.MoonPhase;

import java.util.Calendar;
import java.util.Date;

public final class MoonPhaseFinder {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private MoonPhaseFinder() {
    }

    /**
     * Moon phase angle at the calendar's instant, 0..360: 0 at the last new moon, 180 at the full
     * moon after it, 360 at the next new moon, running evenly between them.
     */
    public static double getMoonAngle(Calendar cal) {
        long now = cal.getTimeInMillis();
        long lastNew = following(new Date(now - 31 * DAY), MoonPhase.Phase.NEW_MOON).getTime();
        for (long next; (next = following(new Date(lastNew + 60000), MoonPhase.Phase.NEW_MOON).getTime()) <= now; ) {
            lastNew = next;
        }
        long full = following(new Date(lastNew), MoonPhase.Phase.FULL_MOON).getTime();
        if (now < full) return 180.0 * (now - lastNew) / (full - lastNew);
        long nextNew = following(new Date(full), MoonPhase.Phase.NEW_MOON).getTime();
        return 180.0 + 180.0 * (now - full) / (nextNew - full);
    }

    /** The next full moon at or after the calendar's instant. */
    public static Date findFullMoonFollowing(Calendar cal) {
        return following(cal.getTime(), MoonPhase.Phase.FULL_MOON);
    }

    /** The next new moon at or after the calendar's instant. */
    public static Date findNewMoonFollowing(Calendar cal) {
        return following(cal.getTime(), MoonPhase.Phase.NEW_MOON);
    }

    private static Date following(Date start, MoonPhase.Phase phase) {
        Date found = Date.from(MoonPhase.compute().phase(phase).on(start).execute().getTime().toInstant());
        // suncalc rounds its result to the minute, so a phase within that minute of the start
        // can come back a little before it; it is still the one "at" the start.
        return found.before(start) ? start : found;
    }
}
