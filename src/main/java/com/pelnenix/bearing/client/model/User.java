package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in itself is not part of this app's core: it sets what this model holds.
 */
public class User {

    private static final User instance = new User();

    private String displayEmail;
    private boolean adminAtAppLevel;

    public static User getInstance() {
        return instance;
    }

    /**
     * Records the user that sign-in returned.
     */
    public void setSignedIn(String displayEmail, boolean adminAtAppLevel) {
        this.displayEmail = displayEmail;
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }
}
