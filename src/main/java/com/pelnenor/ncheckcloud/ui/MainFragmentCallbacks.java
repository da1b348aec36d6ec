/*
 * Declares the calls a main-screen fragment makes on its host: updating or hiding work hours and
 * person status, starting a location service, toggling or hiding navigation, opening an
 * appointment, reporting a device update.
 */
package com.pelnenor.ncheckcloud.ui;

import com.pelnenor.commonutils.bo.EventType;
import com.pelnenor.commonutils.bo.RestrictedLocation;

import java.util.Collection;

public interface MainFragmentCallbacks {
  void updateWorkHours(
          Long checkInTime,
          long workHours,
          long elapsedSinceCheckIn,
          long serverWorked,
          EventType eventType
  );

  void hideWorkHours(boolean isV4Registration);

  void updatePersonStatusView(EventType newEventType);

  void startLocationService(Collection<RestrictedLocation> restrictedLocations);

  void toggleMainNavigationBar();

  void hideMainNavigationBar();

  void openAppointment(long appointmentId);

  void deviceUpdateReceived();
}
