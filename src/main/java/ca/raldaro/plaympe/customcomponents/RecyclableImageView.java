package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Row icon whose bitmap may be recycled by TableRowDataHolder.freeImageForMemory while the view
 * still holds it. A recycled bitmap is not drawn, since drawing it would throw.
 */
public class RecyclableImageView extends ImageView {

	public RecyclableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// Returning before super.onDraw leaves the icon area blank until a new bitmap is set.
			// A null bitmap still takes the normal path.
			if (bitmap != null && bitmap.isRecycled()) {
				return;
			}
		}
		super.onDraw(canvas);
	}
}
