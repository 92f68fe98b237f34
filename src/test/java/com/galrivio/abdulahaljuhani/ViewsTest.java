/*
 * Robolectric tests for the app's custom views: how the aspect-ratio image view measures, how the
 * scrim layouts paint window insets, that the detaching recycler view loses its adapter, and which
 * span count the column grid picks. Each test builds views against the one activity field, then
 * measures, draws or attaches them and checks sizes, painted rectangles, the adapter or the span
 * count. The image helper gives a 200 by 100 drawable that the other tests measure against. Tests
 * that call setContentView replace whatever content that activity showed before.
 */
package com.galrivio.abdulahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly created and
     * resumed activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    BitmapDrawable image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With the bitmap's density equal to the display's, BitmapDrawable does no density
        // scaling, so the intrinsic size stays 200 by 100 pixels.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    AspectRatioImageView measured(String scale, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, scale).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(image(200, 100));
        // The width is fixed while the height may be anything up to the limit, which leaves the
        // view free to derive its height from the image's 2:1 shape.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewFollowsTheImage() {
        // Width 300 with a 2:1 image gives height 300 / 2 = 150, well under the 1000 limit.
        AspectRatioImageView byWidth = measured("width", 300, 1000);
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // The 2:1 shape would need height 150, above the 100 limit, so the height stays 100 and
        // the width shrinks to 100 × 2 = 200.
        AspectRatioImageView both = measured("width|height", 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsBoundByItsReferenceAncestor() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width")
                .addAttribute(R.attr.ratioReference, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(image(200, 100));
        reference.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The reference is 400 wide and widthRatio is 0.5, giving width 200 and, at 2:1, height
        // 100.
        assertEquals(100, view.getMeasuredHeight());

        // A reference that is no ancestor: the search ends at the window's root view.
        AspectRatioImageView unbound = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width")
                .addAttribute(R.attr.ratioReference, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        unbound.setImageDrawable(image(200, 100));
        activity.setContentView(unbound);
        unbound.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The result follows the full 400 px width from the spec: 400 / 2 = 200.
        assertEquals(200, unbound.getMeasuredHeight());
    }

    /** Records the rectangles that the scrim paints. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // The backing bitmap matches the 1080 by 1920 bounds the layouts are laid out to
            // below.
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // Each rectangle is copied so that a later change to the passed object cannot alter
            // the recorded entries.
            rects.add(new Rect(rect));
        }
    }

    /**
     * Insets of 63 px at the top and 126 px at the bottom, which the scrim test expects to see
     * painted.
     */
    static final WindowInsets INSETS = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 63, 0, 126)).build();

    @Test
    public void scrimLayoutsPaintTheInsets() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
        // Reflection requires each layout class to have a public constructor taking a Context and
        // an AttributeSet.
        for (Class<?> type : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
            // With a foreground set, the layout skips drawing until insets arrive; applying them
            // is what switches drawing on.
            assertTrue(layout.willNotDraw());
            layout.dispatchApplyWindowInsets(INSETS);
            assertFalse(layout.willNotDraw());
            layout.layout(0, 0, 1080, 1920);
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            assertTrue(type.getName(), canvas.rects.contains(new Rect(0, 0, 1080, 63)));
            // The bottom band starts at 1920 - 126 = 1794.
            assertTrue(type.getName(), canvas.rects.contains(new Rect(0, 1794, 1080, 1920)));
        }
    }

    @Test
    public void scrimLayoutWithoutDrawableNeverDraws() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build());
        layout.dispatchApplyWindowInsets(INSETS);
        // Without an insetForeground attribute, even applied insets leave drawing off.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A layout manager is set so the list can lay out its single item once attached.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        // Replacing the content view detaches the list from the window, which is when it drops its
        // adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void columnGridPicksTheSpanCountNearestTheReferenceWidth() {
        // The theme's reference width is 720dp, 720 px here: two columns aim at 360 px, and a
        // 1000 px list gets three of 333 px.
        RecyclerView list = new RecyclerView(activity);
        // Two columns are asked for; the manager may change this once it knows the list's width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(1000, 500));
        // Running the main looper's pending work lets layout run, and with it the span count
        // update.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, it starts once more from the two columns asked for.
        activity.setContentView(new View(activity));
        activity.setContentView(list, new ViewGroup.LayoutParams(1000, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
