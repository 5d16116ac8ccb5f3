// Stand-in for the cocos2d-android engine (renders nothing): a window-sized node that can take
// touches (through CCTouchDispatcher) and the accelerometer (from Android's SensorManager).
package org.cocos2d.layers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

public class CCLayer extends CCNode {
	private boolean touchEnabled, accelerometerEnabled;
	private SensorEventListener sensorListener;

	public CCLayer() {
		CGSize s = CCDirector.sharedDirector().winSize();
		setContentSize(s.width, s.height);
		setAnchorPoint(0.5f, 0.5f);
	}

	/**
	 * Only sets the flag that CCTouchDispatcher checks on every event, unlike cocos2d-android,
	 * which registers or removes the layer with the touch dispatcher here while it runs.
	 */
	public void setIsTouchEnabled(boolean enabled) { touchEnabled = enabled; }
	public boolean isTouchEnabled() { return touchEnabled; }

	public void setIsAccelerometerEnabled(boolean enabled) {
		accelerometerEnabled = enabled;
		updateSensor();
	}

	public boolean ccTouchesBegan(MotionEvent event) { return false; }
	public boolean ccTouchesMoved(MotionEvent event) { return false; }
	public boolean ccTouchesEnded(MotionEvent event) { return false; }

	public void ccAccelerometerChanged(float x, float y, float z) {}

	@Override
	public void onEnter() {
		super.onEnter();
		updateSensor();
	}

	@Override
	public void onExit() {
		super.onExit();
		updateSensor();
	}

	// Listens to the accelerometer exactly while enabled and running.
	private void updateSensor() {
		boolean want = accelerometerEnabled && isRunning() && CCDirector.theApp != null;
		if (want == (sensorListener != null))
			return;
		SensorManager sm = (SensorManager) CCDirector.theApp.getSystemService(Context.SENSOR_SERVICE);
		if (want) {
			sensorListener = new SensorEventListener() {
				public void onSensorChanged(SensorEvent e) {
					ccAccelerometerChanged(e.values[0], e.values[1], e.values[2]);
				}

				public void onAccuracyChanged(Sensor s, int accuracy) {}
			};
			sm.registerListener(sensorListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		} else {
			sm.unregisterListener(sensorListener);
			sensorListener = null;
		}
	}
}
