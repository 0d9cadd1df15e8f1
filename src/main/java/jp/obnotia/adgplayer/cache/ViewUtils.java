/*
 * Static view helpers: detaching a view from its parent, setting a background and decoding one of
 * the library's assets into an ImageView.
 */
package jp.obnotia.adgplayer.cache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ViewUtils {

    public static void removeFromParent(View view) {
        // A null view, or a parent that is not a ViewGroup, leaves nothing to do.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Shows the image of an asset file of the library, by its file name.
     */
    public static void loadImage(Context context, ImageView view, String assetName) throws IOException {
        InputStream stream = context.getAssets().open(assetName);
        try {
            view.setImageBitmap(BitmapFactory.decodeStream(stream));
        } finally {
            // The stream is closed whether or not decoding throws; a failure to open it propagates
            // as IOException.
            StreamUtils.closeQuietly(stream);
        }
    }
}
