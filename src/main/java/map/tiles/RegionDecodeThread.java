/*
 * Worker thread that takes TileRequests one at a time from a shared blocking queue, decodes each
 * request's region and passes each non-null bitmap to a DecodeListener on this thread. cancel sets
 * a flag and interrupts the thread, and the loop ends only when an interrupt arrives with that
 * flag set. setListener has to be called before the first decode, because the listener is called
 * without a null check.
 */
package map.tiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.util.concurrent.BlockingQueue;

class RegionDecodeThread extends Thread {
    private final BlockingQueue<TileRequest> queue;
    /**
     * One options object is reused for every decode; after construction only run changes it.
     */
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private final int maxDimension;
    private DecodeListener listener;
    private boolean cancelled = false;

    public RegionDecodeThread(BlockingQueue<TileRequest> queue) {
        this.queue = queue;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPreferQualityOverSpeed = false;
        maxDimension = map.util.GraphicsUtils.maxDimension();
    }

    public void cancel() {
        cancelled = true;
        this.interrupt();
    }

    @Override
    public void run() {
        while (true) {
            TileRequest request = null;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt without cancel leaves request null, and the loop waits on the queue
                // again.
                if ( cancelled ) {
                    break;
                }
            }

            if (request != null) {
                String key = request.getKey();
                // Turns the stored exponent into a power of two; exponent 3 gives inSampleSize 8.
                decodeOptions.inSampleSize = 1 << request.getSampleSize();

                BitmapRegionDecoder decoder = request.getDecoder();

                // Use the next power of two sample size that fits the region into the maximum dimension
                if (decoder.getHeight() > maxDimension
                        || decoder.getWidth() > maxDimension) {
                    double ratio = (double) Math.max(decoder.getHeight(),
                            decoder.getWidth())
                            / maxDimension;

                    int scale = (int) Math.ceil(ratio);
                    double exponent = Math.log(scale) / Math.log(2);
                    int sampleSize = (int) Math.pow(2, Math.ceil(exponent));
                    decodeOptions.inSampleSize = sampleSize;
                }

                try {
                    Bitmap bitmap = decoder.decodeRegion(request.getRegion(),
                            decodeOptions);

                    if (bitmap != null) {
                        listener.onBitmapDecoded(key, bitmap);
                    }
                } catch (OutOfMemoryError | IllegalArgumentException e) {
                    e.printStackTrace();
                    queue.clear();
                }
            }
        }
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    public interface DecodeListener {
        void onBitmapDecoded(String image, Bitmap region);
    }
}
