package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * The show on air, from the home-page API's "widget_onair" article.
 */
public class OnAir extends RealmObject {

    /**
     * Realm-managed like the other models. On a managed object the setters must run inside a Realm
     * write transaction.
     */
    private String name;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
