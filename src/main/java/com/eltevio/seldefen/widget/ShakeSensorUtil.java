/*
 * Detects shakes from accelerometer readings. Each reading updates a low-pass gravity estimate,
 * and if the remaining acceleration has magnitude at least SENSOR_SHAKE, the reading counts as
 * strong. Two strong readings 150–500 ms apart vibrate the device and call ShakeLisenter.shakeNow.
 * Gyroscope readings are only stored. registLisenter starts listening and unregistLisenter stops
 * it; both need sensorManager, which is set only when a non-null context was given.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.Random;

public class ShakeSensorUtil implements SensorEventListener{

	static public String tag = "ShakeSensorUtil-Tag";
	
	/**
	 * Threshold in accelerometer units (m/s²) that the gravity-removed magnitude must reach.
	 */
	static final int SENSOR_SHAKE = 20;

	Context context = null;
	Random random = new Random();
	
	ShakeLisenter shakeLisenter = null;
	
	/**
	 * Persists across readings and starts at zero. With a steady reading of 9.8, the first update
	 * gives gravity 1.96 and a residual of 7.84, which is below the threshold, so start-up alone
	 * does not count as a shake.
	 */
	float[] gravity = {0,0,0};
	float[] rotation = {0,0,0};
	/**
	 * Time of the last strong reading that opened a window; 0 means no window is open.
	 */
	long lastTime = 0;

	SensorManager sensorManager;
	Vibrator vibrator;
	
	public ShakeSensorUtil(Context ctx){
		context = ctx;
		if(context != null){
			// A context implementing AddShakeLisenter receives this instance as soon as it is
			// built.
			if(context instanceof AddShakeLisenter){
				((AddShakeLisenter)context).addShakeLisenter(this);
			}
			sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			vibrator = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);					
		}
	}
	
	/**
	 * Accelerometer at game rate for timely shake timing, gyroscope at normal rate; any failure is
	 * printed rather than thrown.
	 */
	public void registLisenter(){
		try{
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
					SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void setShakeLisenter(ShakeLisenter lisenter){
		shakeLisenter = lisenter;
	}
	
	public void unregistLisenter(){
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			long nowTime = Calendar.getInstance().getTimeInMillis();
			boolean okShake = isShakeOk(event.values);
			// Example: a strong reading at 1000 ms sets lastTime=1000; another at 1300 ms is 300
			// ms later, so it fires, then lastTime resets to 0 and okShake is cleared so this
			// reading does not open a new window. A strong reading at 1100 ms (100 ms later)
			// changes nothing, and one at 1700 ms (700 ms later) opens a new window. With lastTime
			// 0 the gap is huge, so only the second branch can run.
			if(okShake && (nowTime - lastTime <= 500) && (nowTime - lastTime >= 150)){
				vibrator.vibrate(500);
				if(shakeLisenter != null){
					shakeLisenter.shakeNow();
				}
				okShake = false;
				lastTime = 0; 
			}
			if(okShake && (nowTime - lastTime >= 150)){
				lastTime = nowTime;
			}
		}
		else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
			// Gyroscope values are kept apart from the gravity estimate that isShakeOk uses.
			rotation[0] = event.values[0];
			rotation[1] = event.values[1];
			rotation[2] = event.values[2];			
		}
	}

	boolean isShakeOk(float[] values){
		float[] tmp = {0,0,0};
		final float alfa = 0.8f;
		// low-pass filter the gravity estimate, then measure the remaining acceleration
		gravity[0] = alfa * gravity[0] + (1 - alfa) * values[0];  
		gravity[1] = alfa * gravity[1] + (1 - alfa) * values[1];  
		gravity[2] = alfa * gravity[2] + (1 - alfa) * values[2];  
		tmp[0] = values[0] - gravity[0];
		tmp[1] = values[1] - gravity[1];
		tmp[2] = values[2] - gravity[2];
		
		double result = Math.sqrt(tmp[0]*tmp[0] + tmp[1]*tmp[1] + tmp[2]*tmp[2]);
		
		return (result >= SENSOR_SHAKE);
	}
	
	public interface ShakeLisenter{
		public void shakeNow();
	}
	
	public interface AddShakeLisenter{
		public void addShakeLisenter(ShakeSensorUtil shake);
	}
	
}
