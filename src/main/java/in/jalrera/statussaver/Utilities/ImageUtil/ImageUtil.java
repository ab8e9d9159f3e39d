package in.jalrera.statussaver.Utilities.ImageUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class ImageUtil
{
	private static final String TAG = "nocroptag";


	/**
	 * Blurs src in place, so src must be mutable. ScriptIntrinsicBlur accepts radii above 0 up to
	 * 25, so radius must stay in that range.
	 */
	public static void createBlurredImage(Context context, Bitmap src, int radius)
	{
		RenderScript rs = RenderScript.create(context);

		// Blurs src with the given radius and writes the result back into src
		final Allocation input = Allocation.createFromBitmap(rs, src,
				Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SCRIPT);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

		script.setInput(input);
		script.setRadius(radius);
		script.forEach(output);

		output.copyTo(src);
		// The script, the allocations and then their context are released.
		script.destroy();
		output.destroy();
		input.destroy();
		rs.destroy();
	}



	public static Bitmap clone(Bitmap src)
		throws OutOfMemoryError
	{
		// Returns a mutable copy in the same config, so callers can draw into it or have it
		// overwritten.
		return src.copy(src.getConfig(), true);
	}

	/**
	 * Fits the bitmap within size x size keeping its aspect ratio, and only shrinks: 4000x3000 at
	 * 1000 gives 1000x750. A bitmap that already fits comes back as the same object. Any
	 * Exception, including one from a null bitmap, gives null, while OutOfMemoryError propagates.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int size)
	{
		try
		{
			int imgWidth = bitmap.getWidth();
			int imgHeight = bitmap.getHeight();
			int width = size;
			int height = size;

			if (imgWidth > width || imgHeight > height)
			{
				if (imgWidth > imgHeight)
				{
					double factor = (double) imgHeight / imgWidth;
					height = (int) (width * factor);
				}
				else
				{
					double factor = (double) imgWidth / imgHeight;
					width = (int) (height * factor);
				}

				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
						false);
				return resizedBitmap;
			}
			else
			{
				return bitmap;
			}
		}
		catch (Exception ex)
		{
			return null;
		}
	}


	private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		try
		{
			return Bitmap.createScaledBitmap(bitmap, width, height, false);
		}
		catch (Exception ex)
		{
			return null;
		}
	}





	/**
	 * Returns a bitmap that had changed the contrast and brightness as specified
	 * @param bitmap            original bitmap
	 * @param contrast          scale applied to each color channel, 1 leaves it unchanged
	 * @param brightness        offset added to each color channel, 0 leaves it unchanged
	 */
	public static Bitmap changeBitmapContrastBrightness(Bitmap bitmap, float contrast, float brightness)
	{
		// Each RGB channel becomes value*contrast + brightness, clamped to 0..255, and alpha is
		// unchanged. Contrast 1.25 with brightness -15 turns 100 into 110.
		ColorMatrix cm = new ColorMatrix(new float[]
						{
								contrast, 0, 0, 0, brightness,
								0, contrast, 0, 0, brightness,
								0, 0, contrast, 0, brightness,
								0, 0, 0, 1, 0
						}
		);

		// The result goes to a new bitmap, so the input is left as it was.
		Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

		Canvas canvas = new Canvas(ret);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		return ret;
	}
}
