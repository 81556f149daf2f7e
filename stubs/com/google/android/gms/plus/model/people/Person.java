/*
 * Stand-in for a Google+ person: the signed-in account, its name as display name and id. It has no
 * profile page or photo here.
 */
package com.google.android.gms.plus.model.people;

import android.accounts.Account;

public class Person {

    private final Account mAccount;

    public Person(Account account) {
        mAccount = account;
    }

    public String getDisplayName() {
        return mAccount.name;
    }

    public String getId() {
        return mAccount.name;
    }

    public String getUrl() {
        return null;
    }

    public Image getImage() {
        return new Image();
    }

    public static class Image {
        public String getUrl() {
            return null;
        }
    }
}
