/*
 * Sizes an ImageView during measurement so that the drawable keeps its own proportions within the
 * space it is given. The constructor reads the layout attributes once into final fields. onMeasure
 * then works in three stages. It turns the incoming specs into content sizes by removing padding.
 * Optionally, it caps those sizes by a fraction of a chosen ancestor's size. It then passes
 * adjusted specs to ImageView according to which of the width and height match flags are set.
 */
package alnovex.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

	/**
	 * Fractions of the target ancestor's size that cap this view's content width and height; both
	 * default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of the ancestor to measure against, or -1 when none was given in the layout.
	 */
	private final int ratioTargetId;
	/**
	 * When only this flag is set, the width spec is kept and the height is derived from the
	 * drawable.
	 */
	private final boolean matchWidth;
	/**
	 * When only this flag is set, the height spec is kept and the width is derived; when both
	 * flags are set, the drawable is scaled to fit inside both bounds.
	 */
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// All the defaults below (aspectMatch 0, no target, ratios of 1) leave measuring exactly
		// as in a plain ImageView.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch is a bit set: 0x01 turns on matchWidth and 0x02 turns on matchHeight, so a
		// value of 3 turns on both.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02);
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTargetId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every attribute must be read before recycle, because the TypedArray cannot be used after
		// it.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthSpecInt, int heightSpecInt) {
		int widthMode = MeasureSpec.getMode(widthSpecInt);
		int heightMode = MeasureSpec.getMode(heightSpecInt);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are content sizes; with an UNSPECIFIED spec the size is often 0, which the mode
		// checks further down account for.
		double actualWidth = MeasureSpec.getSize(widthSpecInt) - paddingWidth;
		double actualHeight = MeasureSpec.getSize(heightSpecInt) - paddingHeight;
		// The cap is skipped when both ratios are 1, even if a target id is set.
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// look for the ancestor whose size limits this view
			View targetView = null;
			// Parents that are not Views, such as the view root at the top, are passed over;
			// targetView is reset on each miss, so it ends up null when no ancestor has the id.
			for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof View) {
					targetView = (View)parent;
					if (targetView.getId() == ratioTargetId) {
						break;
					} else {
						targetView = null;
					}
				}
			}
			if (targetView != null) {
				ViewGroup.LayoutParams lp = targetView.getLayoutParams();
				if (lp != null) {
					// A fixed layout width is preferred; match_parent or wrap_content (not
					// positive) fall back to the target's last measured width. Padding is
					// subtracted after scaling: 400 px at 0.5 with 20 px padding gives 180.
					double targetWidth = (lp.width > 0 ? lp.width :
							targetView.getMeasuredWidth()) * widthRatio - paddingWidth;
					double targetHeight = lp.height > 0 ? lp.height * heightRatio - paddingHeight :
							targetView.getMeasuredHeight() * heightRatio - paddingHeight;
					// The cap only ever shrinks a size; a target that is not yet measured gives a
					// non-positive cap and changes nothing.
					if (targetWidth > 0) {
						if (actualWidth > targetWidth) {
							actualWidth = targetWidth;
						}
					}
					if (targetHeight > 0) {
						if (actualHeight > targetHeight) {
							actualHeight = targetHeight;
						}
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				double realWidth = d.getIntrinsicWidth();
				double realHeight = d.getIntrinsicHeight();
				if (realWidth > 0 && realHeight > 0) {
					// Drawable 200x100 inside 300x300 gives scales 1.5 and 3; the smaller, 1.5,
					// wins below, giving 300x150 plus padding.
					double arw = Math.abs(actualWidth / realWidth);
					double arh = Math.abs(actualHeight / realHeight);
					// An unspecified size sets no bound, so the other one decides; with neither, the
					// drawable keeps its own size.
					if (widthMode == MeasureSpec.UNSPECIFIED) {
						arw = heightMode == MeasureSpec.UNSPECIFIED ? 1 : arh;
					}
					if (heightMode == MeasureSpec.UNSPECIFIED) {
						arh = arw;
					}
					double ar = Math.min(arw, arh);
					// Adding 0.5 before the int cast rounds to the nearest pixel; both specs are
					// EXACTLY, so ImageView keeps these sizes.
					int newWidth = (int)(realWidth * ar + 0.5) + paddingWidth;
					int newHeight = (int)(realHeight * ar + 0.5) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size, which report -1, get the default
					// measuring.
					super.onMeasure(widthSpecInt, heightSpecInt);
				}
			} else if (matchWidth) {
				double width = d.getIntrinsicWidth();
				if (width > 0) {
					double height = d.getIntrinsicHeight();
					// A capped actualWidth only shapes this height, while the width spec passes
					// through unchanged; width 300 with a 200x100 drawable gives 150 plus padding.
					int newHeight = (int)(0.5 + actualWidth * height / width) + paddingHeight;
					super.onMeasure(widthSpecInt, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthSpecInt, heightSpecInt);
				}
			} else if (matchHeight) {
				double height = d.getIntrinsicHeight();
				if (height > 0) {
					double width = d.getIntrinsicWidth();
					// Mirror of the width case: height 150 with a 200x100 drawable gives width 300
					// plus padding.
					int newWidth = (int)(0.5 + actualHeight * width / height) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightSpecInt);
				} else {
					super.onMeasure(widthSpecInt, heightSpecInt);
				}
			} else {
				super.onMeasure(widthSpecInt, heightSpecInt);
			}
		} else {
			super.onMeasure(widthSpecInt, heightSpecInt);
		}
	}
}
