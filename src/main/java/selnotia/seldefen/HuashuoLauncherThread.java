/*
 * Runs queued tasks once on a background thread after a delay. addRunnable collects the tasks,
 * ignoring null and returning the thread for chaining, and run sleeps sleepTime milliseconds and
 * then calls each task in insertion order.
 */
package selnotia.seldefen;

import java.util.ArrayList;

public class HuashuoLauncherThread extends Thread {
	
	public static String tag = "HuashuoLauncherThread-TAG";
	
	long sleepTime = 1000;
	
	ArrayList<Runnable> list = new ArrayList<Runnable>();
	
	
	public HuashuoLauncherThread( long sleepTime ){
		
		this.sleepTime = sleepTime;
		
	}
	
	
	public HuashuoLauncherThread addRunnable( Runnable run ){
		
		if( run != null )
			list.add(run);
		
		return this;
	}
	

	
	@Override
	public void run(){
		
		// An interrupted sleep is ignored, so the tasks then run early.
		try{
			sleep( sleepTime );
		}
		catch( Exception e ){
			
		}
		

		for( int i = 0; i < list.size(); i++ ){
			
			// Each task is caught on its own, so one failure does not stop the rest.
			try{
				list.get(i).run();
			}
			catch (Exception e ){
				e.printStackTrace();		
			}
		}
		
	}
	
}
