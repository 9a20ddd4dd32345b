// Stand-in for the Cocos2d-x engine's GL view: a plain view, opaque or see-through like the GL surface.
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static final int OPAQUE_COLOR = Color.rgb(0x1e, 0x3a, 0x5f);

    private static Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

    private Cocos2dxRenderer mRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setBackgroundColor(OPAQUE_COLOR);
        mCocos2dxGLSurfaceView = this;
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
    }

    public Cocos2dxRenderer getCocos2dxRenderer() {
        return mRenderer;
    }

    /**
     * Ignored in this stub; Cocos2d-x's view routes keyboard input through this edit text.
     */
    public void setCocos2dxEditText(Cocos2dxEditText editText) {
    }

    // The views behind the GL view (movie, camera preview) are hidden while it is opaque.
    public static void setFormatOpaque() {
        if (mCocos2dxGLSurfaceView != null) {
            mCocos2dxGLSurfaceView.setBackgroundColor(OPAQUE_COLOR);
        }
    }

    public static void setFormatTranslucent() {
        if (mCocos2dxGLSurfaceView != null) {
            mCocos2dxGLSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
