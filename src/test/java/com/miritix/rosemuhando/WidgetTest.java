/*
 * Exercises two custom views under Robolectric by measuring or attaching them and checking the
 * outcome. AspectRatioImageView is given a 100 by 50 drawable and measured under various fit flags
 * and ancestors, and its measured size is checked. DetachingRecyclerView is attached to an
 * activity's content view with an adapter and then removed, and its adapter is checked.
 */
package com.miritix.rosemuhando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds the view from a synthetic attribute set; parentId and widthRatio are only added
     * together, when parentId is non-null. The 100 by 50 drawable gives every case a 2:1
     * width-to-height ratio.
     */
    private AspectRatioImageView image(String fit, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST lets the view pick any size up to each limit, so the asserted sizes show what it
     * chose.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsFlags() {
        // Width 300 gives height 300 / 2 = 150, which fits under the 200 limit, so both limits are
        // respected.
        AspectRatioImageView both = image("width|height", null, null);
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Only width is fitted: width 300 yields height 150, and the test expects 150 even though
        // the height limit is 100.
        AspectRatioImageView width = image("width", null, null);
        measure(width, 300, 100);
        assertEquals(150, width.getMeasuredHeight());

        // Only height is fitted: height 100 yields width 100 * 2 = 200.
        AspectRatioImageView height = image("height", null, null);
        measure(height, 300, 100);
        assertEquals(200, height.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // The ancestor carries the id named in parentId and has a 400-pixel layout width, with one
        // plain FrameLayout between it and the view.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = image("width|height", "@id/recycler", "0.5");
        parent.addView(view);
        measure(view, 300, 300);
        // 400 * 0.5 = 200 caps the width below the 300 limit, and the 2:1 ratio then gives height
        // 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // This view's parents never include a view with that id, so no cap applies and the width
        // stays at the 300 limit.
        AspectRatioImageView elsewhere = image("width|height", "@id/recycler", "0.5");
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(elsewhere);
        measure(elsewhere, 300, 300);
        assertEquals(300, elsewhere.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio544520));
        FrameLayout root = new FrameLayout(activity);
        // The recycler must be attached to a window first so that removing it later counts as a
        // detach.
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
