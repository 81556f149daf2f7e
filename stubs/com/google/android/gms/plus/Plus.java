/*
 * Stand-in for Google+ sign-in in Play services (play-services-plus is not served): the current
 * person is the signed-in account while the client is connected.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client != null && client.isConnected() ? new Person(client.getAccount()) : null;
        }
    }
}
