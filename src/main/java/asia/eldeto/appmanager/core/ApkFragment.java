/*
 * Shows the APK files found by a background loader and lets the user sort, filter, select,
 * install, share, open on Google Play or delete them. onActivityCreated reads the all-show
 * preference into mFilter and starts loader 130. onCreateLoader shows progress and builds a
 * LoaderApkTask from mFilter and the paths of the currently checked items. onLoadFinished replaces
 * the adapter contents and re-applies the stored sort order and direction. Menu choices store the
 * sort and filter settings in the default SharedPreferences, then either re-sort the adapter or
 * restart the loader. Item clicks are routed by numeric action codes through onItemClickedAction.
 */
package asia.eldeto.appmanager.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.app.FileUtility;
import com.eldeto.core.frame.app.StorageUtility;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.Apk;
import com.eldeto.core.frame.view.AbsHomeFragment;
import com.eldeto.core.frame.view.OnPackageAdapterCallBackListener;
import com.eldeto.core.frame.widget.LoaderApkTask;
import com.eldeto.core.frame.widget.ObservableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApkFragment extends AbsHomeFragment<Apk> implements LoaderManager.LoaderCallbacks<List<Apk>>,OnPackageAdapterCallBackListener{

	/**
	 * One loader id serves both initLoader and restartLoader, so a restart replaces the same
	 * loader instead of adding a second one.
	 */
	private int LODER_APK_ID=130;

	private ApkAdapter adapter;
	/**
	 * Restored from saved state in onCreate, created empty in initListView if still null, and
	 * passed to the ApkAdapter constructor; onSaveInstanceState writes it under "datas".
	 */
	private List<Apk> mApkDatas;

	private final String ALL_SHOW_FILTER_PREF="ALL_SHOW_FILTER_PREF";

	/**
	 * Copy of the all-show preference, read in onActivityCreated and flipped by menu_apk_filter;
	 * onCreateLoader passes it to LoaderApkTask and the menu item's check mark mirrors it.
	 */
	private boolean mFilter;

	public boolean isSortFilter(){
		return mFilter;
	}

	/**
	 * The stored sort flag uses 0 install, 1 name, 2 size and 3 check, matching the menu items
	 * that setUpMenu and onOptionsItemSelected handle.
	 */
	public final String SORT_FLAG_KEY="APK_SORT_FLAG_KEY";
	public final String SORTUP_FLAG_KEY="APK_SORTUP_FLAG_KEY";

	@Override
	public String getItemClickActionTypeName() {
		return ITEM_ACTION_TYPE_KEY;
	}

	public final String ITEM_ACTION_TYPE_KEY="APK_ITEM_ACTION_TYPE_KEY";
	/**
	 * Code 9 is labelled install and makes onItemClickedAction open the APK file.
	 */
	public final int ITEM_ACTION_TYPE_DEFAULT=9;

	@Override
	public int getItemClickActionTypeDefault() {
		return ITEM_ACTION_TYPE_DEFAULT;
	}

	@Override
	public String getItemLongClickActionTypeName() {
		return ITEM_LONG_ACTION_TYPE_KEY;
	}

	public final String ITEM_LONG_ACTION_TYPE_KEY="APK_ITEM_LONG_ACTION_TYPE_KEY";
	/**
	 * Code 10 is labelled action_list and makes onItemClickedAction open the detail dialog.
	 */
	public final int ITEM_LONG_ACTION_TYPE_DEFAULT=10;

	@Override
	public int getItemLongClickActionTypeDefault() {
		return ITEM_LONG_ACTION_TYPE_DEFAULT;
	}

	@Override
	public int[] getActionTypeSelectList() {
		// The order of these codes is the order of the choices offered. Each code has a label in
		// createActionTypeSelectListValues, and every code except 0 has a case in
		// onItemClickedAction, so choosing 0 does nothing.
		return new int[]{0,1,9,6,7,4,10};
	}

	@Override
	public CharSequence[] createActionTypeSelectListValues(int[] entris) {
		// Returns null for null input; otherwise the result runs parallel to the entries, e.g.
		// {0,1,9} gives no_action, check_action, install, and any unlisted code gets an empty
		// string.
		CharSequence[] s=null;
		if(entris!=null){
			s=new CharSequence[entris.length];
			for(int i=0,length=s.length;i<length;i++){
				switch(entris[i]){
					case 0:
						s[i]=getString(R.string.no_action);
						break;
					case 1:
						s[i]=getString(R.string.check_action);
						break;
					case 4:
						s[i]=getString(R.string.delete);
						break;
					case 9:
						s[i]=getString(R.string.install);
						break;
					case 6:
						s[i]=getString(R.string.g_play);
						break;
					case 7:
						s[i]=getString(R.string.share);
						break;
					case 10:
						s[i]=getString(R.string.action_list);
						break;
					default:
						s[i]="";
				}
			}
		}
		return s;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved if the list was never created, and onCreate then leaves mApkDatas null.
		if(mApkDatas!=null){
			// onCreate reads the array back under the same "datas" key.
			outState.putParcelableArray("datas",mApkDatas.toArray(new Apk[mApkDatas.size()]));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(savedInstanceState!=null&&savedInstanceState.containsKey("datas")){
			Parcelable [] parcelables=savedInstanceState.getParcelableArray("datas");
			if(parcelables!=null){
				// The cast to Apk can throw; on any failure the list is reset to null so
				// initListView starts from a fresh empty list rather than a partial one.
				try{
					List<Parcelable> pList=Arrays.asList(parcelables);
					mApkDatas=new ArrayList<Apk>();
					for(Parcelable s:pList){
						mApkDatas.add((Apk)s);
					}
				}catch(Exception e){
					e.printStackTrace();
					if(mApkDatas!=null){
						mApkDatas.clear();
						mApkDatas=null;
					}

				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This must run before initLoader, because onCreateLoader passes mFilter to the task.
		mFilter=getAllShowFilter();
		// initLoader keeps an existing loader with this id, so after a configuration change its
		// last result can be delivered again instead of reloading.
		getLoaderManager().initLoader(LODER_APK_ID, null, this);
	}

	@Override
	public int getEmptyTextRes() {
		return R.string.list_no_apk;
	}

	@Override
	public ApkAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void initListView(Activity parent, ObservableListView listView) {
		if(mApkDatas==null){
			mApkDatas=new ArrayList<Apk>();
		}
		// package_name_show and base_text_scale are fields of the base class. updatePackageShow
		// and updateTextScale push later changes of these fields to this adapter.
		adapter=new ApkAdapter(parent,mApkDatas,package_name_show,base_text_scale,this);
		listView.setAdapter(adapter);
		super.initListView(parent, listView);
	}	

	@Override
	public void loadingCompleteDataSet() {

	}

	@Override
	public void backUpCompleteDataSet() {
		// The reload happens only once the adapter exists. restartLoader drops the old loader and
		// calls onCreateLoader again with the current mFilter and checked paths.
		if(adapter!=null){
			getLoaderManager().restartLoader(LODER_APK_ID, null, this);
		}
	}

	/**
	 * MENU
	 */

	public void setAllShowFilter(boolean enable){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e=sp.edit();
		e.putBoolean(ALL_SHOW_FILTER_PREF,  enable);
		// commit writes synchronously, so a following getAllShowFilter already sees the new value.
		e.commit();
	}

	public boolean getAllShowFilter(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		return sp.getBoolean(ALL_SHOW_FILTER_PREF, false);
	}

	public void setSortFilter(int flag){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e=sp.edit();
		e.putInt(SORT_FLAG_KEY,  flag);
		e.commit();
	}

	public int getSortFilter(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// With no stored value the list is sorted by install order, code 0.
		return sp.getInt(SORT_FLAG_KEY, 0);
	}

	public void setSortUpFilter(boolean flag){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e=sp.edit();
		e.putBoolean(SORTUP_FLAG_KEY,  flag);
		e.commit();
	}

	public boolean getSortUpFilter(){
		SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to true when no direction has been stored.
		return sp.getBoolean(SORTUP_FLAG_KEY, true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.apk, menu);
		// The security item is removed when no activity can handle the security-settings intent,
		// so it is never offered without a target.
		if(!publishSecurityCheck()){
			menu.removeItem(R.id.menu_security);
		}
		MenuItem m=menu.findItem(R.id.menu_apk_filter);
		if(m!=null){
			// findItem returns null if the menu resource has no such item, hence the check.
			m.setChecked(mFilter);
		}
		setUpMenu(menu);
	}

	//Security
	public void publishSecurity(){
		// Availability is checked first, because startActivity with no matching activity throws
		// ActivityNotFoundException; the toast is shown instead.
		Intent intent=new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(Utilty.hasIntentAvailable(getActivity().getPackageManager(),intent)){
			startActivity(intent);
		}else{
			Toast.makeText(getActivity(), getString(R.string.notice_intent_notfound), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean publishSecurityCheck(){
		Intent intent=new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Builds the same intent as publishSecurity, but only to test whether something can handle
		// it.
		return Utilty.hasIntentAvailable(getActivity().getPackageManager(),intent);
	}
	//MENU

	private void setUpMenuCheck(MenuItem e,boolean ck){
		if(e!=null){
			e.setChecked(ck);
		}
	}

	/**
	 * Cached copies of the two sort preferences. setUpMenu and onLoadFinished refresh them, and
	 * the sort menu items change them.
	 */
	private int sortFlag;
	private boolean sortUp;

	public void setUpMenu(Menu menu){
		if(menu!=null){
			sortFlag=getSortFilter();
			sortUp=getSortUpFilter();

			// At most one of the four sort items is checked; a stored flag outside 0 to 3 leaves
			// none checked.
			switch(sortFlag){
				case 0:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_install),true);
					break;
				case 1:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_name),true);
					break;
				case 2:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_size),true);
					break;
				case 3:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_check),true);
					break;
			}

			setUpMenuCheck(menu.findItem(R.id.menu_sort_up),sortUp);

		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// For a sort item the flag is stored and applied to the adapter. invalidateOptionsMenu
		// rebuilds the menu, so setUpMenu moves the check mark to the new item.
		int i=item.getItemId();
		if (i==R.id.menu_security) {
			publishSecurity();
		}
		else if (i==R.id.menu_sort_install) {
			sortFlag=0;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		}
		else if (i==R.id.menu_sort_size) {
			sortFlag=2;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		}
		else if (i==R.id.menu_sort_check) {
			sortFlag=3;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		}
		else if (i==R.id.menu_sort_name) {
			sortFlag=1;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		}
		else if (i==R.id.menu_sort_up) {
			// Flipping the direction reuses the cached sortFlag. The check mark is set on the item
			// directly instead of rebuilding the menu.
			sortUp=!sortUp;
			setSortUpFilter(sortUp);
			adapter.setSort(sortFlag,sortUp);
			item.setChecked(sortUp);
		}
		else if (i==R.id.menu_apk_filter) {
			// The new filter is stored before backUpCompleteDataSet restarts the loader, because
			// onCreateLoader reads mFilter.
			mFilter=!mFilter;
			setAllShowFilter(mFilter);
			backUpCompleteDataSet();
			item.setChecked(mFilter);
		}
		else if (i==R.id.menu_action_click_item) {
			onItemActionMenuDialog(false);
		}
		else if (i==R.id.menu_action_longclick_item) {
			onItemActionMenuDialog(true);
		}

		// Every selection, handled here or not, is also passed to super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClickCheckBox(int posithon,CheckBox check) {
		// Flips the item's check state. The badge moves by one from its current count rather than
		// recounting all items.
		Apk i=adapter.getItem(posithon);
		i.check=!i.check;
		check.setChecked(i.check);
		updateNotificationsBadge(i.check?getNotificationsCount()+1:getNotificationsCount()-1);
		refreshShowFotterButton();
	}

	/**
	 * A null path or a null intent from Utilty both show the same no-file toast.
	 */
	private void onRequestOpenApkFile(String souceDir){
		if(souceDir!=null){
			Intent intent=Utilty.createIntentForOpenFile(souceDir);
			if(intent!=null){
				startActivity(intent);
			}else{
				Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
		}
	}

	private void showDetailApkMenuDialog(final Apk info){
		if(info!=null){
			final PackageManager pm=getActivity().getPackageManager();

			// detail items: 7 open file, 5 Google Play, 6 share, 8 delete
			final List<Integer> li=new ArrayList<Integer>();
			li.add(7);
			li.add(5);
			li.add(6);
			li.add(8);

			// When a version is known it is shown after the name through an HTML-formatted string;
			// otherwise only the name is used.
			final MaterialDialog dialog=new MaterialDialog.Builder(getActivity())
				.title(info.ver!=null?VersionSuportUtility.fromHtml(info.name+getString(R.string.dialog_version,info.ver)):info.name)
				.icon(Utilty.getPackageIcon(pm, info.pk))
				.listSelector(R.drawable.dialog_item_selector)
				.maxIconSizeRes(R.dimen.list_icon_size_normal)
				.adapter(new DetailAdapter(getActivity(),li,base_text_scale),null)
				.build();

			ListView listView=dialog.getListView();
			if(listView!=null){
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// The code is read from the adapter rather than taken from the position,
						// so the switch still matches if the order of li changes.
						int item=(Integer)parent.getAdapter().getItem(position);
						Intent intent;
						switch(item){
							case 7:
								intent=Utilty.createIntentForOpenFile(info.souceDir);
								if(intent!=null){
									startActivity(intent);
								}else{
									Toast.makeText(getActivity(), getString(R.string.notice_no_file), Toast.LENGTH_SHORT).show();
								}
								break;
							case 5:

								intent=Utilty.createIntentForPackageGooglePlay(pm,info.pk);
								if(intent!=null){
									startActivity(intent);
								}
								break;
							case 6:
								// The share message includes a Google Play URL for the package and
								// attaches the APK file itself.
								intent=Utilty.createIntentForSendMessage(getString(R.string.notice_share_apk_subject,info.name), getString(R.string.notice_share_apk_message,info.name,Utilty.createGooglePlayUrlForPackage(info.pk)),new File(info.souceDir));
								if(intent!=null){
									startActivity(intent);
								}
								break;
							// Opens a separate confirmation dialog; the detail dialog is dismissed
							// right away, whether or not the deletion is confirmed.
							case 8:
								new MaterialDialog.Builder(getActivity())
									.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_single_title,info.name)))
									.titleColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
									.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_message)))
									.onPositive(new MaterialDialog.SingleButtonCallback(){

										@SuppressWarnings("static-access")
										@Override
										public void onClick(MaterialDialog dialog,
											DialogAction which) {
											String message;
											// An item leaves the list only if its file was
											// removed. If its row view is found, removal is
											// animated; with no view, no list, or an exception
											// from the animation, the item is removed from the
											// adapter directly.
											if(FileUtility.removeFile(info.souceDir)){
												message=getString(R.string.notice_backup_delete_single_succsess,info.name);

												ObservableListView list=getListView();
												if(list!=null){
													View v=list.getView(info);
													if(v!=null){
														try{
															ListAnimationHelper<Apk> animationHelper = new ListAnimationHelper<Apk>(adapter, list);
															animationHelper.animateRemoval(list, v);
															adapter.notifyDataSetChanged();
														}catch(Exception e){
															e.printStackTrace();
															adapter.remove(info);
														}
													}else{
														adapter.remove(info);
													}

												}else{
													adapter.remove(info);
												}
												// When listLastVisiblePosition reports true, the
												// callback shows the action bar; updateAllviews then
												// recomputes the badge, footer and info text.
												if(listLastVisiblePosition()){
													getCallBack().showActionBar();
												}
												updateAllviews();

											}else{
												message=getString(R.string.notice_backup_delete_single_failed,info.name);
											}
											Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
										}	
									})
									.positiveText(getString(R.string.notice_backup_delete_button))
									.positiveColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
									.show();
								break;

						}

						// Runs for every selected entry, including code 8, whose confirmation
						// dialog is already showing.
						dialog.dismiss();
					}

				});
			}

			dialog.show();
		}
	}

	@Override
	public void footerButtonClick(View v) {
		// Counts checked items so the confirmation title can state how many files will be deleted;
		// with none checked only a toast appears.
		final int c=getChoiceCount();
		if(c>0){
			new MaterialDialog.Builder(getActivity())
				.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_title,c)))
				.titleColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
				.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_message)))
				.onPositive(new MaterialDialog.SingleButtonCallback(){
					@Override
					public void onClick(MaterialDialog dialog,DialogAction which) {
						int outComp=0;
						int outError=0;
						Apk out;
						// Walks backwards so removing an item does not shift items not yet
						// visited; with items checked at 0 and 2, index 2 goes first and index 0
						// stays valid.
						for(int i=adapter.getCount()-1;i>=0;i--){
							out=adapter.getItem(i);
							if(out.check){
								// Items whose file cannot be removed stay in the list and stay
								// checked, and are counted as errors.
								if(FileUtility.removeFile(out.souceDir)){
									adapter.remove(out);
									outComp++;
								}else{
									outError++;
								}
							}
						}

						String message;

						// If any removal failed, both counts are reported, e.g. 3 removed and 1
						// failed; otherwise only the removed count.
						if(outError>0){
							message=getString(R.string.notice_backup_delete_failed,outComp,outError);
						}else{
							message=getString(R.string.notice_backup_delete_succsess,outComp);
						}

						Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						if(listLastVisiblePosition()){
							getCallBack().showActionBar();
						}

						updateAllviews();
					}	
				})

				.positiveText(getString(R.string.notice_backup_delete_button))
				.positiveColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
				.show();
		}else{
			Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void footerButtonLongClick(View v) {

	}



	/**
	 * Collects the source paths of checked items in adapter order. Returns null, never an empty
	 * array, when there is no adapter, the adapter is empty, or nothing is checked.
	 */
	public String[] getChoicedSouce(){
		String[] ss=null;
		if(adapter!=null&&adapter.getCount()>0){
			List<String> c=new ArrayList<String>();
			Apk apk;
			for(int i=0;i<adapter.getCount();i++){
				apk=adapter.getItem(i);
				if(apk.check){
					c.add(apk.souceDir);
				}
			}
			if(c.size()>0){
				ss=c.toArray(new String[c.size()]);
				c.clear();
			}else{
				c.clear();
			}
		}

		return ss;
	}



	//Loader
	@Override
	public Loader<List<Apk>> onCreateLoader(int id, Bundle args) {
		showProgresss();
		// The checked paths are taken when the loader is created, before onLoadFinished clears the
		// adapter.
		return new LoaderApkTask(getActivity(),mFilter,getChoicedSouce());
	}

	@Override
	public void onLoadFinished(Loader<List<Apk>> loader, List<Apk> apks) {
		// Only a non-null result with an adapter replaces the list contents, so the old items stay
		// in place otherwise.
		if(apks!=null&&adapter!=null){
			adapter.removeAll();
			adapter.addAll(apks);
			// The stored sort flag and direction are applied to every new result set before the
			// list is redrawn.
			sortFlag=getSortFilter();
			sortUp=getSortUpFilter();
			adapter.setSort(sortFlag, sortUp);
			adapter.notifyDataSetChanged();
			updateAllviews();
			hideProgresss();
			// The footer button is refreshed only while the callback reports this fragment as the
			// current page.
			if(getCallBack().getCurrentPage(this)){
				refreshShowFotterButton();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Apk>> loader) {

	}


	@Override
	public void dataAdd(Apk in) {

	}

	/**
	 * One pass counts checked items, counts all items and sums their sizes. For example, three
	 * APKs of 1, 2 and 3 MB with one checked give badge 1 and info text for 3 items and 6 MB.
	 */
	public void updateAllviews(){
		int c=0;
		long size=0;
		int max=0;
		if(adapter!=null){
			Apk p;
			for(int i=0;i<adapter.getCount();i++){
				p=adapter.getItem(i);
				if(p.check){
					c++;
				}
				size+=p.size;
				max++;
			}
		}
		updateNotificationsBadge(c);
		
		if(getCallBack().getCurrentPage(this)){
			refreshShowFotterButton();
		}

		// An empty list clears the info text instead of showing zero counts.
		if(max>0){
			setInfoText(VersionSuportUtility.fromHtml((getString(R.string.info_apk_count,max))+"  :  "+getString(R.string.info_size, Converter.convertFileSize(size, 10),StorageUtility.getInternalMemoryFreeUsage(size))));
		}else{
			setInfoText("");
		}

		// Fast scrolling is turned on from 150 items upward and off below that.
		if(max>=150){
			VersionSuportUtility.setFastScrolledEnabled(getListView(), true);
		}
		else{
			VersionSuportUtility.setFastScrolledEnabled(getListView(), false);
		}
	}

	public int getChoiceCount() {
		int c=0;
		if(adapter!=null){
			for(int i=0;i<adapter.getCount();i++){
				if(adapter.getItem(i).check){
					c++;
				}
			}
		}
		return c;
	}

	@Override
	public int setAllChoices(boolean select) {
		// Returns the number now selected: the full item count when selecting, e.g. 5 for five
		// items, and 0 when clearing.
		int c=0;
		if(adapter!=null){
			if(select){
				for(int i=0;i<adapter.getCount();i++){
					adapter.getItem(i).check=true;
					c++;
				}
			}else{
				for(int i=0;i<adapter.getCount();i++){
					adapter.getItem(i).check=false;
				}
			}
		}	
		return c;
	}

	@Override
	public void listItemClick(AdapterView<?> parent, View view, int position,long id, int actionType) {
		// Click and long click go to the same dispatcher; only the action type passed in differs.
		Apk s=(Apk)parent.getAdapter().getItem(position);
		if(s!=null){
			onItemClickedAction(parent,view,position,actionType,s);
		}
	}

	@Override
	public void listItemLongClick(AdapterView<?> parent, View view,int position, long id, int actionType) {
		Apk s=(Apk)parent.getAdapter().getItem(position);
		if(s!=null){
			onItemClickedAction(parent,view,position,actionType,s);
		}
	}

	protected void onItemClickedAction(AdapterView<?> parent, View view,int position,final int actionType,final Apk info){
		if(info!=null){
			// The cases cover the codes from getActionTypeSelectList except 0; code 0 and any
			// other value do nothing.
			switch(actionType){
				case 10:
					showDetailApkMenuDialog(info);
					break;
				case 1:
					info.check=!info.check;
					// If the row has no checkbox view, the whole list is redrawn so the new state
					// still shows.
					CheckBox check=(CheckBox)view.findViewById(android.R.id.checkbox);
					if(check!=null){
						check.setChecked(info.check);
					}else{
						adapter.notifyDataSetChanged();
					}
					updateNotificationsBadge(info.check?getNotificationsCount()+1:getNotificationsCount()-1);
					refreshShowFotterButton();
					break;
				case 6:
					Intent intent=Utilty.createIntentForPackageGooglePlay(getActivity().getPackageManager(),info.pk);
					if(intent!=null){
						startActivity(intent);
					}
					break;
				case 7:
					intent=Utilty.createIntentForSendMessage(getString(R.string.notice_share_apk_subject,info.name), getString(R.string.notice_share_apk_message,info.name,Utilty.createGooglePlayUrlForPackage(info.pk)),new File(info.souceDir));
					if(intent!=null){
						startActivity(intent);
					}
					break;
				case 9:
					onRequestOpenApkFile(info.souceDir);
					break;
				case 4:
					// Same confirm-then-delete flow as the detail dialog's delete entry, for a
					// single item.
					new MaterialDialog.Builder(getActivity())
						.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_single_title,info.name)))
						.titleColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
						.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_delete_message)))
						.onPositive(new MaterialDialog.SingleButtonCallback(){
							@SuppressWarnings("static-access")
							@Override
							public void onClick(MaterialDialog dialog,
								DialogAction which) {
								String message;
								if(FileUtility.removeFile(info.souceDir)){
									message=getString(R.string.notice_backup_delete_single_succsess,info.name);

									ObservableListView list=getListView();
									if(list!=null){
										View v=list.getView(info);
										if(v!=null){
											try{
												ListAnimationHelper<Apk> animationHelper = new ListAnimationHelper<Apk>(adapter, list);
												animationHelper.animateRemoval(list, v);
												adapter.notifyDataSetChanged();
											}catch(Exception e){
												e.printStackTrace();
												adapter.remove(info);
											}
										}else{
											adapter.remove(info);
										}

									}else{
										adapter.remove(info);
									}
									if(listLastVisiblePosition()){
										getCallBack().showActionBar();
									}
									updateAllviews();
								}else{
									message=getString(R.string.notice_backup_delete_single_failed,info.name);
								}
								Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							}

						})
						.positiveText(getString(R.string.notice_backup_delete_button))
						.positiveColor(ContextCompat.getColor(getContext(),R.color.material_red_600))
						.show();
					break;


			}
		}
	}

	@Override
	public void updatePackageShow() {
		if(adapter!=null){
			// Does nothing before initListView has created the adapter.
			adapter.setPackageShow(package_name_show);
		}
	}

	@Override
	public void updateTextScale() {
		if(adapter!=null){
			adapter.setBaseTextScale(base_text_scale);
		}
	}
}
