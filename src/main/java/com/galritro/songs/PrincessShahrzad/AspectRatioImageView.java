/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * a priority bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure first
 * caps the available content space by that ancestor's size times the ratios. It then scales the
 * drawable into that space and hands EXACTLY specs to ImageView's own measuring. Without a
 * drawable, or with no priority bit set, the incoming specs are passed through unchanged.
 */
package com.galritro.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
    private final boolean 	widthPriority;
    private final boolean 	heightPriority;
    private final int		targetViewId;
    private final double  	widthRatio;
    private final double  	heightRatio;


    public AspectRatioImageView (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 1 of the priority value selects width priority and bit 2 selects height priority. A
        // value of 3 sets both, and the default 0 sets neither, which leads to the automatic path
        // in onMeasure.
        widthPriority = ((a.getInt(R.styleable.AspectRatioImageView_priority, 0x0000) & 0x0001) == 1);
        heightPriority = ((a.getInt(R.styleable.AspectRatioImageView_priority, 0x0000) & 0x0002) == 2);
        // -1 marks that no ancestor was named; onMeasure checks for it before searching the
        // parents.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The values are already held in final fields, so the TypedArray can be returned to its
        // pool here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	    	
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
         
        int paddingValueForWidth = this.getPaddingLeft() + this.getPaddingRight();
        int paddingValueForHeight = this.getPaddingTop() + this.getPaddingBottom();
        
        // Max width and height.
        double imageViewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingValueForWidth;
        // Padding is removed so the caps and scaling below work on the content box; it is added
        // back onto the sizes handed to super.onMeasure.
        double imageViewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingValueForHeight;

        
		// -1 means no cap. The caps are applied below only when positive.
		double targetMaxWidth = -1.0; // Mother view width
		double targetMaxHeight = -1.0; // Mother view height;
		
		// The search is skipped when both ratios are 1.0, so a named target with ratios of 1.0 has
		// no effect.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			
			// get the closest parent with the ID targetViewId
			for (View v = (View) this.getParent(); v!= null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {

				// The walk climbs while getParent returns a View and stops at the first ancestor
				// whose id matches.
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// find the target width
						int targetWidth;
						// A positive layout width is a fixed size and is used directly.
						// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
						// last measured width. Example: a width of 400 with widthRatio 0.5 and 20
						// px of horizontal padding gives a cap of 180.
						if (lp.width > 0) {
							targetWidth = lp.width;
						} else {
							targetWidth = v.getMeasuredWidth();
						}
						targetMaxWidth = (targetWidth * widthRatio) - paddingValueForWidth;

						// find the target height
						int targetHeight;
						if (lp.height > 0) {
							targetHeight = lp.height;
						} else {
							targetHeight = v.getMeasuredHeight();
						}
						targetMaxHeight = (targetHeight * heightRatio) - paddingValueForHeight;
					}

					break;
				}
			}
		}

		// A cap only ever narrows the space: it must be positive and smaller than what the spec
		// allows.
		if (targetMaxWidth > 0 && imageViewWidth > targetMaxWidth)
			imageViewWidth = targetMaxWidth;
		
		if (targetMaxHeight > 0 && imageViewHeight > targetMaxHeight)
			imageViewHeight = targetMaxHeight;


		
		Drawable d = this.getDrawable();

        
        if (d != null) {
        	
            // Both bits set: the image is scaled uniformly by the smaller factor. Example: 300x300
            // of space and a 200x100 image give scales 1.5 and 3, so fit is 1.5 and the content is
            // 300x150, plus padding.
            if (widthPriority && heightPriority) { // width and height dependant
            	
            	
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they take the default
                // measuring.
                if (imageWidth > 0 && imageHeight > 0) {
                	
                    double widthScale = Math.abs(imageViewWidth / imageWidth);
                    double heightScale = Math.abs(imageViewHeight / imageHeight);
                    double fit = Math.min(widthScale, heightScale);
                    // Adding .5 before the int cast rounds to the nearest pixel.
                    int mtw = (int)(imageWidth * fit + .5) + paddingValueForWidth;
                    int mth = (int)(imageHeight * fit + .5) + paddingValueForHeight;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(mtw, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec(mth, MeasureSpec.EXACTLY));
                    
                // already measured
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // default
                }
            } else if (widthPriority) { // width dependant
            	
            	
                double imageWidth = d.getIntrinsicWidth();

                if (imageWidth > 0) {
                    int imageHeight = d.getIntrinsicHeight();
                    // The height follows the available width at the image's aspect ratio. Example:
                    // 300 px of width and a 200x100 image give 150, plus vertical padding. The
                    // width spec itself passes through unchanged.
                    int mth = (int)((((imageViewWidth * imageHeight) / imageWidth) + .5)) + paddingValueForHeight;
                    super.onMeasure(
                    		widthMeasureSpec, 
                    		MeasureSpec.makeMeasureSpec(mth, MeasureSpec.EXACTLY));
                    
                    // already measured
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightPriority) { // height dependant
            	
            	
                double imageHeight = d.getIntrinsicHeight();

                if (imageHeight > 0) {
                    int imageWidth = d.getIntrinsicWidth();
                    // This mirrors the width case: the width is the available height times the
                    // image's width-to-height ratio.
                    int mtw = (int)((((imageViewHeight * imageWidth) / imageHeight) + .5)) + paddingValueForWidth;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(mtw, MeasureSpec.EXACTLY),
                    		heightMeasureSpec);
                    
                    // already measured
                    
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } else { // auto
            	
                // Neither priority bit is set, so ImageView measures normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
            }
        } else {
        	
        	// default
        	
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
