/*
 * Shows an image through one Matrix that both gestures change cumulatively. The scale detector's
 * callback scales it about the fingers' focus point, and onTouchEvent shifts it by a lone finger's
 * movement. Each change is reapplied with setImageMatrix.
 */
package ir.peltador;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

// Shows a picture full size: two fingers zoom it, one finger drags it.
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scale_detector;
    private float last_x, last_y;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scale_detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scale_detector.onTouchEvent(event);
        // A drag is skipped while a pinch is in progress. Its delta runs from the point stored by
        // the previous event, and every event updates that point, DOWN included, so a new drag
        // starts where the finger landed rather than where the last gesture ended.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scale_detector.isInProgress()) {
            matrix.postTranslate(event.getX() - last_x, event.getY() - last_y);
            setImageMatrix(matrix);
        }
        last_x = event.getX();
        last_y = event.getY();
        return true;
    }
}
