/*
 * A Paint that holds ARGB components and RGB/saturation scale factors in fields and applies them
 * to itself only when setColor() or setColorFilter() is called. setColorFilter() has an effect
 * only after calculateColorMatrix() has built the filter. A text size set by callers is kept
 * unscaled and resized to the canvas at draw time. drawText places the text at the top, bottom or
 * middle of a picture centred in the canvas, chosen by verticalAlign.
 */
package in.jalrera.statussaver.Utilities.ImageUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;

public class PredefinedPaint extends Paint {

    private static final String TAG = "nocroptag";
    public int a,r,g,b;
    public float rScale,gScale,bScale,saturation;
    private Align verticalAlign;
    private ColorMatrixColorFilter colorMatrixColorFilter;
    private Typeface typeface;
    /**
     * Unscaled size; the Paint's real text size is set only in prepareToDrawText.
     */
    private float defaultTextSize = 20;

    public PredefinedPaint(Context context){
        setTextAlign(Align.CENTER);
        verticalAlign = Align.RIGHT;
        setTypeface(typeface);
    }

    public void calculateColorMatrix(){
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        ColorMatrix colorMatrixRGB = new ColorMatrix();
        colorMatrixRGB.setScale(rScale, gScale, bScale, 1);
        // The RGB scaling runs after the saturation change.
        colorMatrix.postConcat(colorMatrixRGB);
        colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    public void setColor(){
        // Components are not masked, so each must be 0-255; a=255, r=255, g=0, b=0 gives
        // 0xFFFF0000.
        setColor(a <<24 | r <<16 | g<<8 | b);
    }

    public void setColorFilter(){
        // Does nothing until calculateColorMatrix() has run.
        if(colorMatrixColorFilter!=null) {
            setColorFilter(colorMatrixColorFilter);
        }
    }

    public void setScale(float rScale, float gScale, float bScale, float saturation){
        this.rScale = rScale;
        this.gScale = gScale;
        this.bScale = bScale;
        this.saturation = saturation;
    }

    public void setArgbColor(int a, int r, int g, int b){
        this.a = a;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public float[] getScale() {
        return new float[]{rScale,gScale,bScale,saturation};
    }

    @Override
    public void setTextSize(float textSize) {
        // Only stores the size; the superclass size is left unchanged here.
        defaultTextSize = textSize;
    }

    public void setVerticalAlign(Align align) {
        this.verticalAlign = align;
    }

    // Scales the stored text size relative to the canvas dimensions
    public void prepareToDrawText(Canvas canvas) {
        // A 1000x1000 canvas gives sqrt 1000, divided by 250 is 4, so size 20 becomes 80.
        super.setTextSize((float) (defaultTextSize * (Math.sqrt(canvas.getWidth() *canvas.getHeight()) / 250)));
    }

    public void drawText(Canvas canvas, String text, int pictureWidth, int pictureHeight) {
        prepareToDrawText(canvas);
        float y;
        switch (verticalAlign) {
            case LEFT:
                // (canvas height - picture height)/2 is the margin above the picture; the baseline
                // sits one text size below the picture's top edge.
                y = getTextSize() + (canvas.getHeight() - pictureHeight) / 2;
                break;
            case RIGHT:
                // The baseline sits a quarter of the text size above the picture's bottom edge.
                y = canvas.getHeight() - ((canvas.getHeight() - pictureHeight) / 2) - getTextSize()/4;
                break;
            default:
                y = canvas.getHeight() / 2 + getTextSize()/3;
                break;
        }
        // The x value is the canvas centre, and the constructor's CENTER alignment centres the
        // text on it.
        canvas.drawText(text, canvas.getWidth()/2, y, this);
    }

}
