/*
 * Sizes an ImageView so that one or both sides follow its drawable's intrinsic aspect ratio. The
 * constructor reads the fit sides, an optional ancestor id and width and height ratios once, and
 * keeps them final. onMeasure takes the space the parent offers, minus padding, and may cap it by
 * that ancestor's size times the ratios. It then scales the drawable into that space and passes
 * exact specs to ImageView.onMeasure. With no drawable, no fit side or a non-positive intrinsic
 * size, ImageView measures with the original specs.
 */
package com.alvario.rame;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extends ImageView to fit its width and/or height to the aspect ratio of
 * its drawable. Additionally, you can set a reference ancestor view and
 * width/height ratios that limit the size available for fitting.
 * If this view has padding set it will be respected here.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * @param context The context.
	 * @param attributeSet The attributes.
	 */
	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	/**
	 * @param context The context.
	 * @param attrs The attrs.
	 * @param defStyle The defStyle.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The fit attribute is read as bit flags: bit 1 fits the width and bit 2 fits the height,
		// so a value of 3 sets both and 0 sets neither.
		this.fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		this.fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Both ratios default to 1. When both stay at 1, onMeasure skips the ancestor lookup even
		// if a reference view id is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken off the available size before scaling and added back to the final
		// sizes, so the drawable is fitted to the content area.
		final int padding = getPaddingLeft() + getPaddingRight();
		final int paddingy = getPaddingTop() + getPaddingBottom();
		double max_width = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double max_height = MeasureSpec.getSize(heightMeasureSpec) - paddingy;

		// If there is a reference ancestor view, limit max_width and max_height by it
		if(this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// The search starts at the parent and walks upward to the first ancestor whose id
			// matches. If none matches, the ancestor sets no limit.
			View referenceView = (View) this.getParent();
			while(referenceView != null) {
				if(referenceView.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
					if(lp != null) {
						// A positive layout width is used as it is; otherwise the ancestor's last
						// measured width is used. For example, a width of 600 with widthRatio 0.5
						// and horizontal padding 20 gives 280.
						double reference_width = lp.width > 0 ? lp.width : referenceView.getMeasuredWidth();
						reference_width = this.widthRatio * reference_width;
						reference_width = reference_width - padding;

						double reference_height = lp.height > 0 ? lp.height : referenceView.getMeasuredHeight();
						reference_height = this.heightRatio * reference_height;
						reference_height = reference_height - paddingy;
						// The cap applies only when it is positive and smaller than the size from
						// the spec.
						if(reference_width > 0 && max_width > reference_width) {
							max_width = reference_width;
						}
						if(reference_height > 0 && max_height > reference_height) {
							max_height = reference_height;
						}
					}
					break;
				}
				referenceView = referenceView.getParent() instanceof View ? (View) referenceView.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();
		if(d != null) {
			// ImageView (and subclass) handling.
			if(this.fitWidth && this.fitHeight) {
				double intrinsic_width = d.getIntrinsicWidth();
				double intrinsic_height = d.getIntrinsicHeight();
				if(intrinsic_width > 0 && intrinsic_height > 0) {
					// These are the scale factors that make each side fill its space. For example,
					// a 400x300 space and a 200x100 drawable give 2 and 3; the smaller one, 2,
					// yields 400x200 before padding.
					double x_ratio = Math.abs(max_width / intrinsic_width);
					double y_ratio = Math.abs(max_height / intrinsic_height);

					// a side left unspecified (as in a scroll container) sets no limit
					final double ratio = heightMode == MeasureSpec.UNSPECIFIED ? x_ratio
							: widthMode == MeasureSpec.UNSPECIFIED ? y_ratio : Math.min(x_ratio, y_ratio);
					intrinsic_width = intrinsic_width * ratio;
					intrinsic_height = intrinsic_height * ratio;

					// Adding .5 before the int cast rounds the non-negative size to the nearest
					// pixel.
					int final_width = ((int) (intrinsic_width + .5)) + padding;
					int final_height = ((int) (intrinsic_height + .5)) + paddingy;

					widthSize = MeasureSpec.makeMeasureSpec(final_width, MeasureSpec.EXACTLY);
					heightSize = MeasureSpec.makeMeasureSpec(final_height, MeasureSpec.EXACTLY);

					super.onMeasure(widthSize, heightSize);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if(this.fitWidth) { // fit width
				double intrinsic_width = d.getIntrinsicWidth();
				if(intrinsic_width > 0) {
					double intrinsic_height = d.getIntrinsicHeight();

					// The height follows from the available width, and the width spec is passed on
					// unchanged. For example, a width of 300 and a 200x100 drawable give a height
					// of 150 plus vertical padding.
					int final_height = ((int) (max_width * intrinsic_height / intrinsic_width + .5)) + paddingy;

					heightSize = MeasureSpec.makeMeasureSpec(final_height, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, heightSize);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if(this.fitHeight) { // fit height.
				double intrinsic_height = d.getIntrinsicHeight();
				if(intrinsic_height > 0) {
					double intrinsic_width = d.getIntrinsicWidth();

					// The width follows from the available height, and the height spec is passed
					// on unchanged.
					int final_width = ((int) (max_height * intrinsic_width / intrinsic_height + .5)) + padding;

					widthSize = MeasureSpec.makeMeasureSpec(final_width, MeasureSpec.EXACTLY);
					super.onMeasure(widthSize, heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else { // Without a drawable, measure as a normal view.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
	}

}
