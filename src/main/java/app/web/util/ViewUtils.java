/*
 * Small view helpers: dp-to-pixel rounding, a tip bar overlaid at the top of a ConstraintLayout,
 * and JPEG encoding of a bitmap into a byte array. The tip bar gets its padding through dpToPx.
 */
package app.web.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.ByteArrayOutputStream;

public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 12 dp at density 2.625 is 31.5, plus 0.5 gives 32.0, which casts to 32.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Adds a tip bar with the text to the top of the layout; the caller removes the returned view.
     */
    public static TextView showTips(Activity activity, String text, ConstraintLayout layout) {
        TextView tip = new TextView(activity);
        tip.setText(text);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(0xCC333333);
        int padding = dpToPx(activity, 12.0F);
        tip.setPadding(padding, padding, padding, padding);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layout.addView(tip, params);
        return tip;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        if (recycle) {
            // Recycling comes only after compress has read the pixels. The returned bytes come
            // from the stream, so recycling does not affect them.
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
