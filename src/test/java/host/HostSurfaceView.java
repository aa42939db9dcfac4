package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's surface: a SurfaceView whose holder hands out a canvas over a bitmap, as a device's does. */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {

    private Bitmap screen;

    /**
     * There is one holder per shadow, so getHolder returns the same one on every call.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public synchronized Canvas lockCanvas() {
            // The bitmap is made on the first lock and kept, so every frame draws onto the same
            // 320 by 480 pixels.
            if (screen == null) {
                screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(screen);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
