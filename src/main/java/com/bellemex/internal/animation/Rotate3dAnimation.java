package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the X, Y or Z axis between two specified
 * angles. This animation also adds a translation on the Z axis (depth).
 */
public class Rotate3dAnimation extends Animation {

    public enum ReferenceAxis {
        XDirection, YDirection, ZDirection
    }

    private final float fromDegrees, toDegrees;
    /**
     * Not final because initialize replaces both with the view's centre.
     */
    private float centerX, centerY;
    private final float depthZ;
    private final boolean reverse;
    /**
     * Created in initialize, which the framework calls before applyTransformation.
     */
    private Camera camera;
    private final ReferenceAxis referenceAxis;

    /**
     * 
     * Creates a new 3D rotation on the given reference axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The rotation
     * is performed around a center point on the 2D space, defined by a pair of
     * X and Y coordinates, called centerX and centerY.
     * 
     * @param fromDegrees
     *            The start angle of the 3D rotation
     * @param toDegrees
     *            The end angle of the 3D rotation
     * @param centerX
     *            The abscissa of the center of the ad view
     * @param centerY
     *            The ordinate of the center of the ad view
     * @param depthZ
     *            The depthZ of the center of rotation
     * @param reverse
     *            Determines if the animation is being run forward or backward.
     * @param referenceAxis
     *            The axis to rotate on
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse, ReferenceAxis referenceAxis) {

        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
        this.referenceAxis = referenceAxis;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear in interpolated time. For example, 0 to -360 at time 0.25 gives -90 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame starting from an untransformed camera, so translations
        // and rotations do not build up across frames.
        camera.save();
        // In reverse, depth grows from 0 to depthZ; otherwise it shrinks from depthZ to 0.
        if (this.reverse) {
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }

        // Checks the current rotation axis and delegates the calculations to
        // camera class.
        switch (this.referenceAxis) {
            case XDirection:
                camera.rotateX(degrees);
                break;
            case YDirection:
                camera.rotateY(degrees);
                break;
            case ZDirection:
                camera.rotateZ(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the origin to the centre and back makes the rotation pivot on the centre instead
        // of the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before widening to float. For example, width 101 gives 50.0.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }
}
