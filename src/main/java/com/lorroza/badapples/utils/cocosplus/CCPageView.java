/*
 * Horizontal paging layer. Pages sit side by side, one scaled screen width apart, inside a
 * container node, and a row of tab sprites marks the current page. A touch drags the container. On
 * release, the drag distance plus a momentum estimate picks the next, previous or same page, and
 * an eased move slides there. After 0.45 s, scrollEnd commits the choice through setPage, which
 * hides the other pages and swaps the tab textures. The optional invocations fire on drag start,
 * on every move and after the settle.
 */
package com.lorroza.badapples.utils.cocosplus;

import android.view.MotionEvent;

import com.lorroza.badapples.game.objects.ASprite;
import com.lorroza.badapples.utils.DLog;
import com.lorroza.badapples.utils.Invocation;
import com.lorroza.badapples.utils.Utils;

import java.util.ArrayList;

import org.cocos2d.actions.ease.CCEaseSineOut;
import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.types.CGPoint;

public class CCPageView extends CCLayer {

	
	/**
	 * Creates a new instance of CCPageView.
	 * @param rec Receiver for actions
	 * @param dstart Selector for dragging starts
	 * @param dstop Selector for dragging finished
	 * @param daction Selector for the action. Sends layer. Note that actions are called every single frame as it's a pan.
	 * @return An instance of CCPageView
	 */
	public static CCPageView pageViewWithTarget(CCNode rec, String dstart, String dstop, String daction) {
		return new CCPageView(rec, dstart, dstop, daction);
	}
	
	CCNode container;
	CCNode pageIndex;
	Invocation dragStartInvocation, dragStopInvocation, draggingInvocation;
	// Current page visible
	public int currPage;
	// Destination page
	int destPage;
	// Page count
	int pageNum;
	// Array of pages - used for managing visibility only
	ArrayList<CCNode> pageArray;
	// Array of page tab selectors
	ArrayList<ASprite> pageTabArray;
	
	protected CCPageView(CCNode rec, String dstart, String dstop, String daction) {
		this.setIsTouchEnabled(true);
		pageTabArray = new ArrayList<ASprite>(4);
		pageArray = new ArrayList<CCNode>(4);
		momentumTime = new float[MOMENTUM_SAMPLES];
		momentumX = new float[MOMENTUM_SAMPLES];
		touchStart = CGPoint.ccp(-100,-100);
		touchCurrent = CGPoint.ccp(0,0);
		pageNum = 0;
		currPage = 0;
		container = CCNode.node();
		container.setPosition(CGPoint.zero());
		this.addChild(container, 0);
		pageIndex = CCNode.node();
		this.addChild(pageIndex, 2);
		pageIndex.setPosition(Utils.getScaledCGPoint(160, -180));
		if (rec != null) {
			if (dstart != null) {
				dragStartInvocation = new Invocation(rec, dstart);
				// The start and stop callbacks receive this layer, while the dragging callback
				// receives the container node.
				Object[] arguments = {this};
				dragStartInvocation.setArguments(arguments);
			}
			if (dstop != null) {
				dragStopInvocation = new Invocation(rec, dstop);
				Object[] arguments = {this};
				dragStopInvocation.setArguments(arguments);
			}
			if (daction != null) {
				draggingInvocation = new Invocation(rec, daction);
				Object[] arguments = {container};
				draggingInvocation.setArguments(arguments);
			}
		}
	}
	
	public static final int TAB_SPACING = 30;
	
	private void addPageIndex() {
		ASprite pageTab = ASprite.createWithFile(Utils.getFileName("Image/Sprites/Other/pageSelectInactive", "png"));
		pageTab.getTexture().setAntiAliasTexParameters();
		pageIndex.addChild(pageTab, 0);
		pageTabArray.add(pageTab);
		// Recenters every tab around the pageIndex origin using the already incremented pageNum,
		// so addPage must bump the count first; with three pages the width is 60 and the tabs sit
		// at -30, 0 and 30 before scaling.
		float totalWidth = (pageNum-1)*TAB_SPACING;
		float currPos = -(.5f*totalWidth);
		for (int i=0; i<pageTabArray.size(); i++) {
			pageTabArray.get(i).setPosition(Utils.getScaledCGPoint(currPos, 0));
			currPos += TAB_SPACING;
		}
	}
	
	/**
	 * Add a new page.
	 * @param newPage The page node being added
	 */
	public void addPage(CCNode newPage) {
		pageArray.add(newPage);
		container.addChild(newPage);
		// Page n is placed at n scaled widths, so page 2 starts two screen widths to the right.
		newPage.setPosition(CGPoint.ccp(pageNum*Utils.getScaledWidth(), 0));
		pageNum++;
		addPageIndex();
	}
	
	/** 
	 * Sets the current page. 
	 * @param pageId The page to show
	 */
	public void setPage(int pageId) {
		if (pageId>=pageNum) {
			pageId = pageNum-1;
		} else if (pageId<0) {
			pageId = 0;
		}
		this.currPage = pageId;
		DLog.i("Setting to curr "+currPage+" "+(currPage*-Utils.getScaledWidth()));
		// Shifting the container left by currPage widths brings the chosen page to the origin.
		container.setPosition(CGPoint.ccp(currPage*-Utils.getScaledWidth(), 0));
		for (int i=0; i<pageArray.size(); i++) {
			if (i==currPage) {
				pageArray.get(i).setVisible(true);
			} else {
				pageArray.get(i).setVisible(false);
			}
		}
		for (int i=0; i<pageTabArray.size(); i++) {
			if (i==currPage) {
				pageTabArray.get(i).setTexture(CCTextureCache.sharedTextureCache().addImage(Utils.getFileName("Image/Sprites/Other/pageSelectActive", "png")));
			} else {
				pageTabArray.get(i).setTexture(CCTextureCache.sharedTextureCache().addImage(Utils.getFileName("Image/Sprites/Other/pageSelectInactive", "png")));
			}
		}
	}

	// Touch manager
	CGPoint touchStart, touchCurrent, touchDelta, scrollStart;
	// Number of momentum samples
	private static final int MOMENTUM_SAMPLES = 5;
	// Counter for momentum
	float momentumCount;
	// Array of X histories
	float[] momentumX, momentumTime;
	// Counts samples used
	int currMomentumSample;
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// Raw Y is flipped so touch coordinates match the bottom-up node space.
		CGPoint location = CGPoint.ccp(event.getRawX(), Utils.getScaledHeight()-event.getRawY());
		if (this.dragStartInvocation != null) { 
			dragStartInvocation.invoke();
		}
		touchStart = CGPoint.ccp(location.x,location.y);
		touchCurrent = CGPoint.ccp(location.x,location.y);
		touchDelta = CGPoint.ccp(0,0);
		scrollStart = container.getPosition();
		// Cancels any running snap animation and pending settle, so a touch during a slide takes
		// over from the container's current position.
		container.stopAllActions();
		this.unschedule("scrollEnd");
		momentumCount = 0;
		// momentumCounter accumulates elapsed frame time for as long as the finger is down, and
		// samples are stamped with it.
		this.schedule("momentumCounter");
		currMomentumSample = 0;
		for (int i=0; i<MOMENTUM_SAMPLES; i++) {
			momentumTime[i] = 0;
			momentumX[i] = 0;
		}
		// All pages are shown while dragging so neighbours appear beside the current one.
		for (int i=0; i<pageArray.size(); i++) {
			pageArray.get(i).setVisible(true);
		}
		return true;
	}
	
	public void momentumCounter(float dt) {
		this.momentumCount +=dt;
	}
	
	/**
	 * Keeps a sliding window of the latest five per-move deltas and timestamps; once it is full,
	 * older entries shift left and the new one goes last, while currMomentumSample keeps counting
	 * past five.
	 */
	private void registerMomentum(float dx) {
		if (currMomentumSample>=MOMENTUM_SAMPLES) {
			for (int j=0; j<MOMENTUM_SAMPLES-1; j++) {
				momentumX[j] = momentumX[j+1];
				momentumTime[j] = momentumTime[j+1];
			}
			momentumX[momentumX.length-1] = dx;
			momentumTime[momentumX.length-1] = this.momentumCount;
		} else {
			momentumX[currMomentumSample] = dx;
			momentumTime[currMomentumSample] = this.momentumCount;
		}
		currMomentumSample++;
	}
	
	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		CGPoint location = CGPoint.ccp(event.getRawX(), Utils.getScaledHeight()-event.getRawY());
		if (draggingInvocation != null) {
			this.draggingInvocation.invoke();
		}
		// The delta is previous minus new X, so dragging leftward gives positive values.
		registerMomentum(touchCurrent.x-location.x);
		touchCurrent = CGPoint.ccp(location.x,location.y);
		touchDelta = CGPoint.ccp(touchCurrent.x-touchStart.x,touchCurrent.y-touchStart.y);
		// Falls back to the container's position when no touch-began has set the scroll origin.
		if (scrollStart == null) {
			scrollStart = container.getPosition();
		}
		container.setPosition(CGPoint.ccp(scrollStart.x+touchDelta.x, scrollStart.y));
		return true;
	}
	
	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		CGPoint location = CGPoint.ccp(event.getRawX(), Utils.getScaledHeight()-event.getRawY());
		registerMomentum(touchCurrent.x-location.x);
		touchCurrent = location;
		touchDelta = CGPoint.ccpSub(touchCurrent, touchStart);
		this.unschedule("momentumCounter");
		float total = 0;
		float startTime = momentumTime[0];
		float endTime = 0;
		float timeDelta;
		// Sums the deltas of the filled slots; timeDelta spans the first to the last stored
		// timestamp.
		for (int i=0; i<MOMENTUM_SAMPLES; i++) {
			if (i<currMomentumSample) {
				endTime = momentumTime[i];
				total += momentumX[i];
			}
		}
		timeDelta = endTime-startTime;
		if (timeDelta>0) {
			// Worked example at scale 1: a 300 px leftward flick over 0.1 s gives 3000, times 0.1
			// is 300, clamped to 200, so a 50 px drag becomes -250 and passes the -140 threshold
			// for the next page.
			float average = total/timeDelta;
			average *= 0.1f;
			if (average>Utils.getScaledVal(200)) {
				average = Utils.getScaledVal(200);
			}
			if (average<Utils.getScaledVal(-200)) {
				average = Utils.getScaledVal(-200);
			}
			touchDelta.x -= average;
		}
		// The destination moves by at most one page and never past the first or last page.
		if (touchDelta.x<-Utils.getScaledVal(140) && currPage<pageNum-1) {
			destPage = currPage+1;
		} else if (touchDelta.x>Utils.getScaledVal(140) && currPage>0) {
			destPage = currPage-1;
		} else {
			destPage = currPage;
		}
		// The 0.45 s move matches the 0.45 s scrollEnd schedule, so the page is committed as the
		// slide ends.
		CCIntervalAction move = CCMoveTo.action(0.45f, CGPoint.ccp(destPage*-Utils.getScaledWidth(), 0));
		move = CCEaseSineOut.action(move);
		container.runAction(move);
		this.schedule("scrollEnd", 0.45f);
		// Resets the touch state for the next gesture.
		touchStart = CGPoint.ccp(-100,-100);
		touchDelta = CGPoint.ccp(0,0);
		touchCurrent = CGPoint.ccp(0,0);
		scrollStart = CGPoint.ccp(0,0);
		return true;
	}

	/**
	 * Scroll end settles on the destination page and triggers the drag stop callback
	 * @param dt
	 */
	public void scrollEnd(float dt) {
		// Unscheduled at once so the settle runs a single time per release.
		this.unschedule("scrollEnd");
		setPage(destPage);
		if (this.dragStopInvocation != null) { 
			dragStopInvocation.invoke();
		}
	}
	
}
