/*
 * Detects a shake from accelerometer samples. isShakeOk low-pass filters each sample into a
 * gravity estimate and tests the magnitude of what remains against SENSOR_SHAKE. onSensorChanged
 * then requires two such samples 150 to 500 ms apart before it vibrates and calls the
 * ShakeLisenter. registLisenter must run before any events arrive, and the constructor also hands
 * this object to the context when the context implements AddShakeLisenter.
 */
package selnotia.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.Calendar;
import java.util.Random;

public class ShakeSensorUtil implements SensorEventListener {
	public static String tag = "ShakeSensorUtil-Tag";
	
	static final int SENSOR_SHAKE = 20;
	
	Context context = null;
	SensorManager sensorManager;
	Vibrator vibrator;
	Random r = new Random();
	
	ShakeLisenter shakeLisenter = null;
	
	float[] gravity = {0,0,0};
	float[] rotation = {0,0,0};
	
	long lastTime = 0;
	
	public ShakeSensorUtil(Context context){
		this.context = context;
		
		if( context != null ){
			if( context instanceof AddShakeLisenter ){
				((AddShakeLisenter)context).addShakeLisenter(this);
			}
			sensorManager = (SensorManager)
				context.getSystemService(Context.SENSOR_SERVICE);
			vibrator = (Vibrator)
				context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}
	
	public void registLisenter(){
		try{
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setShakeLisenter(ShakeLisenter l){
		shakeLisenter = l;
	}
	
	public void unregistLisenter(){
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	//对传感器数据更新的处理事件
	@Override
	public void onSensorChanged(SensorEvent event) {
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ){
			long nowTime = Calendar.getInstance().getTimeInMillis();
			boolean okShake = isShakeOk(event.values);
			// Two strong samples make a shake. One at 1000 ms sets lastTime; one at 1300 ms (a gap
			// of 300) fires and resets lastTime to 0. A gap under 150 ms is ignored, and a gap
			// over 500 ms restarts the window from the newer sample.
			if( okShake && nowTime - lastTime <= 500 && nowTime - lastTime >= 150 ){
				vibrator.vibrate(500);//震动500毫秒
				if( shakeLisenter != null ) shakeLisenter.shakeNow();
				lastTime = 0;
				okShake = false;
			}
			if( okShake && nowTime - lastTime >= 150 )
				lastTime = nowTime;
		}
		else if( event.sensor.getType() == Sensor.TYPE_GYROSCOPE ){
			// Gyroscope values are kept apart from the gravity estimate that isShakeOk uses.
			rotation[0] = event.values[0];
			rotation[1] = event.values[1];
			rotation[2] = event.values[2];
		}
	}
	
	boolean isShakeOk(float[] vs){
        float[] linear_acceleration = {0,0,0};
        float[] tmpVs = vs;
        // Gravity becomes 0.8 of its old value plus about 0.2 of the sample. Starting from zero, a
        // sample of 25 on one axis gives gravity 5 and linear acceleration 20, exactly the
        // threshold.
        gravity[0] = gravity[0] * 0.8f + tmpVs[0] * 0.19999999f;
        gravity[1] = gravity[1] * 0.8f + tmpVs[1] * 0.19999999f;
        gravity[2] = gravity[2] * 0.8f + tmpVs[2] * 0.19999999f;

        linear_acceleration[0] = tmpVs[0] - gravity[0];
        linear_acceleration[1] = tmpVs[1] - gravity[1];
        linear_acceleration[2] = tmpVs[2] - gravity[2];

        double value =
            	Math.sqrt(
                (linear_acceleration[0] * linear_acceleration[0]) + (linear_acceleration[1] * linear_acceleration[1])
                	+ (linear_acceleration[2] * linear_acceleration[2])
                );
        return value >= SENSOR_SHAKE;
	}
	
	public interface AddShakeLisenter{
		public void addShakeLisenter(ShakeSensorUtil sensorUtil);
	}
	
	public interface ShakeLisenter{
		public void shakeNow();
	}
}
