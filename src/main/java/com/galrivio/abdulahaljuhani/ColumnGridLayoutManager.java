package com.galrivio.abdulahaljuhani;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that picks the span count whose column width
 * is closest to a reference column width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/*
	 * The number of span counts, starting from the initial one,
	 * that are tried when recalculating the span count
	 */
	protected static final int RECALCULATION_VOLATILITY = 9;

	/**
	 * A reference to the recycler view, so that the span count can be reset
	 * after being attached and know the width
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = 
			new WeakReference<RecyclerView>(null);
	
	/**
	 * Last requested span count, set by setSpanCount so each recalculation starts from it; the
	 * recalculated count goes to the superclass alone.
	 */
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * A listener class used to update the span count once the
	 * recycler view has been laid out.
	 */
	protected final class SpanCountUpdater implements 
			ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Held strongly only until the first global layout, when the listener removes itself.
		 */
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			// Unregister the current instance so that it is only used once
			final RecyclerView recyclerView = this.recyclerView;

			// removeOnGlobalLayoutListener exists only from API 16; older versions need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Update the span count, which is only known after layout
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
	
	/**
	 * Calculate the span count whose actual column width is closest
	 * to the reference width divided by the given span count
	 * 
	 * @param spanCount The user-defined or default span count
	 * @return A recalculated span count or the original span count
	 */
	protected final int calculateSpanCount(int spanCount) {
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (null == recyclerView) {
			return spanCount;
		}

		// Width is zero before the first layout, so the real count is computed later by
		// SpanCountUpdater and the given count is used for now.
		if (recyclerView.getWidth() == 0) {
			// Listen for layout change
			final SpanCountUpdater listener = 
					new SpanCountUpdater(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

			// It is necessary to wait for layout to finish to determine the real span count
			return spanCount;
		}
		
		final Context context = recyclerView.getContext();
		if (ThemeUtils.hasReferenceWidth(context)) {
			final int totalWidth = recyclerView.getWidth();

			final int referenceWidth = ThemeUtils.getReferenceWidth(context);
			// Target column width. For example, a reference width of 1200 with spanCount 3 gives
			// 400; a view 1000 wide then tries 1000/3=333 (diff 67) and 1000/4=250 (diff 150), and
			// the search stops and keeps 3.
			final int targetColumnWidth = referenceWidth / spanCount;

			// Search from the initial span count to a limited
			// number of columns for the closest column width 
			int recommendedSpanCount = spanCount;
			int lastDifference = Integer.MAX_VALUE;
			int lowestDifference = Integer.MAX_VALUE;
			// Only counts from spanCount to spanCount + 8 are tried, never fewer columns than
			// requested.
			for (int i = 0; i < RECALCULATION_VOLATILITY; i++) {
				// Calculate the difference between the desired column width
				// and the actual column width at the current spanCount
				int currentSpanCount = spanCount + i;
				int actualColumnWidth = totalWidth / currentSpanCount;
				int actualColumnSingleDifference =
						Math.abs(actualColumnWidth - targetColumnWidth);

				if (actualColumnSingleDifference < lowestDifference) {
					lowestDifference = actualColumnSingleDifference;
					recommendedSpanCount = currentSpanCount;
				}
				else if (lastDifference < actualColumnSingleDifference) {
					/*
					 * The difference started growing, so the closest
					 * column width has already been found
					 */
					return recommendedSpanCount;
				}
				
				lastDifference = actualColumnSingleDifference;
			}
			return recommendedSpanCount;
		}
		else {
			return spanCount;
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		// Weak so the layout manager does not keep a detached view alive.
		this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		
		// Update the spanCount now that it is needed by the layout manager
		final int spanCount = calculateSpanCount(this.spanCount);
		super.setSpanCount(spanCount);
	}
	
	@Override 
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
