/*
 * Snaps a RecyclerView to an item after a fling and, through its scroll listener, after a scroll
 * comes to rest. onFling stores the velocities. When either velocity exceeds the view's minimum
 * fling velocity, snapFromFling asks findTargetSnapPosition for an adapter position and starts a
 * smooth scroller toward it. The target is the current snap view's position plus an item count:
 * the distance the fling calculator estimates under a velocity-dependent friction, divided by the
 * average item extent. Snap views and offsets follow snapMode (start or center) and, for
 * horizontal start snapping, the layout direction. recyclerView must be set before onFling runs,
 * and the orientation helpers are cached per layout manager.
 */
package com.vivo.springkit.snap;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import spring.SpringConfig;

import logging.DebugLog;

import fling.FlingCalculator;

public class FlingSnapHelper extends RecyclerView.OnFlingListener
{

	private static final String TAG = "FlingSnapHelper";
	/**
	 * Cap on the velocity magnitude passed to setValue; the sign is kept.
	 */
	private int maxVelocity = 7000;
	private SpringConfig springConfig = new SpringConfig(defaultTension, defaultFriction);
	/**
	 * Friction factors for slow and fast flings. computeFactor blends between them, and returns 0
	 * (the plain compute path) if either is not positive.
	 */
	private float startFactor = 4.0f;
	private float endFactor = 2.0f;
	/**
	 * Used as velocity thresholds: below smallDistance the start factor applies, above
	 * largeDistance the end factor applies, and in between the factor falls linearly.
	 */
	private int smallDistance = DEFAULT_MIN_DISTANCE;
	private int largeDistance = DEFAULT_MAX_DISTANCE;
	/**
	 * Last factor chosen by updateFriction; it also appears in the distance logs.
	 */
	private float currentFriction = 0.0f;
	/**
	 * Set by onFling and read later by the smooth scroller's onTargetFound.
	 */
	private int velocityX;
	private int velocityY;
	/**
	 * Told of every fling before this helper handles it; its return value is ignored.
	 */
	private RecyclerView.OnFlingListener externalFlingListener;
	RecyclerView recyclerView;
	private OrientationHelper verticalHelper;
	private OrientationHelper horizontalHelper;
	private FlingCalculator flingCalculator;
	/**
	 * When false, the scroll listener only logs on reaching idle instead of snapping.
	 */
	private boolean allowSnapToTarget = false;
	// 0: snap to start, 1: snap to center
	private int snapMode = 0;
	/**
	 * These statics are read when a helper is created to seed its thresholds and spring config;
	 * changing them later does not affect existing helpers.
	 */
	public static int DEFAULT_MIN_DISTANCE = 3000;
	public static int DEFAULT_MAX_DISTANCE = 13000;
	public static float defaultTension = 15.5f;
	public static float defaultFriction = 8.0f;
	/**
	 * Keeps the default value 0, which getDirection returns for a layout direction of 0.
	 */
	public static int DIRECTION_LTR;
	public static int DIRECTION_RTL = 1;
	/**
	 * Snaps the nearest view after a scroll that actually moved content has stopped. hasScrolled
	 * keeps an idle state that follows no movement from triggering a snap.
	 */
	private final RecyclerView.OnScrollListener scrollListener = new
			RecyclerView.OnScrollListener()
			{

				boolean hasScrolled = false;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					if (dx != 0 || dy != 0)
					{
						hasScrolled = true;
					}
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView,
												 int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);
					// The flag is reset before snapping so the snap scroll started below can set
					// it again, and its own idle state then runs this check once more.
					if (newState == RecyclerView.SCROLL_STATE_IDLE && hasScrolled)
					{
						hasScrolled = false;
						RecyclerView.LayoutManager layoutManager =
								recyclerView.getLayoutManager();
						if (layoutManager != null)
						{
							if (allowSnapToTarget)
							{
								// Both orientations take the same path; the branches differ only
								// in the log line.
								if (layoutManager.canScrollHorizontally())
								{
									DebugLog.debug(TAG,
											"Horizontally " +
													"SCROLL_STATE_IDLE");
									snapToTargetExistingView();
								} else if (layoutManager.canScrollVertically())
								{
									DebugLog.debug(TAG, "Vertically " +
											"SCROLL_STATE_IDLE");
									snapToTargetExistingView();
								}
							} else
							{
								DebugLog.info(TAG, "mAllowSnapToTarget = " +
										"false");
							}
						} else
						{
							DebugLog.info(TAG, "LayoutManager == null");
						}
						DebugLog.debug(TAG, "fling end");
					}
				}
			};

	/**
	 * Returns the average extent per adapter position among attached children: the span from the
	 * lowest-position child to the highest, divided by the number of positions between them,
	 * inclusive. Children at positions 4 to 7 spanning 0 to 800 px give 800 / 4 = 200. Returns 1
	 * when there are no children, no valid positions or a zero span, so callers never divide by
	 * zero.
	 */
	private float computeDistancePerChild(@NonNull RecyclerView.LayoutManager layoutManager,
										  @NonNull OrientationHelper helper)
	{

		View minPosView = null;
		View maxPosView = null;
		int minPos = Integer.MAX_VALUE;
		int maxPos = Integer.MIN_VALUE;
		int childCount = layoutManager.getChildCount();
		if (childCount == 0)
		{
			return 1;
		}
		for (int i = 0; i < childCount; i++)
		{
			View child = layoutManager.getChildAt(i);
			int pos = layoutManager.getPosition(child);
			if (pos != RecyclerView.NO_POSITION)
			{
				if (pos < minPos)
				{
					minPos = pos;
					minPosView = child;
				}
				if (pos > maxPos)
				{
					maxPos = pos;
					maxPosView = child;
				}
			}
		}
		if (minPosView == null || maxPosView == null)
		{
			return 1;
		}
		// Min and max are used because in a reversed or RTL layout the lowest position can lie at
		// the far end.
		int start = Math.min(helper.getDecoratedStart(minPosView), helper.getDecoratedStart(
				maxPosView));
		int end = Math.max(helper.getDecoratedEnd(minPosView), helper.getDecoratedEnd(maxPosView));
		int distance = end - start;
		if (distance == 0)
		{
			return 1;
		}
		return 1f * distance / (maxPos - minPos + 1);
	}

	/**
	 * Converts the fling distance into a number of items, rounded to the nearest; a 900 px
	 * estimate at 200 px per child gives round(4.5) = 5. Horizontally scrolling managers use the x
	 * distance. Others use y, unless they cannot scroll vertically and x is larger in magnitude.
	 */
	private int estimateNextPositionDiffForFling(@NonNull RecyclerView.LayoutManager layoutManager,
												 @NonNull OrientationHelper helper, int velocityX
			, int velocityY)
	{
		int[] distances = calculateScrollDistance(velocityX, velocityY);
		float distancePerChild = computeDistancePerChild(layoutManager, helper);
		if (distancePerChild <= 0)
		{
			return 0;
		}
		int x = distances[0];
		int y = distances[1];
		int output = x;
		if (layoutManager.canScrollHorizontally() || (!layoutManager.canScrollVertically() &&
				Math.abs(x) > Math.abs(y)))
		{
			output = x;
		} else
		{
			output = y;
		}
		float estimate = output / distancePerChild;
		DebugLog.debug(TAG, "estimate dx=" + x + " , dy=" + y + " , output=" + output + " ," +
				" distancePerChild=" + distancePerChild + " , Math.round=" + Math.round(estimate));
		return Math.round(estimate);
	}

	/**
	 * Chooses the friction factor from the velocity magnitude. With the defaults, 8000 lies
	 * halfway between 3000 and 13000, so the factor is 4 - 0.5 * (4 - 2) = 3.
	 */
	private float computeFactor(int velocity)
	{
		float factor = 0f;
		if (startFactor <= 0 || endFactor <= 0)
		{
			return factor;
		}
		if (Math.abs(velocity) < smallDistance)
		{
			factor = startFactor;
		} else if (Math.abs(velocity) <= largeDistance)
		{
			factor = startFactor - (Math.abs(velocity) - smallDistance) /
					(float)(largeDistance - smallDistance) * (startFactor - endFactor);
		} else
		{
			factor = endFactor;
		}
		return factor;
	}

	/**
	 * Returns the attached child whose decorated centre is nearest the container centre; on a tie
	 * the earlier child wins, because only a strictly smaller distance replaces it. With
	 * clipToPadding, the centre is taken inside the padded area; otherwise it is half the full
	 * end.
	 */
	@Nullable
	private View findCenterView(RecyclerView.LayoutManager layoutManager,
								@NonNull OrientationHelper helper)
	{
		int childCount = layoutManager.getChildCount();
		if (childCount == 0)
		{
			return null;
		}
		View closestChild = null;
		final int center;
		if (layoutManager.getClipToPadding())
		{
			center = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
		} else
		{
			center = helper.getEnd() / 2;
		}
		int absClosest = Integer.MAX_VALUE;
		for (int i = 0; i < childCount; i++)
		{
			final View child = layoutManager.getChildAt(i);
			int childCenter = helper.getDecoratedStart(child)
					+ (helper.getDecoratedMeasurement(child) / 2);
			int absDistance = Math.abs(childCenter - center);
			if (absDistance < absClosest)
			{
				absClosest = absDistance;
				closestChild = child;
			}
		}
		return closestChild;
	}

	/**
	 * Recreates the helper when the layout manager changes, since a helper measures against the
	 * manager it was created for.
	 */
	private OrientationHelper getHorizontalHelper(
			@NonNull RecyclerView.LayoutManager layoutManager)
	{
		if (horizontalHelper == null
				|| horizontalHelper.getLayoutManager() != layoutManager)
		{
			horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
		}
		return horizontalHelper;
	}

	private OrientationHelper getVerticalHelper(
			@NonNull RecyclerView.LayoutManager layoutManager)
	{
		if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager)
		{
			verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
		}
		return verticalHelper;
	}

	/**
	 * Returns the signed offset from the child's decorated start to the start after padding. For
	 * RTL when the manager cannot scroll vertically, it uses the child's end and the end after
	 * padding instead. A child starting at 120 with 20 px of start padding gives 100, the scroll
	 * that aligns it.
	 */
	@SuppressWarnings("JavadocReference")
	private int distanceToEdge(@NonNull RecyclerView.LayoutManager layoutManager,
							   @NonNull View targetView, @NonNull OrientationHelper helper)
	{
		int distance = 0;
		if (getDirection() == DIRECTION_RTL && !layoutManager.canScrollVertically())
		{
			distance = helper.getDecoratedEnd(targetView)
					- helper.getEndAfterPadding();
		}else{
			distance = helper.getDecoratedStart(targetView)
					- helper.getStartAfterPadding();
		}
		return distance;
	}

	/**
	 * Returns the signed distance from the child's decorated centre to the container centre, with
	 * the centre found as in findCenterView; a child centred at 700 in a 1080 px container without
	 * padding gives 700 - 540 = 160.
	 */
	private int distanceToCenter(@NonNull RecyclerView.LayoutManager layoutManager,
								 @NonNull View targetView, @NonNull OrientationHelper helper)
	{
		final int childCenter = helper.getDecoratedStart(targetView)
				+ (helper.getDecoratedMeasurement(targetView) / 2);
		final int containerCenter;
		if (layoutManager.getClipToPadding())
		{
			containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
		} else
		{
			containerCenter = helper.getEnd() / 2;
		}
		return childCenter - containerCenter;
	}

	/**
	 * Works like findStartView but compares each child's decorated end with the end after padding;
	 * it serves start snapping in RTL horizontal layouts.
	 */
	private View findEndView(RecyclerView.LayoutManager layoutManager,
							 @NonNull OrientationHelper helper)
	{
		int childCount = layoutManager.getChildCount();
		if (childCount == 0)
		{
			return null;
		}
		View closestChild = null;
		final int center = helper.getEndAfterPadding();
		int absClosest = Integer.MAX_VALUE;
		for (int i = 0; i < childCount; i++)
		{
			final View child = layoutManager.getChildAt(i);
			int childCenter = helper.getDecoratedEnd(child);
			int absDistance = Math.abs(childCenter - center);
			if (absDistance < absClosest)
			{
				absClosest = absDistance;
				closestChild = child;
			}
		}
		return closestChild;
	}


	/**
	 * Returns the child whose decorated start is closest to the start after padding, whether it
	 * lies before or after that edge; on a tie the first child found wins.
	 */
	private View findStartView(RecyclerView.LayoutManager layoutManager,
							   @NonNull OrientationHelper helper)
	{
		int childCount = layoutManager.getChildCount();
		if (childCount == 0)
		{
			return null;
		}
		View closestChild = null;
		final int center = helper.getStartAfterPadding();
		int absClosest = Integer.MAX_VALUE;
		for (int i = 0; i < childCount; i++)
		{
			final View child = layoutManager.getChildAt(i);
			int childCenter = helper.getDecoratedStart(child);
			int absDistance = Math.abs(childCenter - center);
			if (absDistance < absClosest)
			{
				absClosest = absDistance;
				closestChild = child;
			}
		}
		return closestChild;
	}

	/**
	 * @return true if snapping to the start
	 */
	private boolean isSnapToStart()
	{
		return snapMode == 0;
	}

	/**
	 * @return true:snap to center; false:not snap to center
	 */
	private boolean isSnapToCenter()
	{
		return snapMode == 1;
	}

	/**
	 * set fling friction based on current velocity
	 *
	 * @param velocity current velocity
	 */
	private void updateFriction(int velocity)
	{
		currentFriction = computeFactor(velocity);
		if (currentFriction > 0)
		{
			flingCalculator.computeWithFriction(velocity, currentFriction);
		} else
		{
			flingCalculator.compute(velocity);
		}
	}

	private void setValue(int distance, int velocity)
	{
		// Clamps the magnitude while keeping the sign, so -9000 becomes -7000.
		int limitedVelocity = (int) Math.signum(velocity) * Math.min(Math.abs(velocity), maxVelocity);
		DebugLog.debug(TAG, "ReboundInterpolator.setValue: " + "distance=" + distance + " velocity="
				+ limitedVelocity + " tension=" + springConfig.tension + " friction=" + springConfig.friction);
		// there is no rebound interpolator to receive the values
		throw new NullPointerException();
	}

	/**
	 * Returns {dx, dy} to scroll so that targetView reaches its snap point. Each axis the manager
	 * cannot scroll stays 0, and any snapMode other than 0 is treated as center here.
	 */
	public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager,
											  @NonNull View targetView)
	{
		int[] outDistances = new int[2];
		if (layoutManager.canScrollHorizontally())
		{
			if (isSnapToStart())
			{
				outDistances[0] = distanceToEdge(layoutManager, targetView,
						getHorizontalHelper(layoutManager));
			}else{
				outDistances[0] = distanceToCenter(layoutManager, targetView,
						getHorizontalHelper(layoutManager));
			}

		} else
		{
			outDistances[0] = 0;
		}

		if (layoutManager.canScrollVertically())
		{
			if (isSnapToStart()) {
				outDistances[1] = distanceToEdge(layoutManager, targetView,
						getVerticalHelper(layoutManager));
			}else{
				outDistances[1] = distanceToCenter(layoutManager, targetView,
						getVerticalHelper(layoutManager));
			}

		} else
		{
			outDistances[1] = 0;
		}
		DebugLog.debug(TAG, "calculateDistanceToFinalSnap x=" + outDistances[0] + " , y=" + outDistances[1]);
		return outDistances;
	}

	/**
	 * Runs the calculator once per axis and gives each estimated distance the sign of its
	 * velocity, so a zero velocity yields 0. The calculator holds only one result, so each
	 * distance must be read before the next updateFriction call.
	 */
	public int[] calculateScrollDistance(int velocityX, int velocityY)
	{
		int[] outDist = new int[2];
		updateFriction(velocityX);
		int xDist = (int)(Math.signum(velocityX) * flingCalculator.getDistance());
		outDist[0] = xDist;
		if (velocityX != 0)
		{
			DebugLog.debug(TAG, "calculateScrollDistance velocityX:" + velocityX + "，" +
					" estimateDistance:" + xDist + "，" + " mFriction:" + currentFriction);
		}
		updateFriction(velocityY);
		int yDist = (int)(Math.signum(velocityY) * flingCalculator.getDistance());
		outDist[1] = yDist;
		if (velocityY != 0)
		{
			DebugLog.debug(TAG, "calculateScrollDistance velocityY:" + velocityY + "，" +
					" estimateDistance:" + yDist + "，" + " mFriction:" + currentFriction);
		}
		return outDist;
	}

	@SuppressWarnings("JavadocReference")
	@Nullable
	protected RecyclerView.SmoothScroller createScroller(
			@NonNull RecyclerView.LayoutManager layoutManager)
	{
		return createReboundScroller(layoutManager);
	}

	/**
	 * Vertical scrolling is checked first, so a manager that scrolls both ways is snapped on the
	 * vertical axis. In RTL the start of a horizontal list is its right end, so the child nearest
	 * the end edge is chosen. A snapMode other than 0 or 1 returns null.
	 */
	@SuppressWarnings("JavadocReference")
	@Nullable
	public View findSnapView(RecyclerView.LayoutManager layoutManager)
	{
		View snapView = null;
		if (layoutManager.canScrollVertically())
		{
			if (isSnapToStart())
			{
				DebugLog.debug(TAG, "findSnapView Vertically Start.");
				snapView = findStartView(layoutManager, getVerticalHelper(layoutManager));
			} else if (isSnapToCenter())
			{
				DebugLog.debug(TAG, "findSnapView Vertically Middle.");
				snapView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
			}
		} else if (layoutManager.canScrollHorizontally())
		{
			if (isSnapToStart())
			{
				if(getDirection()==DIRECTION_RTL)
				{
					DebugLog.debug(TAG, "findSnapView Horizontally Start RTL.");
					snapView = findEndView(layoutManager,
							getHorizontalHelper(layoutManager));
				}else {
					DebugLog.debug(TAG, "findSnapView Horizontally Start LTR.");
					snapView = findStartView(layoutManager,
							getHorizontalHelper(layoutManager));
				}
			} else if (isSnapToCenter())
			{
				DebugLog.debug(TAG, "findSnapView Horizontally Middle.");
				snapView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
			}
		}
		return snapView;
	}

	/**
	 * Returns NO_POSITION unless the manager provides scroll vectors, has items and has a snap
	 * view with a valid position.
	 */
	public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
									  int velocityY)
	{
		int targetPos = RecyclerView.NO_POSITION;

		if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
		{
			return targetPos;
		}
		int itemCount = layoutManager.getItemCount();
		if (itemCount == 0)
		{
			return targetPos;
		}
		View currentView = findSnapView(layoutManager);
		if (currentView == null)
		{
			return targetPos;
		}
		int currentPosition = layoutManager.getPosition(currentView);
		if (currentPosition == RecyclerView.NO_POSITION)
		{
			return targetPos;
		}

		RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider =
				(RecyclerView.SmoothScroller.ScrollVectorProvider)layoutManager;
		// The vector toward the last item shows the direction in which positions grow; a negative
		// component flips the jump so that it counts in adapter positions.
		PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
		if (vectorForEnd == null)
		{
			return targetPos;
		}

		int xhDeltaJump;
		if (layoutManager.canScrollHorizontally())
		{
			xhDeltaJump =
					estimateNextPositionDiffForFling(layoutManager,
							getHorizontalHelper(layoutManager), velocityX, 0);
			if (vectorForEnd.x < 0)
			{
				xhDeltaJump = -xhDeltaJump;
			}
			DebugLog.debug(TAG, "findTargetSnapPosition XhDeltaJump=" + xhDeltaJump);
		} else
		{
			xhDeltaJump = 0;
		}

		int yhDeltaJump;
		if (layoutManager.canScrollVertically())
		{
			yhDeltaJump =
					estimateNextPositionDiffForFling(layoutManager,
							getVerticalHelper(layoutManager), 0, velocityY);
			if (vectorForEnd.y < 0)
			{
				yhDeltaJump = -yhDeltaJump;
			}
			DebugLog.debug(TAG, "findTargetSnapPosition YvDeltaJump=" + yhDeltaJump);
		} else
		{
			yhDeltaJump = 0;
		}

		// Only one axis counts here: the vertical one whenever the manager scrolls vertically.
		int deltaJump = layoutManager.canScrollVertically() ? yhDeltaJump : xhDeltaJump;
		// A zero estimate still moves one item forward. Jumps below -1 move one step toward zero:
		// from position 10, a jump of -5 gives 6, while -1 stays -1 and gives 9.
		if (deltaJump == 0)
		{
			deltaJump = 1;
		}
		if (deltaJump < -1)
		{
			deltaJump = deltaJump + 1;
		}
		// The target is clamped to 0 through itemCount - 1. From position 3, a jump of -6 becomes
		// -5 above and gives -2, which is clamped to 0.
		int targetItem = (currentPosition + deltaJump);
		targetPos = targetItem >= 0 ? targetItem : 0;
		DebugLog.info(TAG, "findTargetSnapPosition targetItem=" + targetItem + " , " +
				"currentItem=" + currentPosition + " , deltaItem=" + deltaJump);
		return targetPos < itemCount ? targetPos : (itemCount - 1);
	}

	/**
	 * Returns null for managers without scroll vectors, which makes snapFromFling give up. The
	 * scroller's speed and its onTargetFound hook link the stored fling velocity to the snap
	 * offset.
	 */
	protected ReboundSmoothScroller createReboundScroller(RecyclerView.LayoutManager layoutManager)
	{
		if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
		{
			return null;
		}
		return new ReboundSmoothScroller(recyclerView.getContext())
		{
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics)
			{
				// 100 ms per inch
				return 100f / displayMetrics.densityDpi;
			}

			@Override
			protected void onTargetFound(@NonNull View targetView, @NonNull RecyclerView.State state,
										 @NonNull RecyclerView.SmoothScroller.Action action)
			{
				RecyclerView curView = FlingSnapHelper.this.recyclerView;
				if (curView == null)
				{
					return;
				}
				// Horizontal scrolling is checked first here, pairing dx with the velocity saved
				// by onFling.
				int[] snapDistances = calculateDistanceToFinalSnap(curView.getLayoutManager(),
						targetView);
				final int dx = snapDistances[0];
				final int dy = snapDistances[1];
				if (!layoutManager.canScrollHorizontally())
				{
					if (!layoutManager.canScrollVertically())
					{
						FlingSnapHelper.this.setValue(0, 0);
						return;
					} else
					{
						FlingSnapHelper.this.setValue(dy, FlingSnapHelper.this.velocityY);
					}
				} else
				{
					FlingSnapHelper.this.setValue(dx, FlingSnapHelper.this.velocityX);
				}
			}
		};
	}

	public float getFlingFactor()
	{
		return 0.0f;
	}

	/**
	 * Maps the manager's layout direction: 0 is left-to-right and any other value is RTL. With no
	 * view or manager, it assumes left-to-right.
	 */
	public int getDirection()
	{
		RecyclerView view = recyclerView;
		if (view != null && view.getLayoutManager() != null)
		{
			DebugLog.debug(TAG, "Direction=" + recyclerView.getLayoutManager().getLayoutDirection());
			return recyclerView.getLayoutManager().getLayoutDirection() == 0 ? DIRECTION_LTR : DIRECTION_RTL;
		}
		return DIRECTION_LTR;
	}

	/**
	 * Returning true tells RecyclerView the fling was consumed, so it skips its own fling; false
	 * lets it fling normally. The velocities are stored before the threshold check so the scroller
	 * created in snapFromFling can read them.
	 */
	@Override
	public boolean onFling(int velocityX, int velocityY)
	{
		DebugLog.debug(TAG, "fling begin");
		if (externalFlingListener != null)
		{
			// Runs even when this helper then declines the fling.
			externalFlingListener.onFling(velocityX, velocityY);
		}
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager == null)
		{
			return false;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			return false;
		}
		int minFlingVelocity = recyclerView.getMinFlingVelocity();
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		return (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity)
				&& snapFromFling(layoutManager, velocityX, velocityY);
	}

	/**
	 * Both the scroller and the target position must be available. The smooth scroll then runs
	 * until the target view is laid out, and at that point onTargetFound supplies the final
	 * offset.
	 */
	private boolean snapFromFling(@NonNull RecyclerView.LayoutManager layoutManager, int velocityX
			, int velocityY)
	{
		if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider))
		{
			return false;
		}
		RecyclerView.SmoothScroller smoothScroller =
				createScroller(layoutManager);
		if (smoothScroller == null)
		{
			return false;
		}
		int targetPosition = findTargetSnapPosition(layoutManager, velocityX, velocityY);
		if (targetPosition == RecyclerView.NO_POSITION)
		{
			return false;
		}
		smoothScroller.setTargetPosition(targetPosition);
		layoutManager.startSmoothScroll(smoothScroller);
		return true;
	}

	/**
	 * Scrolls by the distance that moves the current snap view to its snap position.
	 */
	void snapToTargetExistingView()
	{
		if (recyclerView == null)
		{
			return;
		}
		DebugLog.debug(TAG, "go to snapToTargetExistingView");
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager == null)
		{
			return;
		}
		View snapView = findSnapView(layoutManager);
		if (snapView == null)
		{
			return;
		}
		int[] snapDistance = calculateDistanceToFinalSnap(layoutManager, snapView);
		int dx = snapDistance[0];
		int dy = snapDistance[1];
		// A zero offset means the view already sits at its snap point, so no scroll is started.
		if (dx != 0 || dy != 0)
		{
			recyclerView.smoothScrollBy(dx, dy);
		}
	}
}
