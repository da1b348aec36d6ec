package com.pelnenor.ncheckcloud.logic;

import com.pelnenor.commonutils.bo.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * The persons of the device group, as last loaded from the server (DataService.getDeviceGroupUsers).
 */
public class GroupPersonStore {

    private static final List<Person> groupUsers = new ArrayList<>();

    public static synchronized void loadData(List<Person> persons) {
        groupUsers.clear();
        if (persons != null) {
            groupUsers.addAll(persons);
        }
    }

    public static synchronized List<Person> getGroupUsers() {
        return new ArrayList<>(groupUsers);
    }
}
