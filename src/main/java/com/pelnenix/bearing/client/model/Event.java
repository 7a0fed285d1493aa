package com.pelnenix.bearing.client.model;

import androidx.annotation.Nullable;

/**
 * The event that the user selected.
 */
public class Event {

    private static String selectedEventOid;

    /**
     * @return The oid of the selected event, or null when none is selected.
     */
    @Nullable
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(@Nullable String eventOid) {
        selectedEventOid = eventOid;
    }
}
