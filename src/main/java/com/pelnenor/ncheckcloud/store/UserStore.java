/*
 * Holds process-wide static lists of persons and user groups, created empty and non-null when the
 * class loads; the fields are public and can be reassigned.
 */
package com.pelnenor.ncheckcloud.store;

import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.bo.UserGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Store that holds users and user groups.
 */
public class UserStore {

	public static List<Person> users;
	public static List<UserGroup> userGroups;

	static {
		users = new ArrayList<>();
		userGroups = new ArrayList<>();
	}

}
