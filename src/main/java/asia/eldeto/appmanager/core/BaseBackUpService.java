/*
 * Copies the APK files named in a start intent into a backup folder, one at a time, on an
 * AsyncTask worker thread. onStartCommand appends source paths and package names to two parallel
 * lists and starts the task once, so later starts only extend the queue. While
 * isHomeActivityStarting reports true, progress and results go out as local broadcasts; otherwise
 * the service runs in the foreground with a progress notification and ends with a completion
 * notification naming failed packages. The static instance lets stop, update, starting and
 * checkSouceDir reach the running service, while subclasses supply the result intent, task stack
 * and home-activity check.
 */
package asia.eldeto.appmanager.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.eldeto.core.frame.app.FileUtility;
import com.eldeto.core.frame.app.Utilty;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BaseBackUpService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers below act on the running
	 * service only through it and do nothing, or report false, while it is null.
	 */
	public static BaseBackUpService instance = null;
	private List<String> souces;
	private List<String> apk;
	private String outPath = null;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private ApkBackUpTask mApkBackUpTask;
	/**
	 * One id serves the progress and the completion notification, so the completion one replaces
	 * the progress one.
	 */
	private int mNotificationId = 1;
	public boolean starting;
	/**
	 * The receiver registered in onCreate listens for this action, and the progress notification's
	 * pending intent broadcasts it.
	 */
	private final String ACTION_STOP_BACKGROUD_SERVICE = "ACTION_STOP_BACKGROUD_SERVICE";
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * InStarted is set in onPreExecute and tells stop and onDestroy whether to cancel the task or
	 * just stop the service. InNotice records whether a notification is showing, so it can be
	 * removed when reporting switches to broadcasts or the task ends.
	 */
	class ApkBackUpTask extends AsyncTask<Void, Void, Boolean>{
		public boolean InStarted = false;
		public boolean InEnded = false;
		public boolean InNotice = false;
		private Context context;
		private Object objLock = new Object();
		/**
		 * Package names that failed; stays null while every copy succeeds, so readers check for
		 * null before size.
		 */
		private Set<String> unresult = null;
		private final LocalBroadcastManager lm;
		private final PackageManager mPackageManager;
		public ApkBackUpTask(Context context){
			this.context = context;
			this.lm = LocalBroadcastManager.getInstance(context);
			mPackageManager = getPackageManager();
		}
		@Override
		protected void onPreExecute(){
			InStarted = true;
		}
		@Override
		protected Boolean doInBackground(Void... unused) {
			synchronized(objLock){
				// The loop keeps its own references, since onDestroy drops the service's while a
				// cancelled copy may still be finishing.
				List<String> souces = BaseBackUpService.this.souces, apk = BaseBackUpService.this.apk;
				// With no backup folder nothing is copied; onPostExecute then marks every package
				// as failed.
				if(outPath == null) return false;
				// The size is read on every pass, so entries appended by onStartCommand or update
				// during the run are copied too.
				for(int i = 0 ; i < souces.size() ; i++){
					if(isCancelled()) return false;
					
					// For entry 3 of 10 the broadcast sends progress 3 and max 10, while the
					// notification branch below sets progress 2 of 10, counting finished entries.
					if(isHomeActivityStarting() && lm != null){
						Intent intent = new Intent("ACTION_BACKUP_UPDATE_UNINSTALL");
						intent.putExtra("progress", i+1);
						intent.putExtra("max", souces.size());
						lm.sendBroadcast(intent);
						
						if(InNotice){
							try{
								stopForeground(true);
							}catch(Exception e){}
							InNotice = false;
						}
						
					}else{
						// Tapping the progress notification stops the backup
						Intent intent = new Intent(ACTION_STOP_BACKGROUD_SERVICE);
						// FLAG_UPDATE_CURRENT with request code 2 keeps updating one pending
						// intent instead of creating a new one on each pass.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.setContentIntent(pendingIntent);
						
						mBuilder.setProgress(souces.size(), i, false);
						startForeground(mNotificationId, mBuilder.build());
						InNotice = true;
					}
					
					String fName = null;
					File inFile = new File(souces.get(i));
					
					try{
						// For package "a.b" with versionName "2.0" the name is "a.b_2.0.apk"; with
						// no versionName and versionCode 7 it is "a.b_7.apk". If the lookup
						// returns null or throws, the source file's own name is used.
						PackageInfo pi = Utilty.getPackageInfo(mPackageManager, apk.get(i));
						if(pi != null){
							if(pi.versionName != null){
								fName = apk.get(i) + "_" + pi.versionName + ".apk";
							}else{
								fName = apk.get(i) + "_" + Integer.toString(pi.versionCode) + ".apk";
							}
						}else{
							fName = inFile.getName();
						}
					}catch(Exception e){
						fName = inFile.getName();
					}
					
					// A missing source file is counted as a failure, like a copy error.
					if(!inFile.exists()){
						if(unresult == null) unresult = new HashSet<String>();
						unresult.add(apk.get(i));
					}else{
						File outFile = new File(outPath +"/"+ fName);
						BufferedInputStream inStream = null;
						BufferedOutputStream outStream = null;
						
						try {
							inStream = new BufferedInputStream(new FileInputStream(inFile));
							
							// If the target directory cannot be made or written, this entry fails.
							if(!FileUtility.initFilePath(outFile.getParentFile()) 
									|| !outFile.getParentFile().canWrite()) throw new IOException(outPath);
							if(!outFile.exists()) outFile.createNewFile();
							
							// Opening the stream truncates an existing file, so an older backup
							// with the same name is overwritten.
							FileOutputStream fileStream = new FileOutputStream(outFile);
							outStream = new BufferedOutputStream(fileStream, 4*1024);
							byte data[] = new byte[1024*4];
							
							// Copies in 4 KB chunks and checks for cancellation before each read,
							// so a cancel stops the copy within one chunk.
							while(true){
								if(isCancelled()) break;
								
								int read = inStream.read(data, 0, data.length);
								if(read < 0) break;
								
								outStream.write(data, 0, read);
							}
							
							outStream.close();
							fileStream.close();
							inStream.close();  
							
							// The partial file from a cancelled copy is deleted but not counted as
							// a failure, because onCancelled reports the cancel instead.
							if(isCancelled()){
								outFile.delete();
							}
						}catch (Exception e) {
							e.printStackTrace();
							// Streams left open by the failure are closed before the partial file goes.
							try{ if(outStream != null) outStream.close(); }catch(Exception e1){}
							try{ if(inStream != null) inStream.close(); }catch(Exception e1){}
							if(outFile.exists()){
								outFile.delete();
							}
							if(unresult == null) unresult = new HashSet<String>();
							unresult.add(apk.get(i));
						}
					}
				}
				// Final report after the loop: full progress is broadcast, then the worker waits
				// one second before onPostExecute sends the finish broadcast.
				if(isHomeActivityStarting() && lm != null){
					Intent intent = new Intent("ACTION_BACKUP_UPDATE_UNINSTALL");
					intent.putExtra("progress", souces.size());
					intent.putExtra("max", souces.size());
					lm.sendBroadcast(intent);
					
					if(InNotice){
						try{
							stopForeground(true);
						}catch(Exception e){}
						InNotice = false;
					}
					
					try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					// Leaves the foreground but reposts the notification at full progress through
					// notify, so it stays visible until onPostExecute replaces it.
					stopForeground(true);
					Intent intent = new Intent(ACTION_STOP_BACKGROUD_SERVICE);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pendingIntent);
					
					mBuilder.setProgress(souces.size(), souces.size(), false);
					mNotifyManager.notify(mNotificationId, mBuilder.build());
					InNotice = true;
				}
				
				
			}
			// AsyncTask calls onPostExecute only for an uncancelled task; after cancel(true),
			// onCancelled runs instead, whatever value is returned here.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean bool){
			// False means there was no backup folder, so no package was backed up.
			if(!bool) unresult = new HashSet<String>(apk);
			// The "error" extra is added only when at least one package failed.
			if(isHomeActivityStarting() && lm != null){
				if(unresult != null && unresult.size() > 0){
					Intent intent = new Intent("ACTION_BACKUP_FINISH_UNINSTALL");
					intent.putExtra("max", souces.size());
					intent.putExtra("error", unresult.toArray(new String[unresult.size()]));
					lm.sendBroadcast(intent);
				}else{
					Intent intent = new Intent("ACTION_BACKUP_FINISH_UNINSTALL");
					intent.putExtra("max", souces.size());
					lm.sendBroadcast(intent);
				}
				
				if(InNotice){
					mNotifyManager.cancel(mNotificationId);
					InNotice = false;
				}
			}else{
				
				// Reuses the progress builder; setProgress(0, 0, false) removes the bar.
				mBuilder.setTicker(getString(R.string.notice_backup_bar_complete));
				mBuilder.setContentTitle(getString(R.string.notice_backup_bar_complete));
				
				mBuilder.setProgress(0, 0, false);
				
				Intent resultIntent = getResultIntent(context);
				
				if(resultIntent != null){
					// The subclass intent is tagged with "apkresult" and, on failure, also gets
					// the failed package names under "error".
					resultIntent.putExtra("apkresult", true);
				}
				
				if(unresult != null && unresult.size() > 0){
					int resize = unresult.size();
					mBuilder.setContentText(getString(R.string.notice_backup_bar_failed_message, resize));
					
					if(resultIntent != null)
					resultIntent.putExtra("error", unresult.toArray(new String[unresult.size()]));
					mBuilder.setSmallIcon(R.drawable.ic_warning_white_24dp);
				}else{
					mBuilder.setContentText(getString(R.string.notice_backup_bar_complete_message, souces.size()));
				}

				if(resultIntent != null){
					TaskStackBuilder stackBuilder = createTaskStackBuilder(context, resultIntent);
					if(stackBuilder != null){
						PendingIntent resultPendingIntent =
					        stackBuilder.getPendingIntent(
					            2,
					            PendingIntent.FLAG_UPDATE_CURRENT
					        );
						mBuilder.setContentIntent(resultPendingIntent);
				    }
				}
				mBuilder.setAutoCancel(true);
				mNotifyManager.notify(mNotificationId, mBuilder.build());
			}
			InEnded = true;
			// Stopping the service runs onDestroy, which clears the lists and the static instance.
			stopSelf();
			
		}
		@Override
		protected void onCancelled(){
			if(isHomeActivityStarting() && lm != null){
				Intent intent = new Intent("ACTION_BACKUP_CHANCEL_UNINSTALL");
				lm.sendBroadcast(intent);
				
				if(InNotice){
					mNotifyManager.cancel(mNotificationId);
					InNotice = false;
				}
				
			}else if(InNotice){
				mNotifyManager.cancel(mNotificationId);
				InNotice = false;
			}
			
			// Runs on the main thread, so the toast can be shown directly.
			Toast.makeText(context, getString(R.string.notice_backup_chancel), Toast.LENGTH_SHORT).show();
			stopSelf();
		}
		public void perge(){
			// Passing true also interrupts the worker thread as well as setting the flag the copy
			// loop polls.
			cancel(true);
		}
	}
	
	private BroadcastReceiver mStopBackUpReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseBackUpService.stop();
		}
	};
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
		starting = true;
		// Read once per service instance, so every start handled by this instance writes to the
		// same folder.
		outPath = GlobalState.getBackUpOutPath(getApplicationContext());
		
		registerReceiver(mStopBackUpReceiver, new IntentFilter(ACTION_STOP_BACKGROUD_SERVICE));
	}
	@Override
	public int onStartCommand(Intent i, int flags, int startId){
		if(i != null){
			ArrayList<String> s = i.getStringArrayListExtra("souces");
			ArrayList<String> p = i.getStringArrayListExtra("pks");
			if(s != null && p != null){
				 // Lists are appended, not replaced, so a second start while running adds to the
				 // queue. souces and apk are parallel: index i in both names the same package.
				 // Both are synchronized and apk grows first, so the copy loop, bounded by
				 // souces, never reads past apk.
				 if(apk == null) apk = Collections.synchronizedList(new ArrayList<String>());
				 apk.addAll(p);
				 if(souces == null) souces = Collections.synchronizedList(new ArrayList<String>());
				 souces.addAll(s);
				 
				 // The builder is recreated on each start; the worker reads the field on every
				 // pass, so it uses the newest one.
				 mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				 mBuilder = new NotificationCompat.Builder(getApplicationContext());
				 
				 mBuilder.setContentTitle(getString(R.string.notice_backup_bar_progress_title))
				    .setContentText(getString(R.string.notice_backup_bar_progress))
				    .setSmallIcon(R.drawable.ic_insert_drive_apk_file_24dp);
				 
				 // Only the first start creates and executes the task. A task that is already
				 // running is not restarted, and the new entries reach it through the shared
				 // lists.
				 if(mApkBackUpTask == null){
					 mApkBackUpTask = new ApkBackUpTask(getApplicationContext());
					 mApkBackUpTask.execute();
				 }else if(!mApkBackUpTask.InStarted){
					 mApkBackUpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // use thread pool.
				 }
			 }else{
				 Toast.makeText(getApplicationContext(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
				 // A start without both lists shows a toast and stops the service through the same
				 // path as a cancel.
				 stop();
			 }
		}
		return(super.onStartCommand(i, flags,startId));
	}
	
	/**
	 * May return null, in which case the completion notification gets no tap action.
	 */
	public abstract Intent getResultIntent(Context context);
	
	/**
	 * A null result also leaves the completion notification without a tap action.
	 */
	public abstract TaskStackBuilder createTaskStackBuilder(Context context, Intent resultIntent);
	
    @Override 
	public void onDestroy(){
    	super.onDestroy(); 
    	
    	try{
    		unregisterReceiver(mStopBackUpReceiver);
		 }catch(Exception e1){}
    	
		if(mApkBackUpTask != null){
			// A task that has started is cancelled, and its onCancelled calls stopSelf again. A
			// task that never started is only dropped.
			if(mApkBackUpTask.InStarted) mApkBackUpTask.perge();
			mApkBackUpTask = null;
		}
		// Only the references are dropped: a cancelled copy loop may still read the lists.
		apk = null;
		souces = null;
		starting = false;
		instance = null;
		// Optionally kill the process after a delay when no home activity is running
		int d = isFinishedKillDelay();
		// The Handler is bound to the main thread's looper, since onDestroy runs there. The
		// home-activity check is repeated when the delay ends, so an activity opened in the
		// meantime keeps the process alive.
		if(d > 0 && !isHomeActivityStarting()){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					if(!isHomeActivityStarting()){
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			}, d);
		}
	}
    
    public abstract boolean isHomeActivityStarting();
    
    /**
     * Delay in milliseconds for killing the process after the service is destroyed; the default 0
     * turns the kill off.
     */
    public int isFinishedKillDelay(){
    	return 0;
    }
    
    /**
     * True when the path is in the running service's list, whether it is still queued or already
     * copied, since entries are never removed.
     */
    public static boolean checkSouceDir(String soruceDir){
    	if(instance != null && instance.souces != null && soruceDir != null 
    			&& instance.souces.indexOf(soruceDir) >= 0){
    		return true;
    	}
    	return false;
    }
    
    /**
     * A started task is cancelled, and its onCancelled stops the service; otherwise the service is
     * stopped directly.
     */
    public static void stop(){
    	if(instance != null){
    		if(instance.mApkBackUpTask != null){
    			 if(instance.mApkBackUpTask.InStarted) instance.mApkBackUpTask.perge();
    			 else instance.stopSelf();
    		}else{
    			instance.stopSelf();
    		}
    	}
    }
    
    public static boolean starting(){
    	return instance != null && instance.starting;
    }
    
    /**
     * Removes from the caller's own lists every entry whose source path is already queued, then
     * appends the rest, package names first as in onStartCommand. Both lists must be the same
     * length and aligned by index.
     */
    public static boolean update(ArrayList<String> souces, ArrayList<String> apk ){
    	if(instance != null){
    		if(instance.souces != null && instance.apk != null){
    			List<String> ad = instance.souces; 
    			int i = (souces.size()-1);
    			// Walks backwards so a removal does not shift indices still to be visited: for
    			// sources [a, b, c] with b queued, index 1 is removed from both lists.
    			for(; i >= 0; i--){
    				if(ad.indexOf(souces.get(i)) != -1){
    					souces.remove(i);
    					apk.remove(i);
    				}
    			}
    			if(souces.size() > 0){
					instance.apk.addAll(apk);
					instance.souces.addAll(souces);
				}
    			// True whenever a running service has lists, even if every entry was a duplicate
    			// and nothing was added.
    			return true;
    		}else{
    			stop();
    		}
    	}else{
    		stop();
    	}
    	return false;
    }
}
