/*
 * Shows a bitmap fitted and centred in the view and draws a dashed corner frame around each face
 * from the current multi-face identification session: green when the person matches, red when no
 * person is assigned on either side, yellow when they differ. setBitmap must be called first,
 * because it clears every face list and setAgeDetectionDetails builds frames only while a bitmap
 * is set. setAgeDetectionDetails sorts the session map into three person-view lists, and initFaces
 * turns each list into Face objects. drawBitmap works out the fit as a BitmapScales, and
 * calculateFaceCircle uses it to place each frame. onDraw repeats that placement for the view's
 * own size on every draw.
 */
package com.pelnenor.ncheckcloud.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenor.commonutils.bo.IdentifiedPersonView;
import com.pelnenor.commonutils.bo.Person;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaceDetectView extends View {

    private static final String LOG_TAG = FaceDetectView.class.getSimpleName();

    /**
     * The three paints differ only in colour; updateStrokeSize in drawGraphics replaces their
     * stroke width of 3 on each draw.
     */
    private final Paint mFacePaint;
    private final Paint mFaceUnIdentifiedPaint;
    private final Paint mFaceDifferentIdentifiedPaint;
    /**
     * These Face lists are built by initFaces from the matching person-view lists below. They are
     * null until setAgeDetectionDetails runs with a bitmap set, and setBitmap sets them back to
     * null.
     */
    private List<Face> mFaces;
    private List<Face> mUnIdentifiedFaces;
    private List<Face> mDifferentIdentifiedFaces;
    /**
     * These person views are sorted by setAgeDetectionDetails and kept until initFaces wraps each
     * one in a Face.
     */
    private List<IdentifiedPersonView> mDetectedFaces;
    private List<IdentifiedPersonView> nonDetectedFaces;
    private List<IdentifiedPersonView>  differentAssignedFaces;
    /**
     * This is the fit from the most recent onDraw that had a bitmap; onDraw reuses it to place
     * every face for that frame.
     */
    private BitmapScales currentBitmapScale;
    private Bitmap mBitmap;

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFacePaint.setColor(Color.GREEN);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(3);
        // The dash pattern is 55 pixels drawn, 10 skipped, phase 1, so a corner segment longer
        // than 55 pixels shows a gap.
        mFacePaint.setPathEffect(new DashPathEffect(new float[]{55, 10}, 1));
        mFacePaint.setStrokeCap(Paint.Cap.ROUND);
        mFacePaint.setStrokeJoin(Paint.Join.ROUND);

        mFaceUnIdentifiedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFaceUnIdentifiedPaint.setColor(Color.RED);
        mFaceUnIdentifiedPaint.setStyle(Paint.Style.STROKE);
        mFaceUnIdentifiedPaint.setStrokeWidth(3);
        mFaceUnIdentifiedPaint.setPathEffect(new DashPathEffect(new float[]{55, 10}, 1));
        mFaceUnIdentifiedPaint.setStrokeCap(Paint.Cap.ROUND);
        mFaceUnIdentifiedPaint.setStrokeJoin(Paint.Join.ROUND);

        mFaceDifferentIdentifiedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFaceDifferentIdentifiedPaint.setColor(Color.YELLOW);
        mFaceDifferentIdentifiedPaint.setStyle(Paint.Style.STROKE);
        mFaceDifferentIdentifiedPaint.setStrokeWidth(3);
        mFaceDifferentIdentifiedPaint.setPathEffect(new DashPathEffect(new float[]{55, 10}, 1));
        mFaceDifferentIdentifiedPaint.setStrokeCap(Paint.Cap.ROUND);
        mFaceDifferentIdentifiedPaint.setStrokeJoin(Paint.Join.ROUND);

    }

    /**
     * A face is green when it has a person and either no group person or an equal one. It is red
     * when neither side has a person. It is yellow when only the group side has a person or the
     * two persons differ.
     */
    public void setAgeDetectionDetails() {
        List<IdentifiedPersonView> detectedFaces = new ArrayList<>();
        List<IdentifiedPersonView> nonDetectedFaces = new ArrayList<>();
        List<IdentifiedPersonView> differentAssignedFaces = new ArrayList<>();
        for (Map.Entry<IdentifiedPersonView, GroupPerson> entry : MultifaceSession.getCurrentIdentificationMap().entrySet()) {
            if (entry.getKey().getPerson() != null) {
                // A null group value with a known person still counts as matched, so only a
                // differing non-null group person makes the face yellow.
                if (entry.getValue() == null || entry.getKey().getPerson().equals(entry.getValue().getPerson())) {
                    detectedFaces.add(entry.getKey());
                } else {
                    differentAssignedFaces.add(entry.getKey());
                }
            } else {
                if (entry.getValue() == null) {
                    nonDetectedFaces.add(entry.getKey());
                } else {
                    differentAssignedFaces.add(entry.getKey());
                }
            }
        }

        mDetectedFaces = detectedFaces;
        this.nonDetectedFaces = nonDetectedFaces;
        this.differentAssignedFaces = differentAssignedFaces;

        // When no bitmap is set, initFaces does nothing and no frames appear, so call setBitmap
        // before this method.
        initFaces();
        invalidate();
    }

    private void initFaces() {
        if (mBitmap != null) {
            // The off-screen canvas is the bitmap's own size, so drawBitmap returns scale 1 with
            // no shift. These first circles are in bitmap pixels, and onDraw recomputes them for
            // the view.
            Bitmap tempBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), mBitmap.getConfig());
            Canvas tempCanvas = new Canvas(tempBitmap);
            BitmapScales bitmapScales = drawBitmap(tempCanvas);

            mFaces = new ArrayList<>();
            if (this.mDetectedFaces != null && this.mDetectedFaces.size() > 0) {
                for (IdentifiedPersonView detectedFace : this.mDetectedFaces) {
                    Face face = new Face();
                    Face.setSkyFace(face, detectedFace);
                    calculateFaceCircle(bitmapScales, face);
                    mFaces.add(face);
                }
            }

            mUnIdentifiedFaces = new ArrayList<>();
            if (this.nonDetectedFaces != null && this.nonDetectedFaces.size() > 0) {
                for (IdentifiedPersonView nonDetectedFace : this.nonDetectedFaces) {
                    Face face = new Face();
                    Face.setSkyFace(face, nonDetectedFace);
                    calculateFaceCircle(bitmapScales, face);
                    mUnIdentifiedFaces.add(face);
                }
            }

            mDifferentIdentifiedFaces = new ArrayList<>();
            if (this.differentAssignedFaces != null && this.differentAssignedFaces.size() > 0) {
                for (IdentifiedPersonView differentAssignedFace : this.differentAssignedFaces) {
                    Face face = new Face();
                    Face.setSkyFace(face, differentAssignedFace);
                    calculateFaceCircle(bitmapScales, face);
                    mDifferentIdentifiedFaces.add(face);
                }
            }
        }
    }

    /**
     * Scales the bitmap by the smaller of the two size ratios so that it fits whole, centres it
     * along the axis with spare room, and returns the scale and shift that face placement needs.
     */
    private BitmapScales drawBitmap(Canvas canvas) {
        BitmapScales bitmapScales = new BitmapScales();
        final double cWidth = canvas.getWidth();
        final double cHeight = canvas.getHeight();
        final double bWidth = mBitmap.getWidth();
        final double bHeight = mBitmap.getHeight();
        final double wRatio = cWidth / bWidth;
        final double hRatio = cHeight / bHeight;
        final double ratio = Math.min(wRatio, hRatio);

        final double dx, dy;
        // The smaller ratio fixes the scale; the other axis has spare room and is centred.
        // Example: canvas 1080x1920 with bitmap 2048x1536 gives wRatio 0.527 and hRatio 1.25, so
        // dx is 0 and the bitmap is 810 pixels tall.
        if (wRatio < hRatio) {
            dx = 0;
            // The int cast applies before the division, so the half is truncated: (1920 - 810)
            // gives 1110, and 1110 / 2 makes dy 555.
            dy = (int) (cHeight - bHeight * ratio) / 2;
        } else {
            dx = (int) (cWidth - bWidth * ratio) / 2;
            dy = 0;
        }
        // The destination rect's width and height, truncated to ints, become the scaled image
        // size.
        Rect rectDst = new Rect((int) dx, (int) dy, (int) (bWidth * ratio + dx), (int) (bHeight * ratio + dy));
        bitmapScales.setScale(ratio);
        bitmapScales.setShiftX(dx);
        bitmapScales.setShiftY(dy);
        bitmapScales.setScaledImageWidth(rectDst.width());
        bitmapScales.setScaledImageHeight(rectDst.height());
        canvas.drawBitmap(mBitmap, null, rectDst, null);
        return bitmapScales;
    }

    /**
     * Treats the person view's edge values as percentages of the bitmap's width and height, then
     * scales them to canvas pixels and adds the centring shift.
     */
    private void calculateFaceCircle(BitmapScales bitmapScales, Face face) {
        // The result is pixels per percent. Example: width 2048 at scale 0.5 gives 10.24, so a
        // left of 20 and a right of 30 put the centre at 25 * 10.24 = 256 pixels plus shiftX.
        final double bitmapWidth = mBitmap.getWidth() * bitmapScales.getScale() / 100;
        final double bitmapHeight = mBitmap.getHeight() * bitmapScales.getScale() / 100;
        IdentifiedPersonView ri = Face.getSkyFace(face);
        float centerX = (float) ((ri.getLeft() + ((ri.getRight() - ri.getLeft()) / 2.0F)) * bitmapWidth + bitmapScales.getShiftX());
        float centerY = (float) ((ri.getTop() + ((ri.getBottom() - ri.getTop()) / 2.0F)) * bitmapHeight + bitmapScales.getShiftY());
        // The radius is two thirds of the face's larger side in pixels, so the square frame of
        // side 2r is four thirds of that side. A face 102.4 pixels wide gives r of about 68.3.
        float r = (float) Math.max((ri.getRight() - ri.getLeft()) * bitmapWidth, (ri.getBottom() - ri.getTop()) * bitmapHeight) * 2.0F / 3.0F;
        face.setFaceCircleCenterX(centerX);
        face.setFaceCircleCenterY(centerY);
        face.setFaceCircleRadius(r);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a bitmap, currentBitmapScale keeps its previous value.
        if (mBitmap != null) {
            currentBitmapScale = drawBitmap(canvas);
        }
        // Circles are recomputed on every draw because the fit depends on the canvas size. Lists
        // drawn later paint over earlier ones, so yellow frames cover red ones and red cover
        // green.
        if (mFaces != null) {
            for (Face face : mFaces) {
                calculateFaceCircle(currentBitmapScale, face);
            }
            drawGraphics(canvas, mFaces, mFacePaint);
        }

        if (mUnIdentifiedFaces != null) {
            for (Face face : mUnIdentifiedFaces) {
                calculateFaceCircle(currentBitmapScale, face);
            }
            drawGraphics(canvas, mUnIdentifiedFaces, mFaceUnIdentifiedPaint);
        }

        if (mDifferentIdentifiedFaces != null) {
            for (Face face : mDifferentIdentifiedFaces) {
                calculateFaceCircle(currentBitmapScale, face);
            }
            drawGraphics(canvas, mDifferentIdentifiedFaces, mFaceDifferentIdentifiedPaint);
        }
    }


    /**
     * Draws the corner segments of a square frame around each face.
     */
    private void drawGraphics(Canvas canvas, List<Face> faces, Paint paint) {
        if (faces != null) {
            // Stroke width depends on the size of this list only.
            updateStrokeSize(paint, faces);
            for (Face face : faces) {
                float r = Face.getFaceCircleRadiusOf(face);
                float centerX = Face.getFaceCircleCenterX(face);
                float centerY = Face.getFaceCircleCenterY(face);
                // The frame is a square of side 2r centred on the face circle.
                float left = centerX - r;
                float top = centerY - r;
                float right = centerX + r;
                float bottom = centerY + r;
                // For each side, only the quarter next to each corner is drawn, leaving the middle
                // half open. Example: centre 100 and r 40 draw the top edge from 60 to 80 and from
                // 120 to 140.
                canvas.drawLine(left, top, (left + centerX) / 2, top, paint);
                canvas.drawLine((centerX + right) / 2, top, right, top, paint);
                canvas.drawLine(right, top, right, (top + centerY) / 2, paint);
                canvas.drawLine(right, (centerY + bottom) / 2, right, bottom, paint);
                canvas.drawLine(right, bottom, (centerX + right) / 2, bottom, paint);
                canvas.drawLine((left + centerX) / 2, bottom, left, bottom, paint);
                canvas.drawLine(left, bottom, left, (centerY + bottom) / 2, paint);
                canvas.drawLine(left, (top + centerY) / 2, left, top, paint);
            }
        }
    }


    /**
     * Hit test the faces by coordinates. Returns the person view of the first
     * face that is hit, or null if none is.
     */
    private IdentifiedPersonView hitTest(float x, float y) {
        // Red faces are checked first, then yellow, then green, so where frames overlap the
        // earlier group wins.
        if (mUnIdentifiedFaces != null) {
            for (Face f : mUnIdentifiedFaces) {
                // The touch point is truncated to ints and tested against the frame's square
                // bounds, not the circle.
                if (f.isHit((int) x, (int) y)) {
                    return Face.getSkyFace(f);
                }
            }
        }

        if (mDifferentIdentifiedFaces != null) {
            for (Face f : mDifferentIdentifiedFaces) {
                if (f.isHit((int) x, (int) y)) {
                    return Face.getSkyFace(f);
                }
            }
        }


        if (mFaces != null) {
            for (Face f : mFaces) {
                if (f.isHit((int) x, (int) y)) {
                    return Face.getSkyFace(f);
                }
            }
        }
        return null;
    }


    private void updateStrokeSize(Paint facePaint, List<Face> faces) {
        // Five or fewer faces get width 5, six to twelve get 4, and more than twelve get 3.
        int size = 5;
        if (faces.size() > 5 && faces.size() <= 12) {
            size = 4;
        } else if (faces.size() > 12) {
            size = 3;

        }
        // The width is set on the shared paint, so it stays until the next call.
        facePaint.setStrokeWidth(size);
    }

    /**
     * Sets the background bitmap, scaling it down to at most 2048 pixels per side,
     * and clears the previous face detections.
     */
    public void setBitmap(Bitmap bitmap) {
        // Shrinks the longer side to 2048 and scales the other side with integer arithmetic to
        // keep the aspect ratio. Example: 4000x3000 becomes 2048x1536; a square image falls to the
        // else branch and becomes 2048x2048.
        if (bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048) {
            int aspectWidth = 2048;
            int aspectHeight = 2048;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                aspectHeight = bitmap.getHeight() * aspectWidth / bitmap.getWidth();
            } else {
                aspectWidth = bitmap.getWidth() * aspectHeight / bitmap.getHeight();
            }
            // With the filter flag false, no bilinear filtering is applied while scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, aspectWidth, aspectHeight, false);
        }
        mBitmap = bitmap;
        // Old frames were placed for the previous image, so every face list is cleared. Faces must
        // be supplied again through setAgeDetectionDetails.
        mDetectedFaces = null;
        mFaces = null;
        nonDetectedFaces = null;
        mUnIdentifiedFaces = null;
        differentAssignedFaces = null;
        mDifferentIdentifiedFaces = null;
        invalidate();
    }

    /**
     * BitmapScales carries one fit result from drawBitmap: the scale factor and the x and y shifts
     * that centre the image, plus the scaled image size.
     */
    class BitmapScales {
        private double scale;
        private double scaledImageHeight;
        private double scaledImageWidth;
        private double shiftX;
        private double shiftY;

        double getScale() {
            return scale;
        }

        public double getScaledImageHeight() {
            return scaledImageHeight;
        }

        public double getScaledImageWidth() {
            return scaledImageWidth;
        }

        double getShiftX() {
            return shiftX;
        }

        double getShiftY() {
            return shiftY;
        }

        void setScale(double scale) {
            this.scale = scale;
        }

        void setScaledImageHeight(double scaledImageHeight) {
            this.scaledImageHeight = scaledImageHeight;
        }

        void setScaledImageWidth(double scaledImageWidth) {
            this.scaledImageWidth = scaledImageWidth;
        }

        void setShiftX(double shiftX) {
            this.shiftX = shiftX;
        }

        void setShiftY(double shiftY) {
            this.shiftY = shiftY;
        }
    }

    /**
     * A Face pairs a person view with its frame geometry in canvas pixels, which
     * calculateFaceCircle rewrites whenever the fit changes.
     */
    public class Face {

        private float faceCircleRadius;
        private float faceCircleCenterX;
        private float faceCircleCenterY;
        private IdentifiedPersonView skyFace;

        /**
         * These static accessors take the Face to read as an argument rather than using this.
         */
        static float getFaceCircleCenterX(Face self) {
            return self.faceCircleCenterX;
        }

        static float getFaceCircleCenterY(Face self) {
            return self.faceCircleCenterY;
        }

        static float getFaceCircleRadiusOf(Face self) {
            return self.faceCircleRadius;
        }

        static IdentifiedPersonView getSkyFace(Face self){
            return self.skyFace;
        }

        static void setSkyFace(Face self, IdentifiedPersonView skyFace) {
            self.skyFace = skyFace;
        }

        public float getFaceCircleRadius() {
            return faceCircleRadius;
        }

        /**
         * Needs a person with a non-empty first and last name.
         */
        public String getName() {
            Person person = skyFace.getPerson();
            // A first name longer than five characters becomes its first three characters followed
            // by "..". The last name's first letter is then appended with no space, so a
            // nine-letter first name gives six characters in all.
            return (person.getFirstName().length() > 5 ? person.getFirstName().substring(0, 3) + ".." : person.getFirstName()) + person.getLastName().substring(0, 1);
        }

        /**
         * The test uses strict inequalities against the square of side 2r, so a point exactly on
         * the frame edge is not a hit.
         */
        public boolean isHit(int x, int y) {
            return x < faceCircleCenterX + faceCircleRadius &&
                    x > faceCircleCenterX - faceCircleRadius &&
                    y < faceCircleCenterY + faceCircleRadius &&
                    y > faceCircleCenterY - faceCircleRadius;
        }

        public void setFaceCircleCenterX(float faceCircleCenterX) {
            this.faceCircleCenterX = faceCircleCenterX;
        }

        public void setFaceCircleCenterY(float faceCircleCenterY) {
            this.faceCircleCenterY = faceCircleCenterY;
        }

        public void setFaceCircleRadius(float faceCircleRadius) {
            this.faceCircleRadius = faceCircleRadius;
        }

    }
}
