/*
 * onInterceptTouchEvent and onTouchEvent share startY, direction, pull and refreshing. While the
 * child scrolls, interception watches each move; once pullDirection picks an edge, this frame
 * takes the gesture. onTouchEvent then turns finger travel into pull, pads the header or footer by
 * half of it and on release past threshold calls startRefresh. refreshing then makes both touch
 * methods ignore input until onRefreshComplete calls reset. createRefreshableView runs inside this
 * class's constructor, before the subclass's own field initialisers, so it must not depend on
 * subclass fields.
 */
package com.lornerex.refresh;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornerex.R;

/**
 * The store's pull-to-refresh frame: a header (pull_to_refresh_header), the refreshable view and a
 * footer (pull_to_load_footer), one above the other. Pulling down at the top past a threshold and
 * releasing calls onPullDownToRefresh; pulling up at the bottom, or tapping the footer, calls
 * onPullUpToRefresh. The owner calls onRefreshComplete when done. Attributes (AppStorePullToRefresh):
 * AppStoreptrMode pullDownFromTop | pullUpFromBottom | both (default both), header background and
 * text colour, the refreshable view's background. Header and footer are not put inside the list,
 * so list positions stay the owner's data indexes.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * One listener receives both directions; the footer tap uses onPullUpToRefresh as well.
	 */
	public interface OnRefreshListener2 {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	/**
	 * mode holds these as bits and is tested with &, so the value 3 enables both directions.
	 */
	private static final int MODE_PULL_DOWN = 0x1;
	private static final int MODE_PULL_UP = 0x2;

	private int mode = MODE_PULL_DOWN | MODE_PULL_UP;
	private final T refreshableView;
	private final View header, footer;
	private final ImageView headerImage, footerImage;
	private final ProgressBar headerProgress, footerProgress;
	private final TextView headerText, footerText;
	private final int threshold, touchSlop;
	/**
	 * startY is the finger's y at ACTION_DOWN; direction is 0 until a pull edge is chosen, then
	 * MODE_PULL_DOWN or MODE_PULL_UP; pull is half the finger travel in pixels.
	 */
	private float startY;
	private int direction;
	private int pull;
	/**
	 * True from startRefresh until onRefreshComplete; while true, all touch handling is skipped.
	 */
	private boolean refreshing;
	private OnRefreshListener2 onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		footer = inflater.inflate(R.layout.pull_to_load_footer, this, false);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		footerImage = (ImageView) footer.findViewById(R.id.pull_to_load_image);
		footerProgress = (ProgressBar) footer.findViewById(R.id.pull_to_load_progress);
		footerText = (TextView) footer.findViewById(R.id.pull_to_load_text);
		// Made before the attributes are read, because the background attribute below is applied
		// to it.
		refreshableView = createRefreshableView(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppStorePullToRefresh);
		// The attribute replaces the default of both directions.
		mode = a.getInteger(R.styleable.AppStorePullToRefresh_AppStoreptrMode, mode);
		if (a.hasValue(R.styleable.AppStorePullToRefresh_AppStoreptrHeaderBackground)) {
			header.setBackgroundDrawable(a.getDrawable(R.styleable.AppStorePullToRefresh_AppStoreptrHeaderBackground));
			// The footer takes the header's background too.
			footer.setBackgroundDrawable(a.getDrawable(R.styleable.AppStorePullToRefresh_AppStoreptrHeaderBackground));
		}
		if (a.hasValue(R.styleable.AppStorePullToRefresh_AppStoreptrHeaderTextColor)) {
			ColorStateList color = a.getColorStateList(R.styleable.AppStorePullToRefresh_AppStoreptrHeaderTextColor);
			headerText.setTextColor(color);
			footerText.setTextColor(color);
		}
		if (a.hasValue(R.styleable.AppStorePullToRefresh_AppStoreptrAdapterViewBackground)) {
			refreshableView.setBackgroundDrawable(a.getDrawable(R.styleable.AppStorePullToRefresh_AppStoreptrAdapterViewBackground));
		}
		a.recycle();

		// The order of addView sets the vertical order; height 0 with weight 1 makes the
		// refreshable view fill the space between header and footer.
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A footer tap starts loading more unless a refresh is running; reset hides the footer
		// when pull up is not enabled, so the tap can't happen then.
		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!refreshing) {
					startRefresh(MODE_PULL_UP);
				}
			}
		});
		// 60 dp in pixels; at density 2 that is 120 px, and because pull is half the finger
		// travel, the finger must move 240 px.
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Starts with the header hidden and the footer shown only when pull up is enabled.
		reset();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first item at the top (or nothing). */
	protected abstract boolean isReadyForPullDown();

	/** True when the view shows its last item at the bottom (or nothing). */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2 listener) {
		onRefreshListener = listener;
	}

	/** Closes the header and puts the footer back to "tap to load more". */
	public void onRefreshComplete() {
		// Must follow every refresh; without it refreshing stays true and this frame ignores every
		// later touch.
		refreshing = false;
		reset();
	}

	/**
	 * Clears direction and pull so the next gesture starts undecided.
	 */
	private void reset() {
		direction = 0;
		pull = 0;
		header.setVisibility(GONE);
		header.setPadding(0, 0, 0, 0);
		headerImage.setVisibility(VISIBLE);
		headerProgress.setVisibility(GONE);
		headerText.setText(R.string.pull_to_refresh_pull_label);
		footer.setVisibility((mode & MODE_PULL_UP) != 0 ? VISIBLE : GONE);
		footer.setPadding(0, 0, 0, 0);
		footerImage.setVisibility(VISIBLE);
		footerProgress.setVisibility(GONE);
		footerText.setText(R.string.pull_to_load_tap_label);
	}

	/**
	 * The labels change before the listener is called, and the call happens on the calling thread.
	 */
	private void startRefresh(int which) {
		refreshing = true;
		header.setPadding(0, 0, 0, 0);
		footer.setPadding(0, 0, 0, 0);
		if (which == MODE_PULL_DOWN) {
			header.setVisibility(VISIBLE);
			headerImage.setVisibility(GONE);
			headerProgress.setVisibility(VISIBLE);
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
		} else {
			footerImage.setVisibility(GONE);
			footerProgress.setVisibility(VISIBLE);
			footerText.setText(R.string.pull_to_load_loading_label);
		}
		if (onRefreshListener != null) {
			if (which == MODE_PULL_DOWN) {
				onRefreshListener.onPullDownToRefresh();
			} else {
				onRefreshListener.onPullUpToRefresh();
			}
		}
	}

	/** Picks the pull direction once the finger has moved past the touch slop. */
	private int pullDirection(float dy) {
		// Example with touchSlop 16: dy 10 gives 0 even at the top; dy 20 at the top with pull
		// down enabled gives MODE_PULL_DOWN; dy -20 is checked against the bottom instead.
		if (Math.abs(dy) > touchSlop) {
			if (dy > 0 && (mode & MODE_PULL_DOWN) != 0 && isReadyForPullDown()) {
				return MODE_PULL_DOWN;
			}
			if (dy < 0 && (mode & MODE_PULL_UP) != 0 && isReadyForPullUp()) {
				return MODE_PULL_UP;
			}
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing the frame never intercepts, so the list scrolls normally.
		if (refreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
			direction = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			direction = pullDirection(ev.getY() - startY);
		}
		// Returning true hands the rest of the gesture to onTouchEvent and sends the child
		// ACTION_CANCEL.
		return direction != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN arrives here only when no child took it; returning true keeps the rest
			// of the gesture coming.
			startY = ev.getY();
			direction = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - startY;
			// The direction is chosen once per gesture; if the finger later goes back past startY,
			// pull is clamped to 0 below instead.
			if (direction == 0) {
				direction = pullDirection(dy);
			}
			// Example: pulling down with dy 300 gives pull 150 and header top padding 75; with a
			// threshold of 120 the label reads release.
			pull = (int) Math.max(0, (direction == MODE_PULL_DOWN ? dy : -dy) / 2);
			if (direction == MODE_PULL_DOWN) {
				header.setVisibility(VISIBLE);
				header.setPadding(0, pull / 2, 0, 0);
				headerText.setText(pull >= threshold ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			} else if (direction == MODE_PULL_UP) {
				footer.setPadding(0, 0, 0, pull / 2);
				footerText.setText(pull >= threshold ? R.string.pull_to_load_release_label
						: R.string.pull_to_load_pull_label);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only ACTION_UP past the threshold starts a refresh; ACTION_CANCEL always resets,
			// however far the pull went.
			if (direction != 0 && pull >= threshold && ev.getAction() == MotionEvent.ACTION_UP) {
				startRefresh(direction);
			} else {
				reset();
			}
			return true;
		}
		// Other actions, such as extra pointers, are not handled.
		return false;
	}
}
