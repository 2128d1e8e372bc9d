/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio inside the space the
 * parent offers, less padding. That space can be shrunk further by a fraction of one named
 * ancestor's size. The constructor reads the fit flags, ancestor id and ratios once from XML
 * attributes. onMeasure first works out the largest content box and then chooses a fit mode from
 * the flags.
 */
package com.miritix.rosemuhando;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Attribute indices: 0 = fit flags, 1 = height ratio, 2 = parent id, 3 = width ratio
		fitWidth = (attributes.getInt(0, 0) & 1) == 1;
		// Bit 1 of the flags turns on width fitting and bit 2 turns on height fitting, so 3 turns
		// on both and 0 leaves normal ImageView measuring.
		fitHeight = (attributes.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor id was given, and onMeasure then skips the ancestor walk.
		parentId = attributes.getResourceId(2, -1);
		widthRatio = attributes.getFloat(3, 1.0f);
		heightRatio = attributes.getFloat(1, 1.0f);
		
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// The ancestor cap is only used when an id is set and at least one ratio is not 1.0, so
		// with both ratios at 1.0 the ancestor is ignored.
		if( parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0) ) {
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while( parent != null ) {
				if( parent.getId() == parentId ) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if( lp != null ) {
						// This uses the ancestor's fixed layout width when it is positive,
						// otherwise its last measured width; e.g. lp.width 400, widthRatio 0.5 and
						// padding 20 give 180.
						double parentMaxWidth = ((lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio - paddingWidth); 
						double parentMaxHeight;
						if( lp.height > 0 )
							parentMaxHeight = (lp.height * heightRatio - paddingHeight);
						else
							parentMaxHeight = (parent.getMeasuredHeight() * heightRatio - paddingHeight);
						
						// A non-positive cap, such as the 0 from an ancestor that has not been
						// measured, is ignored, and a cap can only ever lower the limit.
						if( parentMaxWidth > 0 && maxWidth > parentMaxWidth )
							maxWidth = parentMaxWidth;
						if( parentMaxHeight > 0 && maxHeight > parentMaxHeight )
							maxHeight = parentMaxHeight;
					}
					// The walk stops at the first ancestor with the id, even if that ancestor has
					// no layout params.
					break;
				}
				// The window's root has no View above it, so the walk ends there.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}
		
		Drawable d = getDrawable();

		if(d != null) {
		    if( fitWidth && fitHeight ) {
			    double w = (double) d.getIntrinsicWidth();
			    double h = (double) d.getIntrinsicHeight();	    
				if( w > 0 && h > 0 ) {
					// Calculate overflow so we can choose the smallest
		        	double xOverflow = Math.abs(maxWidth / w);
		        	double yOverflow = Math.abs(maxHeight / h);
		        	
		        	double overflow = Math.min(xOverflow, yOverflow);

		    		super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int) (w * overflow + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
			        		MeasureSpec.makeMeasureSpec((int) (h * overflow + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		    	}
		    	else
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else if( fitWidth ) {
			    double w = (double) d.getIntrinsicWidth();
			    double h = (double) d.getIntrinsicHeight();	    
	    		// Width stays as the parent asked; height is maxWidth times h/w, so a 200 limit
	    		// and a 100x50 drawable give 100 plus vertical padding, and w <= 0 falls back to
	    		// normal measuring.
	    		if( w > 0 ) {
		    		super.onMeasure(
		    				widthMeasureSpec,
			        		MeasureSpec.makeMeasureSpec((int) (maxWidth * h / w + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		    	}
		    	else
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else if( fitHeight ) {
			    double w = (double) d.getIntrinsicWidth();
			    double h = (double) d.getIntrinsicHeight();	    
				if( h > 0 ) {
		    		// Mirrors the width case: height is kept and width is maxHeight times w/h,
		    		// plus horizontal padding.
		    		super.onMeasure(
			        		MeasureSpec.makeMeasureSpec((int) (maxHeight * w / h + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
			        		heightMeasureSpec);		    		
		    	}
		    	else
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    }
	    else
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
