/*
 * Simple XML mapping of a user read from standard server replies. Its getters convert on each
 * call: the modified date is parsed back to a Date by DateUtil and the photo is decoded from
 * Base64 to bytes. LoginName is the only value that can be set.
 */
package com.pelnenor.registrationutils.version4.bo;

import android.util.Base64;

import com.pelnenor.registrationutils.version4.bo.common.UserStatus;
import com.pelnenor.registrationutils.version4.util.DateUtil;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A user of the standard server. Dates are kept as the server's "yyyy-MM-ddTHH:mm:ss" text and the
 * photo as Base64 text, the way the server writes them.
 */
@Root(name = "User", strict = false)
@Namespace(reference = "NCheck.Core.Model")
public class User {

    /**
     * Element names are the field names, so each capitalised name must match the server's XML
     * exactly; renaming a field changes what is read.
     */
    @Element(required = false)
    private String SystemId;
    @Element(required = false)
    private String CreatedDate;
    @Element(required = false)
    private long CustomerId;
    @Element(required = false)
    private boolean DisablePassword;
    @Element(required = false)
    private String EmailAddress;
    @Element(required = false)
    private String FirstName;
    @Element(required = false)
    private String LastName;
    @Element(required = false)
    private String LoginName;
    @Element(required = false)
    private long LongField1;
    @Element(required = false)
    private long LongField2;
    @Element(required = false)
    private long LongField3;
    @Element(required = false)
    private long LongField4;
    @Element(required = false)
    private long LongField5;
    @Element(required = false)
    private String ModifiedDate;
    @Element(required = false)
    private String Photo;
    @Element(required = false)
    private UserStatus Status;
    @Element(required = false)
    private String StringField1;
    @Element(required = false)
    private String StringField2;
    @Element(required = false)
    private String StringField3;
    @Element(required = false)
    private String StringField4;
    @Element(required = false)
    private String StringField5;
    @Element(required = false)
    private long UserId;

    public long getUserId() {
        return UserId;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLoginName(String loginName) {
        this.LoginName = loginName;
    }

    public Date getModifiedDate() {
        // A missing ModifiedDate gives null without calling DateUtil; the Date is parsed again on
        // every call.
        return ModifiedDate == null ? null : DateUtil.getDate(ModifiedDate);
    }

    public UserStatus getStatus() {
        return Status;
    }

    public byte[] getPhoto() {
        // Both a missing photo and an empty one give null, so callers only need to test for null;
        // text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return Photo == null || Photo.isEmpty() ? null : Base64.decode(Photo, Base64.DEFAULT);
    }
}
