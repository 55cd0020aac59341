/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 bitmap, so the drawable's
 * ratio is 2:1 and each expected size follows from it. view() always sets aspectMatch and adds
 * optional attribute pairs, and measure() gives exact width and height specs.
 */
package alnovex.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String match, String... attributes) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, match);
		// Extra attributes come in pairs: the attribute id as a decimal string, then its value.
		for (int i = 0; i < attributes.length; i += 2) {
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// Matching the display density keeps the drawable at 200 by 100 with no scaling.
		bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
		return view;
	}

	private static void measure(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void bothBitsFitTheDrawableInsideTheSpec() {
		AspectRatioImageView view = view("width|height");
		measure(view, 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		// 300 wide gives 300 / 2 = 150 high, which fits the 300 bound.
		assertEquals(150, view.getMeasuredHeight());

		// An unspecified height, as in a vertical scroll container, sets no bound.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void widthBitMakesTheHeightFollowTheWidth() {
		AspectRatioImageView view = view("width");
		measure(view, 300, 40);
		assertEquals(300, view.getMeasuredWidth());
		// The height follows the width even though the exact spec asked for 40: 300 / 2 = 150.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void ancestorWithTheTargetIdCapsTheSize() {
		AspectRatioImageView view = view("width|height",
				String.valueOf(R.attr.ratioTargetId), "@id/tracks",
				String.valueOf(R.attr.widthRatio), "0.5");
		FrameLayout target = new FrameLayout(activity);
		target.setId(R.id.tracks);
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout inner = new FrameLayout(activity);
		target.addView(inner);
		inner.addView(view);
		// The target, found above the inner frame, is 400 wide, and widthRatio 0.5 caps the width
		// at 200; the height is then 200 / 2 = 100.
		measure(view, 300, 300);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
