/*
 * Stand-in for a face detector, shared by the face stand-ins (Face++ cloud, face server and box,
 * the host's android.media.FaceDetector). No face detector is served as a package here, so this is
 * a plain rule on the image: a face is a connected region of at least 100 skin-coloured pixels
 * (the RGB skin rule of Kovac et al.); two faces are as alike as their mean colours are near.
 */
package facepp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public final class SkinFaces {
    /** One face: bounding box and mean colour of its region. */
    public static final class Face {
        public int left, top, right, bottom, pixels;
        public double r, g, b;

        public int width() {
            return right - left + 1;
        }
    }

    private SkinFaces() {
    }

    static boolean skin(int c) {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        return r > 95 && g > 40 && b > 20 && r - Math.min(g, b) > 15 && r - g > 15 && r > b;
    }

    /** Faces in ARGB pixels, largest first. */
    public static List<Face> find(int[] px, int w, int h) {
        List<Face> faces = new ArrayList<>();
        boolean[] seen = new boolean[px.length];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || !skin(px[start])) continue;
            Face f = new Face();
            f.left = f.right = start % w;
            f.top = f.bottom = start / w;
            seen[start] = true;
            todo.push(start);
            while (!todo.isEmpty()) {
                int p = todo.pop(), x = p % w, y = p / w, c = px[p];
                f.pixels++;
                f.r += c >> 16 & 255;
                f.g += c >> 8 & 255;
                f.b += c & 255;
                f.left = Math.min(f.left, x);
                f.right = Math.max(f.right, x);
                f.top = Math.min(f.top, y);
                f.bottom = Math.max(f.bottom, y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, y < h - 1 ? p + w : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && skin(px[q])) {
                        seen[q] = true;
                        todo.push(q);
                    }
                }
            }
            if (f.pixels >= 100) {
                f.r /= f.pixels;
                f.g /= f.pixels;
                f.b /= f.pixels;
                faces.add(f);
            }
        }
        faces.sort((a, b) -> b.pixels - a.pixels);
        return faces;
    }

    /** Faces in an encoded image (JPEG, PNG); IOException when it is no image. */
    public static List<Face> find(byte[] image) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
        if (img == null) throw new IOException("not an image");
        int w = img.getWidth(), h = img.getHeight();
        return find(img.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /** Likeness 0..100: 100 less the distance of the two mean colours. */
    public static double confidence(Face a, Face b) {
        double d = Math.sqrt((a.r - b.r) * (a.r - b.r) + (a.g - b.g) * (a.g - b.g) + (a.b - b.b) * (a.b - b.b));
        return Math.max(0, Math.round((100 - d) * 1000) / 1000.0);
    }
}
