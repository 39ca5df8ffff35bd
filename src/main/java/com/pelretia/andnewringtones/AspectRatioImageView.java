/*
 * Sizes an ImageView from the intrinsic aspect ratio of its drawable. The constructor reads the
 * styled attributes once into final fields. onMeasure takes the spec sizes minus padding and may
 * cap them by a share of a matching ancestor's size. It then picks a branch by the two adjust
 * flags and ends in ImageView's onMeasure, with EXACTLY specs built from the drawable's
 * proportions or with the specs it was given.
 */
package com.pelretia.andnewringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that sizes itself from the aspect ratio of its drawable.
 * 
 * Depending on its adjust flags it derives its height from its width,
 * its width from its height, or fits the drawable into both.
 * 
 * If a reference id and a width or height ratio are given, the space
 * available to the image is limited to that ratio of the size of the
 * ancestor view with the reference id.
 */
public class AspectRatioImageView extends ImageView 
{	
    private final double heightRatio;
    private final double widthRatio;
    private final int referenceId;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Attribute 0 holds the adjust flags as bits 1 and 2.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1;
        // A value of 3 sets both flags and selects the fit-both branch in onMeasure, and 0 sets
        // neither.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2;
            
        referenceId = a.getResourceId(R.styleable.AspectRatioImageView_referenceId, -1);
        // Both ratios default to 1, and the ancestor cap applies only when at least one differs
        // from 1. The other dimension is then still capped at the full ancestor size.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Recycled only after every attribute has been read, since the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // Modes read but not used.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Space available to the image, without padding.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        if (referenceId != -1 && (widthRatio != 1f || heightRatio != 1f)) 
        {
            // Limit the available space by the size of the referenced ancestor.
            ViewParent parent = getParent();

            // The walk stops at the first ancestor with the id or at a parent that is not a View;
            // with no match nothing is capped.
            while (parent instanceof View) 
            {
                View v = (View)parent;

                if (v.getId() == referenceId) 
                {
                    ViewGroup.LayoutParams viewLayoutParams = v.getLayoutParams();

                    if (viewLayoutParams != null)
                    {
                        double width, height;
            			// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout width
            			// is used directly. Otherwise the ancestor's last measured width is used,
            			// which is 0 before it has been measured.
            			if (viewLayoutParams.width > 0) 
            			{
            			    width = viewLayoutParams.width;
            			} 
            			else 
            			{
            			    width = v.getMeasuredWidth();
            			}
                        width *= widthRatio;

                        if (viewLayoutParams.height > 0) 
                        {
                        	height = viewLayoutParams.height;
                        } 
                        else 
                        {
                        	height = v.getMeasuredHeight();
                        }
                        
                        height *= heightRatio;
                        
                        // "Deflate" view dimensions with padding.
                        width -= paddingWidth; 
                        height -= paddingHeight; 

                        // The cap only shrinks the space and is skipped when its result is not
                        // positive. Example: an ancestor 1000 wide with widthRatio 0.5 and padding
                        // 20 gives 480, so a 720 spec's viewWidth falls from 700 to 480.
                        if (width > 0 && viewWidth > width)
                        {
                        	        	viewWidth = width;
                        }
                        if (height > 0 && viewHeight > height)
                        {
                        	        	viewHeight = height;
                        }
                    }
                    break;
                }

                parent = parent.getParent();
            }

        }

        Drawable drawable = getDrawable();

        if(drawable != null)
        {
            if (adjustWidth && adjustHeight) 
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0) 
                {
                    // Scale the drawable to fit both dimensions.
                    double match = Math.min(Math.abs(viewWidth / drawableWidth), Math.abs(viewHeight / drawableHeight));
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back so the spec covers the whole view.
                    int setWidth = (int)(drawableWidth * match + 0.5d) + paddingWidth;
                    int setHeight = (int)(drawableHeight * match + 0.5d) + paddingHeight;
                    
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                            		setWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                            		setHeight,
                                    MeasureSpec.EXACTLY));
                } 
                else 
                {
                	// Drawables reporting an intrinsic size of 0 or less keep the unchanged specs.
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (adjustWidth)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0) 
                {
                	// The width spec is replaced only when the ancestor cap made viewWidth smaller
                	// than the spec allows; otherwise the original spec passes through. The height
                	// always becomes EXACTLY viewWidth times height over width, plus padding: 480
                	// with a 200 by 100 drawable gives 240.
                	super.onMeasure(viewWidth < widthSize - paddingWidth
                			? MeasureSpec.makeMeasureSpec((int)(viewWidth + 0.5d) + paddingWidth, MeasureSpec.EXACTLY)
                			: widthMeasureSpec, 
                			MeasureSpec.makeMeasureSpec(
                					(int)(
                							(viewWidth * drawableHeight / drawableWidth)
                									+ 0.5d) + paddingHeight, 
                							MeasureSpec.EXACTLY));
                } 
                else 
                {
                    	super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
                }
            } 
            else if (adjustHeight)
            {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) 
                {
                    // Mirrors the width case: the width is derived as viewHeight times width over
                    // height, plus padding, and the height spec changes only when the cap shrank
                    // viewHeight.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                    		(int)(
                    				(viewHeight * drawableWidth / drawableHeight) 
                    					+ 0.5d) + paddingWidth, 
                    						MeasureSpec.EXACTLY), viewHeight < heightSize - paddingHeight
                    				? MeasureSpec.makeMeasureSpec((int)(viewHeight + 0.5d) + paddingHeight, MeasureSpec.EXACTLY)
                    				: heightMeasureSpec);
                } 
                else 
                {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
                }
            } 
            else 
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } 
        else 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
