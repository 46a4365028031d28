/*
 * Stand-in for the device's native face finder behind android.media.FaceDetector, which the host
 * (Robolectric) lacks: faces are those facepp.SkinFaces finds in the bitmap; the eyes' midpoint is
 * the middle of the face, a quarter of its width from each eye. Declared in robolectric.properties.
 */
package host;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import facepp.SkinFaces;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private List<SkinFaces.Face> found = new ArrayList<>();

    @Implementation
    protected int fft_initialize(int width, int height, int maxFaces) {
        return 0;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        found = SkinFaces.find(px, w, h);
        return found.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        SkinFaces.Face f = found.get(i);
        ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        ReflectionHelpers.setField(face, "mMidPointX", (f.left + f.right) / 2f);
        ReflectionHelpers.setField(face, "mMidPointY", (f.top + f.bottom) / 2f);
        ReflectionHelpers.setField(face, "mEyesDist", f.width() / 4f);
    }

    @Implementation
    protected void fft_destroy() {
    }
}
