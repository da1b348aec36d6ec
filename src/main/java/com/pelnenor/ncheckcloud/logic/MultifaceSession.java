/*
 * Keeps one multi-face session in static fields shared by every caller, with no locking, so
 * callers must stay on one thread or lock outside. resetSession rebuilds the group persons from
 * GroupPersonStore. setCapturedImage starts the session with a new image. setIdentifiedRecords
 * matches the server's faces to those persons, crops each match and marks it for recording unless
 * its event is already recorded. The getters return the live collections, so changes made through
 * them change the session.
 */
package com.pelnenor.ncheckcloud.logic;

import android.graphics.Bitmap;

import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.commonutils.util.BitmapUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One multi-face session: the captured group image, the faces the server found in it, the persons
 * of the device group they were matched to, and the bypass comment for the location restriction.
 */
public class MultifaceSession {

    private static boolean isSessionStarted = false;
    private static Bitmap currentImage;
    private static boolean currentImageIdentified = false;
    private static String bypassComment = "";
    private static final List<GroupPerson> groupPersons = new ArrayList<>();
    /**
     * LinkedHashMap keeps the faces in the order the server listed them; an unmatched face maps to
     * null.
     */
    private static final Map<IdentifiedPersonView, GroupPerson> currentIdentificationMap = new LinkedHashMap<>();
    private static final List<IdentifiedPersonView> currentUnIdentificationFaces = new ArrayList<>();

    /**
     * Starts over with the persons of GroupPersonStore, none identified, and no image.
     */
    public static void resetSession() {
        isSessionStarted = false;
        currentImage = null;
        currentImageIdentified = false;
        bypassComment = "";
        currentIdentificationMap.clear();
        currentUnIdentificationFaces.clear();
        groupPersons.clear();
        // GroupPersonStore returns a copy, so a later store load does not change this session
        // until the next reset.
        for (Person person : GroupPersonStore.getGroupUsers()) {
            groupPersons.add(new GroupPerson(person));
        }
    }

    /**
     * A new image drops the previous image's matches and faces. The group persons keep their
     * identified flags, boxes and crops from earlier images.
     */
    public static void setCapturedImage(Bitmap image) {
        currentImage = image;
        currentImageIdentified = false;
        currentIdentificationMap.clear();
        currentUnIdentificationFaces.clear();
        isSessionStarted = true;
    }

    /**
     * Each face found in the image goes to the group person it was identified as; a face with no
     * such person is kept as an unidentified face, to be assigned by hand.
     */
    public static void setIdentifiedRecords(List<IdentifiedPersonView> identifiedPersons, Bitmap image) {
        currentIdentificationMap.clear();
        currentUnIdentificationFaces.clear();
        if (identifiedPersons != null) {
            for (IdentifiedPersonView face : identifiedPersons) {
                GroupPerson groupPerson = null;
                if (face.getPerson() != null) {
                    for (GroupPerson candidate : groupPersons) {
                        // Matching uses Person.equals, and the first equal group person wins.
                        if (face.getPerson().equals(candidate.getPerson())) {
                            groupPerson = candidate;
                            break;
                        }
                    }
                }
                if (groupPerson != null) {
                    groupPerson.setIdentified(face.getScore(), face.getTop(), face.getBottom(), face.getLeft(), face.getRight());
                    groupPerson.setIdentifiedImage(BitmapUtil.cropFace(image, face.getTop(), face.getBottom(), face.getRight(), face.getLeft()));
                    // A person whose event is already recorded still gets the new box and crop but
                    // is left unmarked.
                    groupPerson.setMarkedForRecording(!groupPerson.isEventRecorded());
                    face.setAssigned(true);
                } else {
                    currentUnIdentificationFaces.add(face);
                }
                // Unmatched faces also go into the map, with a null value. The map therefore holds
                // every face, while the list holds only the faces still to be assigned.
                currentIdentificationMap.put(face, groupPerson);
            }
        }
        // This is set even for a null or empty list: it means the image was processed, not that
        // anyone matched.
        currentImageIdentified = true;
    }

    /**
     * Counts persons identified in any image since the last reset, not only the current one,
     * because setCapturedImage leaves the flags set.
     */
    public static int getIdentifiedCount() {
        int count = 0;
        for (GroupPerson groupPerson : groupPersons) {
            if (groupPerson.isIdentified()) {
                count++;
            }
        }
        return count;
    }

    public static boolean isSessionStarted() {
        return isSessionStarted;
    }

    public static Bitmap getCurrentImage() {
        return currentImage;
    }

    public static boolean isCurrentImageIdentified() {
        return currentImageIdentified;
    }

    public static Map<IdentifiedPersonView, GroupPerson> getCurrentIdentificationMap() {
        return currentIdentificationMap;
    }

    public static List<IdentifiedPersonView> getCurrentUnIdentificationFaces() {
        return currentUnIdentificationFaces;
    }

    public static List<GroupPerson> getGroupPersons() {
        return groupPersons;
    }

    public static String getBypassComment() {
        return bypassComment;
    }

    public static void setBypassComment(String comment) {
        bypassComment = comment;
    }
}
