/*
 * An ImageView that can draw its picture cropped to a circle with one or two border rings, or with
 * rounded corners, as chosen by setIconType. The drawable's bitmap is centre-cropped to a square
 * once and cached in image. Every setImage override clears that cache, so the next draw rebuilds
 * it. onMeasure stores the size inside the borders in viewWidth, which onDraw uses for the circle
 * geometry. Clicks go to a listener kept in this class and run from performClick.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

public class RoundedImageView extends ImageView{
	/**
	 * Square centre crop of the current drawable's bitmap. It stays null until loadBitmap runs and
	 * is reset whenever a new image is set.
	 */
	private Bitmap image;
	private Paint paint;
	private Paint paintBorder;
	/**
	 * Created only by setInnerColor. While it is non-null, circle drawing adds a second ring
	 * between the outer border and the image.
	 */
	private Paint paintInnerBorder;
	private BitmapShader shader;
	/**
	 * Added to the circle centre and the outer radius in onDraw, and subtracted twice from the
	 * measured size in onMeasure.
	 */
	private int borderWidth = 0;
	private int viewWidth;
	private int viewHeight;
    private OnClickListener clickListener;
    private int iconType = ICON_TYPE_CIRCLE;

	public static final int ICON_TYPE_CIRCLE = 1;
	public static final int ICON_TYPE_SQUARE = 2;
	public static final int ICON_TYPE_ROUNDED_CORNERS = 3;

	public RoundedImageView(Context context) {
        super(context);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RoundedImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }
    
    private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);
        
        paintBorder = new Paint();
        // paintBorder has to be assigned first, because setColor only colours it when it is
        // non-null.
        setColor(Color.parseColor("#e6e6e6"));
       
        paintBorder.setAntiAlias(true);
        // A software layer turns off hardware acceleration for this view; the given paint is used
        // when the layer is composited.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, paintBorder);
    }
    
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }
    
    public void setColor(int borderColor) {
        if ( paintBorder != null )
            paintBorder.setColor(borderColor);
        this.invalidate();
    }
    
    public void setInnerColor(int borderColor) {
        // Creating the paint here switches circle mode to the three-circle variant from the next
        // draw onward.
        if ( paintInnerBorder == null ) {
            paintInnerBorder = new Paint();
            paintInnerBorder.setAntiAlias(true);
        }
        if ( paintInnerBorder != null )
            paintInnerBorder.setColor(borderColor);
        this.invalidate();
    }  
    
    @Override
    public void setImageDrawable(Drawable drawable) {
    	super.setImageDrawable(drawable);
    	// Clearing the cached crop makes the next onDraw rebuild it from the new drawable.
    	image = null;
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
    	image=null;
    }
    
    @Override
    public void setImageResource(int resId) {
    	super.setImageResource(resId);
    	image=null;
    }

	public void setIconType(int type) {
		iconType = type;
	}
    
    private void loadBitmap() {
        if (image == null) {
        	// This cast expects a BitmapDrawable; any other Drawable type throws
        	// ClassCastException here.
        	BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
        	if(bitmapDrawable != null){
        		image = bitmapDrawable.getBitmap();
        		if (image != null) {
	                int sizeofimage;
	
	                // The square's side is the shorter edge, and x or y moves the crop to the
	                // middle of the longer edge. For a 200x100 bitmap, the side is 100, x is 50
	                // and y is 0.
	                if(image.getHeight() > image.getWidth())
	                    sizeofimage = image.getWidth();
	                else
	                    sizeofimage = image.getHeight();
	                
	                int x = 0;
	                int y = 0;
	                if(image.getWidth() > sizeofimage)
	                    x = (image.getWidth()-sizeofimage)/2;
	                
	                if(image.getHeight() > sizeofimage)
	                    y = (image.getHeight()-sizeofimage)/2;
	
	                image = Bitmap.createBitmap(image, x, y, sizeofimage, sizeofimage);
            	}
        	}
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {    	
    	if(iconType == ICON_TYPE_CIRCLE){
	    	loadBitmap();
	        if (image != null) {
	            // The square is rescaled to the canvas size on every draw, and CLAMP repeats the
	            // edge pixels beyond the bitmap.
	            shader = new BitmapShader (Bitmap.createScaledBitmap(image, canvas.getWidth(), canvas.getHeight(), false),  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	            paint.setShader(shader);
	            // Example: with a measured width of 100 and borderWidth 5, viewWidth is 90 and
	            // circleCenter is 45, so both circles are centred at 50.
	            int circleCenter = viewWidth / 2;
	            
	            // circleCenter is the x or y of the view's center
	            // radius is the radius in pixels of the cirle to be drawn
	            // paint contains the shader that will texture the shape
	            if (paintInnerBorder == null) {
	                // The border circle (radius 46 in that example) is drawn first. The image
	                // circle (radius 41) goes on top, leaving a visible ring borderWidth wide.
	                canvas.drawCircle(
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter - 4.0f, 
	                        paintBorder);
	                canvas.drawCircle(
	                        borderWidth + circleCenter,
	                        borderWidth + circleCenter,
	                        circleCenter - 4.0f,
	                        paint);
	            } else {
	                // The three radii step inward. With the same numbers they are 42, 40 and 37,
	                // showing a 2-pixel outer band, a 3-pixel inner ring and then the image.
	                canvas.drawCircle(
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter - 8.0f, 
	                        paintBorder);
	                canvas.drawCircle(
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter - 10.0f, 
	                        paintInnerBorder);        
	                canvas.drawCircle(
	                        borderWidth + circleCenter, 
	                        borderWidth + circleCenter, 
	                        circleCenter - 8.0f, 
	                        paint);
	            }
	        }
    	}else if(iconType == ICON_TYPE_ROUNDED_CORNERS){
    		loadBitmap();
	        if (image != null) {
	            shader = new BitmapShader (Bitmap.createScaledBitmap(image, canvas.getWidth(), canvas.getHeight(), false),  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	            paint.setShader(shader);
	            // drawRoundRect with separate coordinates needs API 21. Older devices fall back to
	            // plain ImageView drawing without rounding.
	            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	            	canvas.drawRoundRect(0, 0, canvas.getWidth(), canvas.getHeight(), 20, 20, paint);
	        	}else
	        		super.onDraw(canvas);
	        }
    	}else{
    		// ICON_TYPE_SQUARE and any unrecognised type draw as an ordinary ImageView.
    		super.onDraw(canvas);
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);
        
        // These sizes leave out a border on each side; onDraw takes circleCenter from viewWidth.
        viewWidth = width - (borderWidth * 2);
        viewHeight = height - (borderWidth * 2);
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Measure width
     */
    private int measureWidth(int measureSpec) {
        // Exact or not, the view takes the size the parent offers.
        return MeasureSpec.getSize(measureSpec);
    }
 
    /**
     * Measure height
     */
    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        return MeasureSpec.getSize(measureSpecHeight) + 2;
    }
    
 // Circle View listener
	@Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is kept here instead of being passed to the superclass, so performClick
        // invokes it itself; the view becomes clickable as with the superclass.
        setClickable(true);
        clickListener = l;
    }
    
    @Override
    public boolean performClick() {
        boolean handled = false;
        // No listener is handed to the superclass, so the superclass call only does its own click
        // handling. The stored listener runs here, followed by the click sound, and true is
        // returned only when a listener ran.
        super.performClick();
        if ( clickListener != null ) {
            clickListener.onClick(this);
            this.playSoundEffect(SoundEffectConstants.CLICK);
            handled = true;
        }
        return handled;
    }    
    

	
}
