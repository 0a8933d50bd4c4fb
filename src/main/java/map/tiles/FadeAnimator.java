/*
 * Holds a fade alpha, a drawing matrix and the time of the last step; fadeIn and fadeOut move
 * alpha in proportion to the time since the previous step, so a full 0 to 255 change spans about
 * 600 ms.
 */
package map.tiles;

import android.graphics.Matrix;

public class FadeAnimator {

    private int alpha = 0; //0(Transparent) - 255(Solid)
    private Matrix matrix;
    private long lastUpdate = 0;

    public FadeAnimator() {
    }

    private int computeAlphaDelta() {
        // The first step after lastUpdate is zero changes nothing and only records the time.
        if (lastUpdate == 0) { //ignore first frame
            return 0;
        }

        long millisElapsed = System.currentTimeMillis() - lastUpdate;
        // With 30 ms elapsed, maxFramed is 20 and the delta is round(12.75) = 13; with 0 ms the
        // division gives infinity and the delta is 0.
        float maxFramed = 600.0F / millisElapsed;
        int delta = Math.round(255.0F / maxFramed);

        return delta;
    }

    public void fadeOut() {
        int delta = computeAlphaDelta();

        alpha -= Math.max(0, delta);
        lastUpdate = System.currentTimeMillis();
    }
    public void fadeIn() {
        int delta = computeAlphaDelta();

        alpha += Math.min(delta, 255);
        lastUpdate = System.currentTimeMillis();
    }

    public int getAlpha() {
        return alpha;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setMatrix(Matrix matrix) {
        // Stores a copy, so later changes to the caller's matrix do not affect this animator.
        this.matrix = new Matrix(matrix);
    }


}
