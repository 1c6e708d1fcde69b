/*
 * Abstract base for the home screen: it hosts app-list pages in a view pager, drives a backup
 * banner, and reacts to package install, change and removal broadcasts. A backup starts in
 * onBackUpApps through a service intent that the subclass supplies. Progress, cancel and finish
 * events come back as local broadcasts in mBackUpReceiver, which updates the banner text, progress
 * wheel and click action, then shows or hides the banner through showNotification, whose
 * mNotifiShow flag keeps the same animation from being restarted. The toolbar title popup,
 * floating button and settings dialogs pass user choices to the pager adapter and to every page
 * fragment. Receivers registered in onCreate are unregistered in onDestroy, and the static
 * starting flag together with isBackUpServiceStarting decides whether the process is killed after
 * the activity finishes.
 */
package com.eldeto.core.frame.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.eldeto.appmanager.core.BackUpErrorAdapter;
import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.NavigationAdapter;
import asia.eldeto.appmanager.core.BaseApkFragment;
import asia.eldeto.appmanager.core.R;
import asia.eldeto.appmanager.core.SAFManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.eldeto.core.frame.app.FileUtility;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Subclasses supply the backup service (start intent, update, stop, running check) and the
 * reactions to package events; the code here owns the UI around them and implements the
 * folder-chooser and fragment callbacks.
 */
public abstract class AbsHomeActivity extends BaseViewPagerTabListViewActivity implements DirChooseDialog.FolderCallback,OnFragmentCallBackListener {

    
    /**
     * Toolbar title that also works as the navigation dropdown; bound in initActionBar and
     * retitled by changeShowView.
     */
    private TextView mNavigationTitle;

    
    /**
     * Floating action button whose click and long click are forwarded to the page fragment
     * currently shown.
     */
    private FloatingActionButton mFooterView;
    /**
     * Created lazily and used only as the parent when measuring popup rows in measureContentWidth;
     * kept for later calls.
     */
    private FrameLayout mMeasureParent;
    
    /**
     * Backup banner; it is shown and hidden by scaling as well as by visibility, so a scaleX of 0
     * means hidden.
     */
    View mBackupFrame;
    private TextView mBackupNotice;
    ProgressWheel mProgressWheel;
    
    /**
     * Easing shared by the banner's grow and shrink animations.
     */
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Handler created with the activity on its thread, used for delayed banner hides and delayed
     * service restarts.
     */
    private Handler handler = new Handler();
    
    /**
     * Icon resource currently on the floating button, kept so setFloatingButtonImage can skip
     * setting the same icon again.
     */
    private int floating_imagres;
    /**
     * Whether the banner is shown or on its way in; set before the animation runs, so a second
     * call in the same direction is ignored.
     */
    boolean mNotifiShow;
    
    /**
     * Package receiver registered in onCreate; set to null once unregistered, so onDestroy does
     * not unregister it twice.
     */
    public InstallReciever mInstallReciever = null;
    float idas = 0.0F;
    
    /**
     * Process-wide flag, true from onCreate until a finishing onDestroy; the delayed kill in
     * onDestroy checks it, so a newly created home activity keeps the process alive.
     */
    public static boolean starting = false;

    /**
     * The first page is index 0, which initActionBar and initView map to the user-apps title and
     * the delete icon.
     */
    @Override
    protected int initFirstNavigationPage() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks a live home activity, so the delayed process kill posted by a finishing instance's
        // onDestroy is skipped.
        starting = true;
        super.onCreate(savedInstanceState);

        mInstallReciever = new InstallReciever();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);

        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");

        registerReceiver(mInstallReciever, filter);
        
        IntentFilter filter2 = new IntentFilter();
        
        // Backup progress, finish and cancel events arrive through the in-process local broadcast
        // manager, so only senders inside this app reach mBackUpReceiver.
        filter2.addAction("ACTION_BACKUP_UPDATE_UNINSTALL");
        filter2.addAction("ACTION_BACKUP_FINISH_UNINSTALL");
        filter2.addAction("ACTION_BACKUP_CHANCEL_UNINSTALL");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBackUpReceiver, filter2);
        
        // A launch intent may carry the list of failed backups under the key error; that list is
        // shown once as a dialog.
        if(getIntent() != null && getIntent().getExtras() != null) {
            Bundle bun = getIntent().getExtras();
            if(bun.containsKey("error")) {
                String[] rs = bun.getStringArray("error");
                if(rs != null) {
                    showErrorBackUpResult(rs);
                    // Removed from the intent itself, since getExtras() returns a copy.
                    getIntent().removeExtra("error");
                }
            }
        }
        

    }
    
    /**
     * Turns backup progress, cancel and finish events into banner updates: progress text and
     * wheel, error or success result, and a delayed hide.
     */
    private BroadcastReceiver mBackUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null) {
                if(intent.getAction().equals("ACTION_BACKUP_UPDATE_UNINSTALL")) {
                    
                        
                    // The progress text and wheel are updated only when both counts are present;
                    // the banner is shown either way.
                    if (intent.getExtras().containsKey("progress") && intent.getExtras().containsKey("max")
                            && mBackupNotice != null) {
                        
                        final int progress = intent.getIntExtra("progress", 1);
                        final int max = intent.getIntExtra("max", 1);
                        
                        if(mProgressWheel != null) {
                            if(mProgressWheel.getVisibility() != View.VISIBLE) {
                                mProgressWheel.setVisibility(View.VISIBLE);
                            }
                            
                            // The wheel takes a fraction, e.g. progress 3 of max 10 gives 0.3.
                            mProgressWheel.setProgress((float)progress / max);
                        }
                        
                        mBackupNotice.setText(getString(R.string.notice_backup_progress, progress, max));
                        
                    }
                    // Has no effect if the banner is already showing, because showNotification
                    // checks mNotifiShow.
                    showNotification(300, true);
                    
                    
                } else if(intent.getAction().equals("ACTION_BACKUP_CHANCEL_UNINSTALL")) {
                    // A cancel hides the banner with the shorter 100 ms animation.
                    showNotification(100, false);
                } else if(intent.getAction().equals("ACTION_BACKUP_FINISH_UNINSTALL")) {
                    
                    // A scaleX of 0 means the banner was hidden, for example by a cancel or an
                    // earlier hide, so it is brought back to show the result.
                    if(mBackupFrame.getScaleX() == 0f) {
                        showNotification(100, true);
                    }
                    
                    // Tells the pager adapter the backup has finished, so its pages can update.
                    if(getViewPagerAdapter() != null)
                        getViewPagerAdapter().backUpCompleteDataSet();
                    
                    // Resets the wheel to empty and removes it, so the next backup starts from
                    // zero.
                    if(mProgressWheel != null) {
                        mProgressWheel.setInstantProgress(0f);
                        mProgressWheel.setVisibility(View.GONE);
                    }
                    
                    Bundle bun = intent.getExtras();
                    
                    
                    // Without extras there is no result to report, so the else branch only hides
                    // the banner after one second.
                    if(bun != null && mBackupNotice != null && mBackupFrame != null) {
                        
                        final String[] unresult;
                        // Names of failed entries; if the key is absent, nothing failed.
                        if(bun.containsKey("error")) {
                            unresult = bun.getStringArray("error");
                        } else {
                            unresult = null;
                        }
                        
                        final int max;
                        // Count shown in the completion text; it is 0 when the finish event
                        // carries no max.
                        if(bun.containsKey("max")) {
                            
                            max = intent.getIntExtra("max",0);
                            
                        } else {
                            
                            max = 0;
                            
                        }
                        
                        // On failure the banner stays up with the alert background, and tapping it
                        // hides the banner and lists the failures. On success it shows the total
                        // and hides itself after 1500 ms.
                        if(unresult != null && unresult.length > 0) {
                            mBackupNotice.setText(getString(R.string.notice_backup_failed, unresult.length));
                            mBackupFrame.setBackgroundResource(R.drawable.background_backup_arert);
                            
                            mBackupFrame.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    
                                    showNotification(100, false);
                                    showErrorBackUpResult(unresult);
                                    
                                }
                            });
                            
                            // Drops the banner in from 100 px above with a bounce, so the result
                            // draws the eye.
                            ObjectAnimator animY = ObjectAnimator.ofFloat(mBackupFrame, "translationY", -100, 0);
                            animY.setDuration(500);
                            animY.setInterpolator(new BounceInterpolator());
                            animY.start();
                            
                        } else {
                            
                            mBackupNotice.setText(getString(R.string.notice_backup_complete, max));
                            
                            ObjectAnimator animY = ObjectAnimator.ofFloat(mBackupFrame, "translationY", -100, 0);
                            animY.setDuration(500);
                            animY.setInterpolator(new BounceInterpolator());
                            animY.start();
                            
                            
                            
                            // The banner stays 1.5 s so the completion text can be read before it
                            // shrinks away.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showNotification(300, false);
                                }
                            }, 1500);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showNotification(300, false);
                            }
                        }, 1000);
                    }
                    
                    
                }
            }
        }
    };
    
    /**
     * Unregisters both receivers. When the activity is really finishing rather than being
     * recreated, and no backup service runs, it schedules a process kill after 5 s unless a new
     * home activity has started in the meantime.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if(mInstallReciever != null) {
            unregisterReceiver(mInstallReciever);
            mInstallReciever = null;
        }
        
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBackUpReceiver);
        
        if(isFinishing()) {
            starting = false;
            // While a backup service runs, no kill is scheduled, so the service is not torn down
            // with the process.
            if(!isBackUpServiceStarting()) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Both conditions are checked again, because a backup or a new home
                        // activity may have started during the 5 s wait.
                        if(!AbsHomeActivity.this.isBackUpServiceStarting() && !starting) {

                            Process.killProcess(Process.myPid());
                        }

                    }
                }, 5000);
            }
        }
        
    }


    /**
     * Installs the toolbar without its default title and uses a TextView as a tappable title that
     * opens the page chooser. navigation_id 0, 1 and 2 select the user, system and apk titles; any
     * other id leaves the text as laid out.
     */
    @Override
    protected void initActionBar(int navigation_id, Toolbar toolbar) {
		if(toolbar != null){
	        setSupportActionBar(toolbar);
	        getSupportActionBar().setDisplayShowTitleEnabled(false);
	        
	        mNavigationTitle = (TextView)(toolbar.findViewById(R.id.navigation_spinner_title));
	        
	        switch (navigation_id) {
			case 0:
				mNavigationTitle.setText(R.string.fragment_title_user);
				break;
			case 1:
				mNavigationTitle.setText(R.string.fragment_title_system);
				break;
			case 2:
				mNavigationTitle.setText(R.string.fragment_title_apk);
				break;
			}
			
			
	        
	        mNavigationTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					
					// Built fresh on each tap from the navigation_list array, so its positions
					// line up with the page ids 0 to 2 that changeShowView expects.
					ArrayAdapter<String> adapter
	                 = new ArrayAdapter<String>(
	                         getApplicationContext(), R.layout.spinner_navigation_item, R.id.navigation_spinner_drop,
	                         getResources().getStringArray(R.array.navigation_list));
					
					final ListPopupWindow lpw = new ListPopupWindow(AbsHomeActivity.this);
	 
	                lpw.setAdapter(adapter);
	                
	                // Sizes the popup to its widest row as measured by measureContentWidth.
	                lpw.setContentWidth(measureContentWidth(adapter));
	                lpw.setAnchorView(v);
	                
	                
	                lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	 
	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view,
	                            int position, long id) {

	                        // Positions beyond 2 do nothing; the popup is dismissed either way.
	                        switch (position) {
	                            case 0:
	                                changeShowView(0);
	                                break;
	                            case 1:
	                                changeShowView(1);
	                                break;
	                            case 2:
	                                changeShowView(2);
	                                break;
	 
	                            default:
	                                break;
	                        }
	                        
	                        lpw.dismiss();
	                    }
	                });
	                // Modal, so the popup receives all touch and key input while it is open.
	                lpw.setModal(true);
	                
	                lpw.show();
					
				}
			});
		}
		
	}



	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The battery and data usage entries are removed when no activity on the device resolves
        // their intents.
        if(!publishBatteryUsageCheck()) {
            menu.removeItem(R.id.menu_battery_usage);
        }

        if(!publishNetUsageCheck()) {
            menu.removeItem(R.id.menu_netwark_usage);
        }
        
        
        return true;
    }
    
    /**
     * Opens the system data-usage screen by explicit component. If the settings app has no such
     * activity, the availability check shows a not-found toast instead of starting the intent.
     */
    public void publishNetUsage() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Utilty.hasIntentAvailable(getPackageManager(), intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.notice_intent_notfound),
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds the same intent as publishNetUsage, used only to decide whether its menu item is
     * kept.
     */
    private boolean publishNetUsageCheck()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Utilty.hasIntentAvailable(getPackageManager(), intent);
    }

    /**
     * Opens the power-usage summary if some activity handles ACTION_POWER_USAGE_SUMMARY, otherwise
     * shows a not-found toast.
     */
    public void publishBatteryUsage() {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Utilty.hasIntentAvailable(getPackageManager(), intent)) {
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.notice_intent_notfound),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same intent as publishBatteryUsage, used only to decide whether its menu item is
     * kept.
     */
    private boolean publishBatteryUsageCheck()
    {
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Utilty.hasIntentAvailable(getPackageManager(), intent);
    }
    
    
    /**
     * Switches the pager to another page and retitles the toolbar; choosing the page already
     * shown, or having no adapter yet, does nothing. The floating button is hidden during the
     * change, and its icon is swapped for the new page: search for 1, delete for 0 and 2.
     */
    private void changeShowView(int naviId) {
        NavigationAdapter adapter = getViewPagerAdapter();
        
        if(adapter != null) {
            switch (naviId) {
                case 0:
                    if(adapter.getNavigationId() != naviId) {
                        mNavigationTitle.setText(R.string.fragment_title_user);
                        showFloatingButton(false);
                        changeSpinner(naviId);
                    	setFloatingButtonImage(R.drawable.ic_delete_white_24dp);
                    }
                    break;
                case 1:
                    if(adapter.getNavigationId() != naviId) {
                        mNavigationTitle.setText(R.string.fragment_title_system);
                        showFloatingButton(false);
                        changeSpinner(naviId);
                    	setFloatingButtonImage(R.drawable.ic_search_white_24dp);
                    }
                    break;
                case 2:
                    if(adapter.getNavigationId() != naviId) {
                        mNavigationTitle.setText(R.string.fragment_title_apk);
                        showFloatingButton(false);
                        changeSpinner(naviId);
                    	setFloatingButtonImage(R.drawable.ic_delete_white_24dp);
                    }
                    break;
            }
        }
    }
    
    /**
     * True only when the given fragment is the one at the pager's current position. False if the
     * pager or adapter is not ready or that slot holds no fragment.
     */
    @Override
    public boolean getCurrentPage(Fragment object) {
        if(mPagerAdapter != null && mPager != null) {
            Fragment o = mPagerAdapter.getItemAt(mPager.getCurrentItem());
            if(o != null) {
                return o.equals(object);
            }
        }
        
        return false;
    }
    
 
    /**
     * Binds the floating button and the backup banner views. The starting icon uses the same page
     * mapping as changeShowView and is recorded in floating_imagres for later comparisons.
     */
    @Override
    protected void initView(int navigation_id, Bundle savedInstanceState) {
        
        
        mFooterView = (FloatingActionButton) findViewById(R.id.fab);

        
        switch (navigation_id) {
            case 0:
                floating_imagres = R.drawable.ic_delete_white_24dp;
                 mFooterView.setImageResource(floating_imagres);
                 break;
            case 1:
                floating_imagres = R.drawable.ic_search_white_24dp;
                 mFooterView.setImageResource(floating_imagres);
                break;
            case 2:
                floating_imagres = R.drawable.ic_delete_white_24dp;
                 mFooterView.setImageResource(floating_imagres);
                break;
            }
        
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwarded to whichever page is shown now, so each page decides what the button
                // does.
                getViewPagerAdapter().getItemAt(getViewPager().getCurrentItem()).footerButtonClick(v);
            }
        });
        
        mFooterView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getViewPagerAdapter().getItemAt(getViewPager().getCurrentItem()).footerButtonLongClick(v);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        mBackupFrame = findViewById(R.id.notification_frame);
        // Elevation is set through ViewCompat, so the call also builds for older platform levels,
        // where it has no effect.
        ViewCompat.setElevation(mBackupFrame, getResources().getDimension(R.dimen.fab_elevation_lollipop));
        mBackupNotice = (TextView)findViewById(R.id.notification_text);
        mProgressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
        
        // Default banner action: a tap cancels a running backup.
        mBackupFrame.setOnClickListener(backupClickListener);

        

        // Seeds the flag from the layout, so showNotification's guard matches the banner's real
        // starting state.
        mNotifiShow = mBackupFrame.getVisibility() == View.VISIBLE;

        // The banner starts without text until a backup reports progress.
        mBackupNotice.setText(null);
    }

    
    /**
     * Changes the icon only when it differs from the recorded one; before initView binds the
     * button, it does nothing.
     */
    public void setFloatingButtonImage(int resId) {
      if(mFooterView != null && floating_imagres != resId) {
      floating_imagres = resId;
      mFooterView.setImageResource(floating_imagres);
      }
    }
    
    
    private void showFooter(int delay) {
        mFooterView.show(true);
    }

    private void hideFooter(int delay) {
        mFooterView.hide(true);
    }
    
    /**
     * Animates the floating button in or out.
     */
    public void showFloatingButton(boolean show) {
        if(show) {
            showFooter(200);
        } else {
            hideFooter(200);
        }
    }
    

    /**
     * Scales the banner between 0 and 1 over delay milliseconds. mNotifiShow flips before the
     * animation starts, so a second call in the same direction returns at once. A call in the
     * opposite direction cancels the running animation and continues from the current scale.
     * Showing makes the view visible when the grow starts; hiding sets it GONE only when the
     * shrink ends.
     */
    public void showNotification(int delay, boolean show) {

        if (show) {

            if (!mNotifiShow) {

                mNotifiShow = true;

                // Stops any running scale, so the new target starts from where the banner is now.
                mBackupFrame.animate().cancel();
                mBackupFrame.animate().scaleX(1f).scaleY(1f).setInterpolator(mInterpolator).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mBackupFrame.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mNotifiShow = true;
                            }
                        })
                        .setDuration(delay).start();
            }

        } else {

            if (mNotifiShow) {
                mNotifiShow = false;
                
                mBackupFrame.animate().cancel();
                mBackupFrame.animate().scaleX(0f).scaleY(0f).setInterpolator(mInterpolator).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mNotifiShow = false;
                                mBackupFrame.setVisibility(View.GONE);
                            }
                        })
                        .setDuration(delay).start();
            }

        }
    }

    /**
     * Intent that starts the backup service; a null return makes onBackUpApps give up without
     * showing the banner.
     */
    public abstract Intent createBackUpServiceIntent();
    /**
     * Hands new work to a running service; a false return makes onBackUpApps issue a fresh start
     * after one second.
     */
    public abstract boolean onBackUpServiceUpdate(ArrayList<String> packageName, ArrayList<String> souces);
    /**
     * Called by onBackUpCancel only while isBackUpServiceStarting reports true.
     */
    public abstract void onBackUpServiceStop();
    /**
     * Checked before starting, updating or cancelling a backup, and before the process kill in
     * onDestroy.
     */
    public abstract boolean isBackUpServiceStarting();
    

    /**
     * Starts a backup of the given sources and package names, or adds them to a backup already
     * running; a null or empty source list does nothing. On both paths the banner's tap action is
     * reset to cancel and the banner is shown.
     */
    @Override
    public void onBackUpApps(final ArrayList<String> packageName, final ArrayList<String> souces) {

        if (souces != null && souces.size() > 0) {


            if (!isBackUpServiceStarting()) {

                Intent intent = createBackUpServiceIntent();
                if(intent == null)
                    return;

                // Both lists travel as extras under the keys souces and pks; the service must read
                // the same keys.
                intent.putExtra("souces", souces);
                intent.putExtra("pks", packageName);
                
                startService(intent);

                // Clears the result text and the alert background left by a previous run.
                mBackupNotice.setText(null);
                mBackupFrame.setBackgroundResource(R.drawable.background_backup);
                mBackupFrame.setOnClickListener(backupClickListener);

            } else {

                if (!onBackUpServiceUpdate(packageName, souces)) {

                    // The running service did not take the new work, so after one second a new
                    // start is issued with the same lists.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = createBackUpServiceIntent();
                            if(intent != null) {
                            
                                intent.putExtra("souces", souces);
                                intent.putExtra("pks", packageName);
                                
                                startService(intent);
                                
                                mBackupNotice.setText(null);
                                mBackupFrame.setBackgroundResource(R.drawable.background_backup);
                            }

                        }
                    }, 1000);
                }

                mBackupFrame.setOnClickListener(backupClickListener);

            }

            showNotification(300, true);


        }

    }

    /**
     * Stops the service when one is running, and hides the banner with the 100 ms animation either
     * way.
     */
    public void onBackUpCancel() {

        if (isBackUpServiceStarting()) {
            onBackUpServiceStop();
        }

        showNotification(100, false);

    }

    /**
     * Tapping the banner cancels a running backup. A finish event with failures swaps this action
     * for the error list, and onBackUpApps puts it back.
     */
    public View.OnClickListener backupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isBackUpServiceStarting()) {
                onBackUpCancel();
            }
        }
    };

    /**
     * Lists each failed entry in a dialog through BackUpErrorAdapter. A null array shows nothing;
     * an empty array still opens the dialog.
     */
    @SuppressLint("InflateParams")
	public void showErrorBackUpResult(String[] errors) {

        if(errors != null) {

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_failed_list_title)))
                    .listSelector(android.R.color.transparent)
                    .adapter(new BackUpErrorAdapter(this, Arrays.asList(errors)), null)
                    .build();
            
            dialog.show();
        }
        
    }

    /**
     * Returns the width of the widest row the adapter would produce, measured with no size limit,
     * or 0 for an empty adapter. A row view is reused as the convert view while consecutive rows
     * share a view type and dropped when the type changes. For rows 120, 180 and 150 px wide it
     * returns 180.
     */
    private int measureContentWidth(ListAdapter adapter) {
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            // A parent is passed when the row views are built, so inflated rows can take their
            // layout params from it; it is created once and kept.
            if (mMeasureParent == null) {
                mMeasureParent = new FrameLayout(getApplicationContext());
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            final int itemWidth = itemView.getMeasuredWidth();

            if (itemWidth > maxWidth) {
                maxWidth = itemWidth;
            }
        }

        return maxWidth;
    }
    
    /**
     * Pushes the package-name visibility setting to every page fragment the adapter holds; valueAt
     * walks them by index, whatever their keys are.
     */
    public void changePackageShow(boolean show) {
    	
    	NavigationAdapter adapter = getViewPagerAdapter();

        if(adapter != null) {
            
            SparseArray<AbsHomeFragment<?>> fragments = adapter.getFragments();
            if(fragments != null) {
                for(int i=0; i < fragments.size(); i++) {
                	fragments.valueAt(i).changePackageShow(show);
                }
            }
        }
    }
    
    /**
     * Pushes the text scale to every page fragment the adapter holds, walking the SparseArray by
     * index.
     */
    public void changeTextScale(float scale) {
    	
    	NavigationAdapter adapter = getViewPagerAdapter();

        if(adapter != null) {
            
            SparseArray<AbsHomeFragment<?>> fragments = adapter.getFragments();
            if(fragments != null) {
                for(int i=0; i < fragments.size(); i++) {
                	fragments.valueAt(i).changeTextScale(scale);
                }
            }
        }
    }
    
    
    
    /**
     * Dialog with two view options: a toggle for showing package names and a seek bar for text
     * scale. Each one writes to GlobalState and pushes the change to the open pages at once.
     */
    public void onRequestViewSetting() {
    	MaterialDialog dialog = new MaterialDialog.Builder(this)
    	.title(R.string.menu_view_settings)
    	.customView(R.layout.base_view_settings, true)
    	.build();
    	
    	
    	View root = dialog.getCustomView();
    	if(root != null) {
    		CheckedTextView vs = (CheckedTextView)root.findViewById(R.id.view_setting_package_show);
    		if(vs != null) {
                vs.setChecked(GlobalState.getPackageNameShow(getApplicationContext()));
		        vs.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// The new value is the stored value inverted, not the view's check state,
		            	// so GlobalState decides what the toggle shows.
		            	boolean show = GlobalState.getPackageNameShow(getApplicationContext());
		            	
		            	show = !show;
		            	
		            	if(v instanceof CheckedTextView) {
		            		((CheckedTextView) v).setChecked(show);
		            	}
			
		            	GlobalState.setPackageNameShow(getApplicationContext(), show);
		            	
		            	changePackageShow(show);

		            }
		        });
    		}
    		
    		final TextView seekProgress = (TextView)root.findViewById(R.id.view_setting_text_size_progress);
    		
    		SeekBar seek = (SeekBar)root.findViewById(R.id.view_setting_text_size_seek);
    		if(seek != null) {
    			
    			// Stored scale times 10, e.g. a scale of 1.0 becomes 10 and is labeled 100%.
    			final int now = Math.round(10f * GlobalState.getBaseTextScale(getApplicationContext()));
    			
    			if(seekProgress != null) {
    				seekProgress.setText( (now*10) + "%");
    			}
    			
    			// Progress 0 to 10 maps to scale 0.5 to 1.5 by adding 5 and dividing by 10, so a
    			// scale of 1.0 sits at progress 5.
    			seek.setMax(10);
    			seek.setProgress(now - 5);
    			
    			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
						// Saved only when the drag ends, e.g. progress 7 gives (7 + 5) / 10 = 1.2.
						float newSize = Math.abs((seekBar.getProgress() + 5) / 10f);
						
						GlobalState.setBaseTextScale(getApplicationContext(), newSize);
						changeTextScale(newSize);
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						
						// Live label while dragging, e.g. progress 7 shows 120%; nothing is saved
						// until the touch ends.
						int vol = progress + 5;
						
		    			if(seekProgress != null) {
		    				seekProgress.setText( (vol*10) + "%");
		    			}
						
					}
				});
    			
    		}
    		
    		// The dialog is shown only when its custom view exists.
    		dialog.show();
    		
    	}
    	
    }


    /// for backup setting
    public void onRequestBackUpSetting() {
        // Backup settings dialog with two toggles, stored through GlobalState with false for the
        // single entry and true for the multi entry. It also shows the current output path, a
        // button to pick another folder and a button to restore the default.
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.menu_backup_settings)
                .customView(R.layout.base_backup_settings, true)
                .build();


        View root = dialog.getCustomView();
        if(root != null) {
            CheckedTextView vs = (CheckedTextView)root.findViewById(R.id.backup_setting_conf_single);
            if(vs != null) {
                vs.setChecked(GlobalState.getBackupDialogShow(getApplicationContext(), false));
                vs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inverts the stored value rather than the view's state, as in
                        // onRequestViewSetting.
                        boolean show = GlobalState.getBackupDialogShow(getApplicationContext(), false);

                        show = !show;

                        if(v instanceof CheckedTextView) {
                            ((CheckedTextView) v).setChecked(show);
                        }

                        GlobalState.setBackupDialogShow(getApplicationContext(), show, false);

                    }
                });
            }

            CheckedTextView vs2 = (CheckedTextView)root.findViewById(R.id.backup_setting_conf_multi);
            if(vs2 != null) {
                vs2.setChecked(GlobalState.getBackupDialogShow(getApplicationContext(), true));
                vs2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean show = GlobalState.getBackupDialogShow(getApplicationContext(), true);

                        show = !show;

                        if(v instanceof CheckedTextView) {
                            ((CheckedTextView) v).setChecked(show);
                        }

                        GlobalState.setBackupDialogShow(getApplicationContext(), show, true);

                    }
                });
            }

            final TextView summary = (TextView)root.findViewById(R.id.backup_setting_change_path_summary);
            if(summary != null) {
                // The summary stays hidden while no path is stored.
                String np = GlobalState.getBackUpOutPath(getApplicationContext());
                if(np != null) {
                    summary.setText(getString(R.string.menu_backup_now_path, np));
                    summary.setVisibility(View.VISIBLE);
                }
            }


            View pb = root.findViewById(R.id.backup_setting_change_path);
            if(pb != null) {
                pb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without storage permission the folder chooser is not opened; the
                        // permission dialog appears instead, with no decline button.
                        if(!GlobalState.isStorageAllowed(getApplicationContext())) {
                            onCallPermissionDialog(false);
                        } else {

                            // The current output folder goes through FileUtility.initFilePath
                            // before it becomes the chooser's start path.
                            File outFile = new File(GlobalState.getBackUpOutPath(getApplicationContext()));
                            FileUtility.initFilePath(outFile);

                            new DirChooseDialog.Builder(AbsHomeActivity.this)
                                    .chooseButton(R.string.menu_backup_choose)
                                    .initialPath(outFile.getAbsolutePath())
                                    .tag("optional-identifier")
                                    .show();

                            // The settings dialog closes here; onFolderSelection or
                            // onFolderDismiss reopens it when the chooser ends.
                            dialog.dismiss();
                        }
                    }
                });
            }

            View db = root.findViewById(R.id.backup_setting_change_default);
            if(db != null) {
                db.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pages are refreshed only when the reset reports a change; the summary is
                        // re-read in any case.
                        if(GlobalState.resetMyBackupPath(getApplicationContext())){
                            refreshChangeBackupPath();
                        }

                        if(summary != null) {
                            String np = GlobalState.getBackUpOutPath(getApplicationContext());
                            if(np != null) {
                                summary.setText(getString(R.string.menu_backup_now_path, np));
                                summary.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }



            dialog.show();

        }
    }

    /**
     * Lets the pager adapter react to a changed backup folder.
     */
    private void refreshChangeBackupPath() {
        NavigationAdapter adapter = getViewPagerAdapter();
        if(adapter != null) {
            adapter.changeBackupPath();
        }
    }

    /**
     * Stores the chosen folder, reopens the settings dialog that closed when the chooser opened,
     * and refreshes the pages.
     */
    @Override
    public void onFolderSelection(DirChooseDialog dialog, File folder) {
        GlobalState.setMyBackupPath(getApplicationContext(), folder.getAbsolutePath());

        onRequestBackUpSetting();
        refreshChangeBackupPath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The folder picker that the APK page opened: the picked tree is granted, then the page
        // refreshes.
        if(requestCode == BaseApkFragment.REQUEST_SAF_ACCESS && resultCode == RESULT_OK && data != null) {
            SAFManager.getInstance().grantSAFAccessPermission(getApplicationContext(), data.getData(), requestCode, true);
            refreshChangeBackupPath();
        }
    }

    /**
     * The chooser closed without a choice, so the settings dialog comes back unchanged.
     */
    @Override
    public void onFolderDismiss() {
        onRequestBackUpSetting();
    }


    /**
     * Handles the package broadcasts registered in onCreate. Events flagged EXTRA_REPLACING, sent
     * while an app is being updated, are skipped. Each event is checked against the package
     * manager before its subclass hook runs, so a removal is reported only for a package that is
     * gone, and an add or change only for one still present.
     */
    public class InstallReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                if (!replacing) {

                    try {
                        // The data URI has the form package:<name>, so its scheme-specific part is
                        // the package name; a missing URI throws and is caught below.
                        String packageName = intent.getData().getSchemeSpecificPart();

                        if (packageName != null) {

                            // Reported as uninstalled only when the package is no longer on the
                            // device.
                            if (!Utilty.hasInstallPackageAvailable(getPackageManager(),
                                    packageName)) {

                                finishUninstall(packageName);
                            }
                        }
                    } catch (Exception e) {
                        // Failures are logged and the event is dropped.
                        e.printStackTrace();
                    }
                }

            } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {

                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                if (!replacing) {

                    try {
                        String packageName = intent.getData().getSchemeSpecificPart();

                        if (packageName != null) {

                            // Only packages still installed get their details refreshed.
                            if (Utilty.hasInstallPackageAvailable(
                                    getPackageManager(), packageName)) {

                                changeDetailApp(packageName);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {

                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

                if (!replacing) {

                    try {

                        String packageName = intent.getData().getSchemeSpecificPart();
                        if (packageName != null) {

                            // Only a package that is now present is reported as installed.
                            if (Utilty.hasInstallPackageAvailable(getPackageManager(), packageName)) {

                                installPackage(packageName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Subclass hooks called from InstallReciever with the package name.
     */
    public abstract void installPackage(String packageName);
    public abstract void changeDetailApp(String packageName);
    public abstract void finishUninstall(String packageName);

    /// for runtime permission support
    protected void onCallPermissionDialog(boolean withDecline) {
        // Explains why storage access is needed; the positive button asks the system for it. With
        // withDecline, the dialog also gets a decline button that clears the temporary-show flag
        // in GlobalState; the backup settings dialog calls this without one.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);

        dialog.title(R.string.permission_dialog_title)
                .content(VersionSuportUtility.fromHtml(getString(R.string.permission_dialog_message)))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {


                                    // Perform action on click
                                    requestStoragePermission();

                                }
                            }
                ).positiveText(getString(R.string.permission_dialog_positive))
                .positiveColor(ContextCompat.getColor(getApplicationContext(), R.color.material_red_600));


        if(withDecline) {
            dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                                  @Override
                                  public void onClick(MaterialDialog dialog, DialogAction which) {
                                      GlobalState.setPermissionTempShow(getApplicationContext(), false);
                                  }
                              }
            ).negativeText(getString(R.string.permission_dialog_negative));
        }

        dialog.show();
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE; the answer comes back in onRequestPermissionsResult under
     * REQUEST_EXTERNAL_STORAGE.
     */
    private void requestStoragePermission() {

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_EXTERNAL_STORAGE);

    }

    /**
     * Request code that links requestStoragePermission to its result.
     */
    static final int REQUEST_EXTERNAL_STORAGE = 1122;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Acts only on Android 6.0 and later, and only when the permission is now held, as
                // checked through GlobalState rather than grantResults.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && GlobalState.isStorageAllowed(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.permission_success_message, Toast.LENGTH_SHORT).show();
                    // The open pages reload what they could not read without it.
                    SparseArray<AbsHomeFragment<?>> fragments = getViewPagerAdapter().getFragments();
                    for(int i=0; i < fragments.size(); i++) {
                        fragments.valueAt(i).onStorageAllowedResult();
                    }
                }
                break;

        }

    }


}
