/*
 * Keeps a decoded, downscaled photo in memory together with editing state (colour-filter scales,
 * contrast, brightness, rotation angle, frame style, background colour, shade and a text label),
 * and composites them into a new bitmap on request. The constructor seeds neutral effects and a
 * random background, then imports the preview, while getImageToExport decodes the photo again at
 * the size its memory budget allows, draws it and restores the preview. calculateBorders turns the
 * current bitmap size and frame choice into the square side, photo offsets and border rectangles
 * that drawImage reads, so it is rerun after each import or frame change. isDrawing keeps a second
 * draw from starting while one runs.
 */
package in.jalrera.statussaver.Utilities.ImageUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Random;

/** This class represents a Picture
 *  that is still not saved in the hard disk,
 *  but is being processed in the memory.
 */
public class Image
{

	private final String TAG = "nocroptag";

	/**
	 * changeFrame cycles frameType through 0..3 modulo this count.
	 */
	private final int NUMBER_OF_FRAMES = 4;
	/**
	 * These values are used both as frameType positions and as blurredType values, and the two
	 * differ: frameType 0 sets blurredType to FRAME_BLURRED_FILL.
	 */
	public static final int FRAME_BLURRED_CLASSIC = 0;
	public static final int FRAME_BLURRED_FILL    = 1;
	public static final int FRAME_EMPTY           = 2;
	public static final int FRAME_COLOR           = 3;

	/**
	 * Smallest side length getBestSize accepts before giving up.
	 */
	private final int MIN_SIZE;
	private final int MIN_SAVE_PERCENT = 20;

	/**
	 * Dragging and updateShade keep paint.a within 150..255 for the classic square and
	 * blurredShade within 100..220; the gaps (105 and 120) map a fraction onto those ranges.
	 */
	private final float DRK_GAP     = 255 - 150;    // MAX_DRK - MIN_DRK
	private final float SHADE_GAP   = 220 - 100;    // MAX_SHADE - MIN_SHADE
	private final int   MIN_DRK     = 150;
	private final int   MAX_DRK     = 255;
	private final int   MIN_SHADE   = 100;
	private final int   MAX_SHADE   = 220;


	/**
	 * original is the photo being edited; toShow is the last result of the public drawImage,
	 * handed out by getImage.
	 */
	private Bitmap original, toShow;

	private String photoPath;
	private Uri    photoUri;
	private boolean hasErrors;

	private PredefinedPaint paint, textPaint;

	private Rect region1, region2, region3;
	private Rect blurSrc, blurDst;

	private String textLabel;
	private int textLabelSize, labelColorIndex;

	/**
	 * dragPoint and the two last values hold the drag's start, so each move is an offset from that
	 * base rather than a running sum.
	 */
	private Point dragPoint;
	private int lastDarkener, lastBlurredShade;

	/**
	 * Index into EFFECTS; 0 means no colour filter.
	 */
	private int colorFilter;
	private boolean isLoaded, hasFrame;

	// maxSize is equivalent to the length of the borders
	// of a "maxSize x maxSize pixels" bitmap
	private int blurredType, maxSize, frameType;
	private int bgcolorIndex, startX, startY, angle, blurredShade, blurredRadius;
	private int width, height, size;

	private boolean drawWithEffects, isProcessed, isDrawing;
	private float contrast, brightness;

	/**
	 * Each row holds alpha, red, green and blue, then the row's own index, which is kept in
	 * bgcolorIndex.
	 */
	public static final int[][] BG_COLORS =
	{
		{ 255,  0,  0,  0, 0 }, // BLACK
		{ 255,255,255,255, 1 }, // WHITE
		{ 255,255,216,248, 2 }, // PINK
		{ 255, 51,204,126, 3 }, // GREEN
		{ 255, 16,228,255, 4 }, // CYAN
		{ 255,247, 51, 51, 5 }, // RED
		{ 255,255,153, 51, 6 }  // ORANGE
	};

	/**
	 * limit is the budget getBestSize turns into maxSize; size is the side length the preview is
	 * downscaled to.
	 */
	public Image(String photoPath, Uri uri, long limit, int size, Context context)
		throws Exception
	{
		MIN_SIZE = 600;
		paint = new PredefinedPaint(context);
		textPaint = new PredefinedPaint(context);
		textPaint.setColor(Color.WHITE);

		dragPoint = new Point();

		this.photoPath = photoPath;
		this.photoUri = uri;

		blurredType = FRAME_BLURRED_FILL;
		hasFrame = true; // indicates if bitmap should be framed
		blurredShade = 170;
		lastBlurredShade = blurredShade;
		blurredRadius = 16;

		drawWithEffects = true;
		contrast = 1.0f;
		brightness = 0;
		// Resets contrast to 1, brightness to 0, neutral scales and colorFilter to 0.
		recolor(EFFECTS[0]);

		int high = new Random().nextInt(25432); // Need to be randomly big
		// Picks a row 0..6; for example 10 % 7 = 3 selects GREEN.
		int index = high % BG_COLORS.length;
		changeBackgroundColor(BG_COLORS[index]);

		// Try progressively smaller memory budgets
		// until the image can be imported.
		int percent = 100;
		while(percent > 10)
		{
			// Example: a limit of 1,000,000 at 90% gives 900,000.
			long percentLimit = (long) (limit * (percent / 100d));
			try
			{
				getBestSize(percentLimit, false);
				importImage(context, size);
				if(original != null)
				{
					Log.i(TAG, "Image imported at " + percent + "% size");
					break;
				}
				else
				{
					Log.i(TAG, percent + "% fail");
					System.gc();
				}
			}
			catch (Exception ex)
			{
				// Every failure is recorded in hasErrors and rethrown, which ends the loop.
				this.hasErrors = true;
				Log.i(TAG, "Exception: " + ex.getMessage());
				throw ex;
			}
			catch(Error ex)
			{
				this.hasErrors = true;
				Log.i(TAG, "Error: " + ex.getMessage());
				throw ex;
			}
			percent -= 10;
		}
	}


	/**
	 * Prefers the content Uri and falls back to decoding the file path when resizing gives null; a
	 * null path throws even when a Uri is present.
	 */
	private void importImage(Context context, int size)
		throws Exception, Error
	{
		if(photoPath == null)
		{
			hasErrors = true;
			String msg = "Image path not found.";
			throw new Exception(msg);
		}

		if(photoUri != null)
		{
			Bitmap base = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
			original = ImageUtil.resizeBitmap(base, size);
			if(original == null)
			{
				base = BitmapFactory.decodeFile(photoPath);
				original = ImageUtil.resizeBitmap(base, size);
			}
		}
		else
		{
			Bitmap base = BitmapFactory.decodeFile(photoPath);
			original = ImageUtil.resizeBitmap(base, size);
		}

		// Still null after both attempts is reported as OutOfMemoryError, which callers catch as
		// an Error.
		if(original == null)
		{
			hasErrors = true;
			isLoaded = false;
			String msg = "Could not resize image";
			throw new OutOfMemoryError(msg);
		}

		isLoaded = true;
		// Geometry must follow the newly loaded bitmap before any draw.
		calculateBorders();
	}


	/**
	 * Example: a limit of 100,000,000 gives 100,000,000 / 136 = 735,294, sqrt about 857, rounded
	 * down to 800; a limit of 40,000,000 gives 542, rounded to 500, which is below 600 and throws.
	 */
	private void getBestSize(long limit, boolean toExport)
		throws OutOfMemoryError
	{
		// Side length that fits in the memory limit, rounded down to hundreds
		maxSize = (int) Math.sqrt(limit / 136L);
		maxSize = (maxSize/100) * 100;

		if(maxSize < MIN_SIZE)
		{
			Log.i(TAG, "Mermoria insuficiente!!!");
			throw new OutOfMemoryError();
		}
		Log.i(TAG, "Picture size will be: " + maxSize);
	}


	/**
	 * First copies the photo, with contrast, brightness and colour filter when effects are on,
	 * into a width x height bitmap, then places it on a square frame or rotates it unframed, adds
	 * blurred borders and the label. width and height come from calculateBorders, so they must
	 * match the bitmap passed in.
	 */
	private Bitmap drawImage(Bitmap bitmap, Context context)
		throws OutOfMemoryError
	{
		// Cleared at the end here, or by the callers' finally and catch blocks when drawing
		// throws.
		isDrawing = true;
		Bitmap dstBitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		dstBitmap1.prepareToDraw();
		Canvas canvas1 = new Canvas(dstBitmap1);
		paint.reset();
		if(this.drawWithEffects)
		{
			// The paint's own filter is attached only for a non-neutral filter index.
			if(colorFilter > 0)
				paint.setColorFilter();
			Bitmap bitmap0 = ImageUtil.changeBitmapContrastBrightness(bitmap, contrast, brightness);
			canvas1.drawBitmap(
					bitmap0,
					0, 0,
					paint);
			paint.setColorFilter(null);
		}
		else
		{
			paint.setColorFilter(null);
			canvas1.drawBitmap(
					bitmap,
					0, 0,
					paint);
		}

		Bitmap bitmap1;
		if(hasFrame)
		{
			// The square's side is the longer side of the photo.
			bitmap1 = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
			bitmap1.prepareToDraw();
			canvas1 = new Canvas(bitmap1);

			// The whole square is painted before the photo goes on, so the margins around it take
			// that fill.
			if(blurredType == FRAME_BLURRED_CLASSIC)
			{
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.BLACK);
				paint.setColor();
				canvas1.drawRect(
						0, 0,
						this.size, this.size,
						paint);
			}

			// Rotate
			Matrix matrix = new Matrix();
			// Rotation is about the square's centre and applies to everything drawn on this canvas
			// afterwards.
			matrix.setRotate(angle, size/2, size/2);
			canvas1.setMatrix(matrix);

			// The adjusted photo is stretched to blurDst, which reaches past the square's edges,
			// so it covers the background under the photo.
			if(blurredType == FRAME_EMPTY && blurDst != null)
			{
				// Draw the stretched image as background if necessary
				paint.setColorFilter();
				// Shifting puts the shade into the alpha byte, so 170 draws at 170/255 opacity.
				paint.setColor(this.blurredShade<<24);

				try
				{
					Bitmap bitmap0 = ImageUtil.changeBitmapContrastBrightness(
						bitmap, contrast, brightness);
					bitmap0 = ImageUtil.clone(bitmap0);
					canvas1.drawBitmap(
						bitmap0,
						blurSrc, blurDst,
						paint);
				}
				catch(OutOfMemoryError ex)			
				{
					Log.i(TAG, "drawImage: OutOfMemoryError");
					throw ex;
				}
			}

			// Draw internal original image
			canvas1.drawBitmap(
					dstBitmap1,
					startX, startY,
					null);
		}
		else
		{
			// Unframed, the photo is rotated into a new bitmap; at 90 degrees its width and height
			// swap.
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			bitmap1 = Bitmap.createBitmap(
					dstBitmap1,
					0,0,
					dstBitmap1.getWidth(), dstBitmap1.getHeight(), 
					matrix,
					true);
			// Later drawing, such as the label, goes on the rotated copy that is returned.
			canvas1 = new Canvas(bitmap1);
		}

		
		// region3 is set only once calculateBorders has found a margin to fill.
		if(this.blurredType == FRAME_BLURRED_FILL && region3 != null)
		{
			// Draw blurred images if necessary.
			// Running out of memory is possible here, so Errors are caught.
			paint.setColorFilter();
			paint.setColor(this.blurredShade<<24);

			try
			{
				Bitmap bitmap0 = ImageUtil.changeBitmapContrastBrightness(
						bitmap, contrast, brightness);
				bitmap0 = ImageUtil.clone(bitmap0);
				// The blur writes its result back into bitmap0, which is why a mutable clone is
				// blurred instead of the input.
				ImageUtil.createBlurredImage(context, bitmap0, blurredRadius);

				// region1 copies the blurred leading edge strip onto the first margin at the same
				// coordinates; region2's trailing strip is stretched into region3, the opposite
				// margin.
				canvas1.drawBitmap(
					bitmap0,
					region1, region1,
					paint);
				canvas1.drawBitmap(
					bitmap0,
					region2, region3,
					paint);
			}
			catch(OutOfMemoryError e)
			{
				Log.i(TAG, "drawImage: OutOfMemoryError");
				throw e;
			}
		}

		if(textLabel != null)
			textPaint.drawText(canvas1, textLabel, bitmap.getWidth(), bitmap.getHeight());

		isProcessed = true;
		isDrawing = false;
		return bitmap1;
	}


	/**
	 * Swaps original for a decode at maxSize, draws it, then puts the preview back and recomputes
	 * borders so later preview draws use preview geometry. If either step throws, the restore
	 * lines are skipped and original keeps what importImage left there.
	 */
	private Bitmap getImageToExport(Context context)
		throws Exception, Error
	{
		Bitmap preview = this.original;
		importImage(context, maxSize);
		Bitmap dstBitmap = drawImage(this.original, context);
		this.original = preview;
		calculateBorders();
		return dstBitmap;
	}



	public boolean imageCouldNotBeProcessed()
	{
		return this.hasErrors;
	}

	public boolean isLoaded()
	{
		return isLoaded;
	}

	public boolean isProcessed()
	{
		return this.isProcessed;
	}

	public Bitmap getImage()
	{
		return this.toShow;
	}

	/**
	 * Only effects and shade are reset; angle, frame, background and label stay.
	 */
	public void reset()
	{
		drawWithEffects = true;
		contrast = 1;
		brightness = 0;
		blurredShade = 170;
		blurredRadius = 16;
		lastBlurredShade = this.blurredShade;
		recolor(EFFECTS[0]);
		paint.calculateColorMatrix();
	}

	/**
	 * Returns false without drawing while another draw is in progress. A draw that throws still
	 * ends, so later draws go ahead.
	 */
	public boolean drawImage(Context context)
	{
		if(this.isDrawing)
			return false;
		try
		{
			// If drawing throws, toShow keeps its previous bitmap.
			toShow = this.drawImage(this.original, context);
		}
		finally
		{
			isDrawing = false;
		}
		return true;
	}

	/**
	 * frameType 0 selects the blurred-fill background, 1 the stretched background, 2 the
	 * unframed classic look and 3 the square filled with the background colour.
	 */
	public void changeFrame()
	{
		// Example: frameType 3 becomes 4 % 4 = 0.
		this.frameType += 1;
		this.frameType = frameType % NUMBER_OF_FRAMES;

		switch(frameType)
		{
		case FRAME_BLURRED_CLASSIC:
			this.blurredType = FRAME_BLURRED_FILL;
			hasFrame = true;
			break;
		case FRAME_BLURRED_FILL:
			this.blurredType = FRAME_EMPTY;
			hasFrame = true;
			break;
		case FRAME_EMPTY:
			this.blurredType = FRAME_BLURRED_CLASSIC;
			hasFrame = false;
			break;
		case FRAME_COLOR:
			this.blurredType = FRAME_BLURRED_CLASSIC;
			hasFrame = true;
			break;
		}

		// hasFrame may have changed, which moves startX and startY.
		calculateBorders();
	}


	/**
	 * Row 0 is neutral; row 2, for example, raises contrast one step and lowers brightness by 15.
	 */
	private static final int[][] EFFECTS =
	{
		{ 50,50,50,50, 0,0 },
		{ 53,50,45,30, 0,0 },
		{ 50,50,50, 3, 1,-1 },
		{ 48,50,49,65, -1,1 },
		{ 51,49,45,46, 0,0 }
	};
	// [][0-2]: RGB values
	// [][3]: alpha scale (50 is neutral)
	// [][4]: contrast steps { negative: lower, 0: neutral (1), positive: higher }
	// [][5]: brightness (low if neg, high if pos)
	public int[] getScales()
	{
		return EFFECTS[this.colorFilter];
	}

	public int[] recolor()
	{
		colorFilter += 1; // Move to the next color filter
		// Example: index 4 wraps to 5 % 5 = 0, the neutral row.
		colorFilter = colorFilter % EFFECTS.length;
		recolor(EFFECTS[colorFilter]);
		return EFFECTS[colorFilter];
	}

	public void changeBackgroundColor(int[] color)
	{
		// lastDarkener is seeded from paint.a, so a classic-frame drag starts from the new colour.
		bgcolorIndex = color[4];
		paint.setArgbColor(color[0], color[1], color[2], color[3]);
		lastDarkener = paint.a;
	}
	/**
	 * Contrast restarts at 1 and moves |scales[4]| steps; brightness is scales[5] times 15. Row 3
	 * gives contrast 0.875 and brightness 15.
	 */
	public float[] recolor(int[] scales)
	{
		contrast = 1;
		for (int i = 0; i < Math.abs(scales[4]); i++)
			setContrast(scales[4] > 0);
		brightness = scales[5] * 15;
		return recolor(scales[0], scales[1], scales[2], scales[3]);
	}

	// Sets the paint color scales, normalized by the biggest RGB value.
	// All values at 50 means no color filter.
	public float[] recolor(int r, int g, int b, int effect)
	{
		// Normalizing scales:
		float alpha = (float)effect/(float)50;
		// Example: row 1 (53, 50, 45, 30) gives biggest 53, scales 1, 0.943 and 0.849, and alpha
		// 30 / 50 = 0.6.
		float biggestScale = (float)Math.max(r, g);
		biggestScale = Math.max(biggestScale, b);

		// A non-neutral call while the index is 0 moves it to EFFECTS.length, so the colorFilter >
		// 0 tests here and in drawImage see a filter as active.
		if(r == 50 && g == 50 && b == 50 && effect == 50)
			this.colorFilter = 0;
		else if(this.colorFilter == 0)
			this.colorFilter = EFFECTS.length;

		if(colorFilter > 0)
		{
			float red = 1;
			float green = 1;
			float blue = 1;
			// biggestScale is 0 only when r, g and b are all 0; the scales then stay 1 instead of
			// dividing by zero.
			if(biggestScale > 0)
			{
				red = (float)r / biggestScale;
				green = (float)g / biggestScale;
				blue = (float)b / biggestScale;
			}

			paint.setScale(red, green, blue, alpha);
		}
		else
			paint.setScale(1, 1, 1, 1);
		paint.calculateColorMatrix();
		return paint.getScale();
	}

	/**
	 * Returns whether the value changed, so a caller can skip a redraw.
	 */
	public boolean setDrawWithEffects(boolean value)
	{
		if(this.drawWithEffects == value)
			return false;
		this.drawWithEffects = value;
		return true;
	}

	public void rotate(int angle)
	throws OutOfMemoryError
	{
		this.angle += angle;
		// Example: 270 + 180 = 450 gives 90; negative turns stay negative, such as -90.
		this.angle = this.angle % 360;
	}

	/*
	 * @param   plus    if should increase the contrast one step. If false, reduce it.
	 */
	public void setContrast(boolean plus)
	{
		// Steps are 1/8 below 1, 0.25 up to 2.5 and 0.5 above, so contrast stays within 0.25..6;
		// from 1 one step up gives 1.25, from 1 one step down 0.875.
		if(plus)
		{
			if(contrast < 1)
				contrast += (float)1/8;
			else if(contrast < 2.5)
				contrast += .25f;
			else if(contrast < 6)
				contrast += .5f;
		}
		else
		{
			if(contrast > 2.5)
				contrast -= .5f;
			else if(contrast > 1)
				contrast -= .25f;
			else if(contrast > .25)
				contrast -= (float)1/8;
		}
		Log.i(TAG, "Contrast: " + contrast);
	}

	private final float BRI_EACH = 15;
	private final float BRI_MAX = 220;
	/**
	 * Each step is 15 and stops once past 220: 210 rises to 225, so brightness stays within
	 * -225..225.
	 */
	public void setBrightness(boolean plus)
	{
		if(plus)
		{
			if (brightness < BRI_MAX)
				brightness += BRI_EACH;
		}
		else
		{
			if (brightness > -BRI_MAX)
				brightness -= BRI_EACH;
		}
		Log.i(TAG, "Brightness: " + brightness);
	}


	public boolean hasFrame()
	{
		return this.hasFrame;
	}

	public int getAngle()
	{
		return this.angle;
	}

	/**
	 * Tries budgets from 100% down to 20%, continuing only when the export returns null; any throw
	 * ends the loop.
	 */
	public Bitmap getImageToExport(long limit, Context context)
		throws Exception, Error
	{
		Bitmap bitmap = null;
		int percent = 100;
		while(percent > 10)
		{
			long percentLimit = (long) (limit * (percent / 100d));
			try
			{
				getBestSize(percentLimit, true);
				bitmap = getImageToExport(context);
				if(bitmap != null)
				{
					Log.i(TAG, "Image saved at " + percent + "% size");
					break;
				}
				else
				{
					Log.i(TAG, percent + "% fail");
					System.gc();
				}
			}
			catch (Exception e)
			{
				Log.i(TAG, "Image could not be processed due to run time Exception");
				// The private drawImage set isDrawing, so it is cleared here before rethrowing.
				isDrawing = false;
				throw e;
			}
			catch(Error e)
			{
				Log.i(TAG, "Image could not be processed due to run time Error");
				isDrawing = false;
				throw e;
			}
			percent -= 10;
		}

		return bitmap;
	}

	/**
	 * Moves the blurred shade (non-classic types) or paint.a (framed classic) by one unit per 5
	 * pixels of horizontal drag from the value at drag start, clamped to its range; unframed
	 * classic ignores drags. Example: a start shade of 170 and a 100-pixel drag right gives 190.
	 * Returns whether the value changed.
	 */
	public boolean onDragEvent(Point p0, Point p1, int x, int y)
	{
		if(blurredType != FRAME_BLURRED_CLASSIC)
		{
			// A new drag is recognised only by its x; one starting at the same x continues from
			// the old base.
			if (p0.x != this.dragPoint.x) // event first occurs
			{
				dragPoint = p0;
				lastBlurredShade = this.blurredShade;
			}

			int moveX = (p1.x-p0.x)/5;
			Log.i(TAG, "moveX = " + p1.x + " - " + p0.x + " = " + moveX);
			int lastShade = this.blurredShade;

			blurredShade = lastBlurredShade + moveX;

			if(blurredShade < MIN_SHADE)
				this.blurredShade = MIN_SHADE;
			else if(blurredShade > MAX_SHADE)
				this.blurredShade = MAX_SHADE;

			return this.blurredShade != lastShade;
		}
		else if(hasFrame)
		{
			if (p0.x != this.dragPoint.x) // event first occurs
			{
				dragPoint = p0;
				lastDarkener = paint.a;
			}

			int moveX = (p1.x-p0.x)/5;
			// This local shadows the field; this.lastDarkener stays the drag's base.
			int lastDarkener = paint.a;

			paint.a = this.lastDarkener + moveX;

			if (paint.a < MIN_DRK)
				paint.a = MIN_DRK;
			else if (paint.a > MAX_DRK)
				paint.a = MAX_DRK;

			return paint.a != lastDarkener;
		}
		else
			return false;
	}

	/*
	 * f: value in [0,1]
	 */
	public boolean updateShade(float f)
	{
		if(blurredType != FRAME_BLURRED_CLASSIC)
		{
			int lastShade = this.blurredShade;
			// Example: f = 0.5 gives 100 + 60 = 160; for the darkener, 150 + 52.5 truncates to
			// 202.
			blurredShade = (int) (MIN_SHADE+(SHADE_GAP*f));
			return this.blurredShade != lastShade;
		}
		else if(hasFrame)
		{
			int lastDarkener = paint.a;
			paint.a = (int)(MIN_DRK+(DRK_GAP*f));
			return paint.a != lastDarkener;
		}
		else
			return false;
	}

	/**
	 * Inverse of updateShade; 50 is returned for the unframed classic look, where no shade
	 * applies.
	 */
	public float getShadePercent()
	{
		if(blurredType != FRAME_BLURRED_CLASSIC)
			return (float)(blurredShade-MIN_SHADE)/(float)SHADE_GAP;
		else if(hasFrame)
			return (float)(paint.a-MIN_DRK)/(float)DRK_GAP;
		else
			return 50;
	}

	public void changeText(String text, int size, Paint.Align verticalAlign,
		int color, int labelColorIndex)
	{
		textLabelSize = size;
		this.labelColorIndex = labelColorIndex;
		// text must not be null; an empty string removes the label, while size and colour index
		// are still stored.
		if(text.length() == 0)
			this.textLabel = null;
		else
		{
			textLabel = text;
			textPaint.setVerticalAlign(verticalAlign);
			textPaint.setTextSize(size);
			textPaint.setColor(color);
		}
	}

	// Computes the frame offsets and the regions used
	// to draw the blurred borders or the filled background.
	private void calculateBorders()
	{
		width = original.getWidth();
		height = original.getHeight();
		size = Math.max(width, height);

		// Example: 800 x 600 framed gives size 800, startX 0 and startY 100.
		startX = hasFrame && width < height ? (height-width)/2 : 0;
		startY = hasFrame && height < width ? (width-height)/2 : 0;

		if (blurredType == Image.FRAME_BLURRED_FILL)
		{
			blurSrc = blurDst = null;

			// Returning here leaves region1..3 as they were.
			if(startX == 0 && startY == 0) // There is no need for Blur
				return;

			int r1_right = startX > 0 ? startX : width;
			int r1_bottom = startY > 0 ? startY : height;
			int r2_left = startX > 0 ? width-startX : 0;
			int r2_top = startY > 0 ? height-startY : 0;
			// For 800 x 600 this gives region1 (0,0,800,100), region2 (0,500,800,600) and region3
			// (0,700,800,800).
			region1 = new Rect(0, 0, r1_right, r1_bottom);
			region2 = new Rect(r2_left, r2_top, width, height);
			int r3_left = startX > 0 ? startX+width : 0;
			int r3_top = startY > 0 ? startY+height : 0;
			int r3_right = this.size;
			int r3_bottom = this.size;
			region3 = new Rect(r3_left, r3_top, r3_right, r3_bottom);
		}
		else if(blurredType == Image.FRAME_EMPTY)
		{
			region1 = null;
			region2 = null;
			region3 = null;

			// Portrait photos take this branch. When width equals height neither branch runs and
			// blurSrc and blurDst keep earlier values.
			if((startX > startY))
			{
				int scaledHeight = this.size*height/width;
				int dX = (this.size - width)/2;
				int dY = (scaledHeight - height)/2;
				blurSrc = new Rect(
						0, 0,
						width, height);
				blurDst = new Rect(
						-dX, -dY,
						this.size+dX, scaledHeight+dY);
			}
			else if(startY > startX)
			{
				// Example: 800 x 600 gives scaledWidth 1066, dX 133, dY 100 and blurDst
				// (-133,-100,1199,900).
				int scaledWidth = this.size*width/height;
				int dX = (scaledWidth - width)/2;
				int dY = (this.size - height)/2;
				blurSrc = new Rect(
						0, 0,
						width, height);
				blurDst = new Rect(
						-dX, -dY,
						scaledWidth+dX, this.size+dY);
			}
		}
		else
		{
			region1 = null;
			region2 = null;
			region3 = null;
		}
	}

	public int getColorFilterIndex()
	{
		return this.colorFilter;
	}

	public int getFrameTypeIndex()
	{
		return this.frameType;
	}

	public int getBackgroundColorIndex() {
		return this.bgcolorIndex;
	}

	public String getTextLabel()
	{
		return this.textLabel;
	}

	public int getLabelColorIndex()
	{
		return this.labelColorIndex;
	}

	public int getLabelSize() {
		return this.textLabelSize;
	}

	public float getContrast() {
		return contrast;
	}

	public float getBrightness() {
		return brightness;
	}

	public int getBlurredShadePercent()
	{
		// Example: a shade of 170 gives 70 / 120 * 100 = 58.3, truncated to 58.
		return (int) ((blurredShade - MIN_SHADE) / SHADE_GAP * 100);
	}

}
