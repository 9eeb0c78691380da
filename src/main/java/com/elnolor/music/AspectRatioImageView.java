/*
 * Sizes an image view so it keeps its drawable's aspect ratio, optionally within a box capped at a
 * fraction of a chosen ancestor's size. The constructor reads the fixed-side flags, the anchor id
 * and two ratios from styled attributes once. onMeasure then shrinks the padded content space to
 * the anchor-derived limit and computes the dependent side from the drawable's intrinsic size. It
 * swaps in an exact spec for that side, or for both sides, before calling ImageView. Without a
 * drawable, a fixed flag or a positive intrinsic size, ImageView measures with the incoming specs.
 */
package com.elnolor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);

		// The styled attributes are resolved with defStyle as the default style attribute and no
		// default style resource; the TypedArray is recycled once all five values are copied out.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// fixed is a bit set: 1 = scale height to width, 2 = scale width to height
		widthFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 1) == 1;
		heightFixed = (a.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 2) == 2;
		// -1 marks "no anchor", and onMeasure skips the ancestor walk on that value.
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, -1);
		// Both ratios default to 1.0, and when both stay 1.0 the anchor is ignored even if it is
		// set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	private final boolean widthFixed;
	private final boolean heightFixed;
	private final int anchorViewId;
	private final double widthRatio;
	private final double heightRatio;

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The spec mode is ignored, so the size of an AT_MOST or UNSPECIFIED spec is used as if it
		// were the available space.
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		// This is the content area inside the padding; it is negative when the padding exceeds the
		// given size.
		double width = widthSize - horizontalPadding;
		double height = heightSize - verticalPadding;

		// limit the available size to a fraction of the given ancestor's size
		if (this.anchorViewId != -1) {
			if (this.widthRatio != 1.0 || this.heightRatio != 1.0) {
				// The walk ends at the root, whose parent is not a view.
				View ancestor = this.getParent() instanceof View ? (View) this.getParent() : null;
				while (ancestor != null) {
					if (ancestor.getId() == this.anchorViewId) {
						ViewGroup.LayoutParams params = ancestor
								.getLayoutParams();
						if (params != null) {
							// A positive layout-param size wins over the measured size;
							// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
							// ancestor's measured size. For example, an anchor measured at 1000 px
							// with ratio 0.5 and 20 px of horizontal padding gives reqW = 480.
							double reqW = (params.width > 0 ? params.width
									: ancestor.getMeasuredWidth())
									* this.widthRatio - horizontalPadding;
							double reqH;
							if (params.height > 0) {
								reqH = params.height * this.heightRatio
										- verticalPadding;
							} else {
								reqH = ancestor.getMeasuredHeight()
										* this.heightRatio - verticalPadding;
							}

							// Non-positive limits, such as those from an ancestor that has not
							// been measured, are skipped, and a limit only ever shrinks the space.
							if (reqW > 0) {
								if (width > reqW) {
									width = reqW;
								}
							}
							if (reqH > 0) {
								if (height > reqH) {
									height = reqH;
								}
							}
						}
						// Only the nearest ancestor with the id is used; if none matches, the
						// space stays as given.
						break;
					}
					ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
				}
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.widthFixed && this.heightFixed) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// With both sides fixed, the smaller scale wins so the image fits both ways:
					// 400x300 of space and a 200x100 drawable give scales 2 and 3, so the result
					// is 400x200 plus padding.
					double ratio = Math.abs(width / dw);
					ratio = Math.min(ratio, Math.abs(height / dh));
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) (dw * ratio + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) (dh * ratio + 0.5) + verticalPadding,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				} else {
					// Drawables without an intrinsic size report -1, which lands here and uses
					// ImageView's own measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.widthFixed) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// Height follows width, and the width spec passes through unchanged: 300 px of
					// width and a 600x400 drawable give 0.5 + 200 = 200.5, truncated to 200.
					double reqH = 0.5 + width * d.getIntrinsicHeight() / dw;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) reqH
							+ verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.heightFixed) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					// Mirror of the width-fixed case: the width is derived from the available
					// height, and the height spec passes through unchanged.
					double reqW = 0.5 + height * d.getIntrinsicWidth() / dh;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) reqW
							+ horizontalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
