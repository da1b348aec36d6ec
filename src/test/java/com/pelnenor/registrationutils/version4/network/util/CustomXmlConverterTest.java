/*
 * Checks how CustomXmlConverter reads the Code/ReturnValue envelope into an NCheckServiceObject.
 * The read helper wraps an XML string in an HttpInputMessage with an XML content type and asks the
 * converter for NCheckServiceObject. With the one-argument constructor the envelope is the
 * document root. With WRAPPED formats and "VerifyUser" it sits inside
 * VerifyUserResponse/VerifyUserResult. The tests also show that a failure code leaves the value
 * unread and that a non-XML body raises an exception instead of giving an empty reply.
 */
package com.pelnenor.registrationutils.version4.network.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnenor.ncheck_personal.dataService.bo.util.TaskEnrollEventData;
import com.pelnenor.registrationutils.version4.bo.GeoLocation;
import com.pelnenor.registrationutils.version4.bo.util.NCheckServiceObject;
import com.pelnenor.registrationutils.version4.bo.util.ReturnCode;
import com.pelnenor.registrationutils.version4.bo.util.TaskEnrollmentStatusCode;
import com.pelnenor.registrationutils.version4.bo.view.ActiveUserView;

import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The &lt;Code&gt;/&lt;ReturnValue&gt; envelope of the standard server, bare and wrapped. */
public class CustomXmlConverterTest {

    /**
     * Builds a fresh message whose body is the UTF-8 bytes of the given XML and casts the
     * converter's result back to NCheckServiceObject.
     */
    private static NCheckServiceObject<?> read(CustomXmlConverter converter, String xml) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_XML);
        return (NCheckServiceObject<?>) converter.read(NCheckServiceObject.class, new HttpInputMessage() {
            public HttpHeaders getHeaders() {
                return headers;
            }

            public InputStream getBody() {
                // A new stream is made on each call, so every read of the body starts at its first
                // byte.
                return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void bareReplyReadsTheReturnValueUnderTheRoot() throws Exception {
        // ActiveUserView is the type the ReturnValue element is read into. The nested
        // AllRestrictedLocations/GeoLocation elements become a list of GeoLocation objects.
        NCheckServiceObject<?> reply = read(new CustomXmlConverter(ActiveUserView.class),
                "<NCheckServiceObject><Code>Ok</Code><ReturnValue><AllRestrictedLocations><GeoLocation>"
                        + "<AllowBypass>true</AllowBypass><Lat>6.9</Lat><Lon>79.8</Lon><RestrictedRadius>150</RestrictedRadius>"
                        + "</GeoLocation></AllRestrictedLocations><FirstName>Ann</FirstName><_isOnline>true</_isOnline>"
                        + "<LastEventId>1</LastEventId><LastLogTime>2024-03-05T08:10:00</LastLogTime><TaskId>-1</TaskId>"
                        + "<UserId>7</UserId></ReturnValue></NCheckServiceObject>");

        assertEquals(ReturnCode.Ok, reply.getCode());
        ActiveUserView user = (ActiveUserView) reply.getValue();
        assertEquals(7, user.getUserId());
        assertEquals(1, user.getLastEventId());
        GeoLocation location = user.getAllRestrictedLocations().get(0);
        assertEquals(150, location.getRestrictedRadius());
        // A delta of 0 requires the parsed longitude to be exactly 79.8.
        assertEquals(79.8, location.getLon(), 0);
    }

    @Test
    public void wrappedReplyReadsCodeAndValueInsideTheResultElement() throws Exception {
        // The name "VerifyUser" with WRAPPED matches the reply's VerifyUserResponse root and its
        // VerifyUserResult child, which hold the Code and ReturnValue pair.
        NCheckServiceObject<?> reply = read(new CustomXmlConverter(TaskEnrollEventData.class, XmlFormat.WRAPPED, XmlFormat.WRAPPED, "VerifyUser", null, null),
                "<VerifyUserResponse><VerifyUserResult><Code>Ok</Code><ReturnValue><Events><Event><EventId>2</EventId></Event></Events>"
                        + "<Status>EnrolledForEvent</Status><WorkHoursSec><long>60</long><long>120</long><long>180</long></WorkHoursSec>"
                        + "</ReturnValue></VerifyUserResult></VerifyUserResponse>");

        TaskEnrollEventData data = (TaskEnrollEventData) reply.getValue();
        assertEquals(TaskEnrollmentStatusCode.EnrolledForEvent, data.getStatus());
        assertEquals(2, data.getEvents().get(0).getEventId());
        // The repeated long children of WorkHoursSec are read in order into an array: 60, 120,
        // 180, so index 2 is 180.
        assertEquals(180, data.getWorkHoursSec()[2]);
    }

    @Test
    public void failureCodeIsKeptAndTheValueIsNotRead() throws Exception {
        // The ReturnValue element here is well formed. A null value therefore comes from the
        // DeviceNotFound code, not from bad content.
        NCheckServiceObject<?> reply = read(new CustomXmlConverter(TaskEnrollEventData.class, XmlFormat.WRAPPED, XmlFormat.WRAPPED, "VerifyUser", null, null),
                "<VerifyUserResponse><VerifyUserResult><Code>DeviceNotFound</Code><ReturnValue><Status>EnrolledForEvent</Status>"
                        + "</ReturnValue></VerifyUserResult></VerifyUserResponse>");

        assertEquals(ReturnCode.DeviceNotFound, reply.getCode());
        assertNull(reply.getValue());
    }

    @Test(expected = HttpMessageNotReadableException.class)
    public void unreadableReplyIsAnErrorAndNotAnEmptyResult() throws Exception {
        // The body is HTML, and not even closed, so it cannot be read as the envelope; the test
        // expects HttpMessageNotReadableException.
        read(new CustomXmlConverter(ActiveUserView.class), "<html><body>Service Unavailable</body>");
    }
}
