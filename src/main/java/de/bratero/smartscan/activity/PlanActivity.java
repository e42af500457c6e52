/*
 * Declares a seat-plan activity with a background drawable and a nested Seat holder for position,
 * rotation, background and a status that setStatus stores without checking it against VALID or
 * INVALID.
 */
package de.bratero.smartscan.activity;

import android.graphics.drawable.Drawable;

import de.bratero.smartscan.base.BaseActivity;

public class PlanActivity extends BaseActivity {
    private Drawable background;

    public static class Seat {
        public static final int VALID = 0;
        public static final int INVALID = 1;

        private Drawable background;
        private int x, y;
        private int status;
        private int rotation;

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
