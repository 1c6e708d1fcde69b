/*
 * Shows a list of installed-app entries in a fragment and runs per-app actions on them (open,
 * details, uninstall, backup, store page, share, home shortcut). A Loader fills the PackageAdapter
 * in the background; onLoadFinished replaces its contents, reapplies the sort order kept in
 * SharedPreferences and recounts totals through updateAllviews. The check state lives on each
 * AppInfo's check field and is read by the bulk backup, the badge count and getChoicedPackages.
 * Subclasses supply the loader id, the preference keys and the disable flag, and initListView must
 * run before the loader delivers, or the adapter stays null and load results are dropped.
 */
package com.eldeto.core.frame.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import asia.eldeto.appmanager.core.BaseBackUpService;
import asia.eldeto.appmanager.core.DetailAdapter;
import asia.eldeto.appmanager.core.GlobalState;
import asia.eldeto.appmanager.core.PackageAdapter;
import asia.eldeto.appmanager.core.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldeto.core.frame.app.Converter;
import com.eldeto.core.frame.app.StorageUtility;
import com.eldeto.core.frame.app.Utilty;
import com.eldeto.core.frame.app.VersionSuportUtility;
import com.eldeto.core.frame.model.AppInfo;
import com.eldeto.core.frame.widget.LoadSelectAppsTask;
import com.eldeto.core.frame.widget.ObservableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the app-list pages; it is also the loader callback and the adapter's callback
 * listener, so row clicks and checkbox taps come back here.
 */
public abstract class AppFragment extends AbsHomeFragment<AppInfo> implements LoaderManager.LoaderCallbacks<List<AppInfo>>, OnPackageAdapterCallBackListener {
	/**
	 * Created in initListView and null before that; most methods below skip their work while it is
	 * null, but onClickCheckBox and the sort menu handlers use it directly.
	 */
	protected PackageAdapter adapter;

	/**
	 * Request codes must stay distinct from each other and from
	 * AbsHomeActivity.REQUEST_EXTERNAL_STORAGE.
	 */
	public final int REQUEST_CODE_SELECT_UNINSTALLS = 101; // Request Code
	public final int REQUEST_CODE_SELECT_DETAILS = 102; // Request Code
	/**
	 * These two codes chain: the activity picked under REQUEST_PICK_SHORTCUT is relaunched under
	 * REQUEST_CREATE_SHORTCUT in onActivityResult.
	 */
	public final int REQUEST_PICK_SHORTCUT=103;
	public final int REQUEST_CREATE_SHORTCUT=104;

	/**
	 * Passed unchanged to LoadSelectAppsTask in onCreateLoader.
	 */
	abstract public boolean getDisableFlag();
	/**
	 * Used for both initLoader and restartLoader, and also handed to LoadSelectAppsTask as its id.
	 */
	abstract public int getLoaderId();
	/**
	 * Preference keys are per subclass, so each list page keeps its own sort field and direction.
	 */
	abstract public String getSortFilterKey();
	abstract public String getSortUpFilterKey();


	/**
	 * Sort field code 0..5, matching the menu items in onOptionsItemSelected: install 0, name 1,
	 * size 2, check 3, nofilter 4, update 5. Re-read from preferences in setUpMenu and
	 * onLoadFinished.
	 */
	private int sortFlag;
	public int getSortFlg(){
		return sortFlag;
	}
	/**
	 * Sort direction; defaults to true when nothing is stored yet.
	 */
	private boolean sortUp;







	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		hideEmpty();
		// initLoader reuses an existing loader with this id if one survives, otherwise
		// onCreateLoader builds a new one and shows the progress view.
		getLoaderManager().initLoader(getLoaderId(), null, this);
	}

	@Override public int getEmptyTextRes(){return R.string.list_no_item;}


	/**
	 * Returns how many rows were checked: for example 12 rows with check true gives 12. Unchecking
	 * or a null adapter gives 0. Only the model flags change; redrawing is left to the caller.
	 */
	@Override
	public int setAllChoices(boolean check) {
		//CheckBox 작업
		int c = 0;
		if (adapter != null) {
			if (check) {
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).check = true;
					c++;
				}
			} else {
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).check = false;
				}
			}
		}
		return c;
	}

	/**
	 * Returns null when the adapter is not created yet, otherwise the package names of checked
	 * rows in list order, which may be empty.
	 */
	public ArrayList<String> getChoicedPackages(){
		ArrayList<String> list=null;
		if(adapter!=null){
			list=new ArrayList<String>();
			for(int i=0;i<adapter.getCount();i++){
				AppInfo in=adapter.getItem(i);
				if(in.check){
					list.add(in.pk);
				}
			}
		}
		return list;
	}


	//초기화시
	@Override
	public void loadingCompleteDataSet() {
		// restartLoader discards the current load and runs onCreateLoader again, so the list is
		// fully rebuilt from getCallBack().getDatas().
		if (adapter != null) {
			getLoaderManager().restartLoader(getLoaderId(), null, this);
		}
	}

	@Override
	public void initListView(Activity parent,ObservableListView  listView) {
		// The adapter starts empty; onLoadFinished fills it when the loader delivers.
		adapter = new PackageAdapter(parent, new ArrayList<AppInfo>(), package_name_show,base_text_scale, this);
		listView.setAdapter(adapter);
		super.initListView(parent, listView);
	}

	@Override
	public PackageAdapter getAdapter(){return adapter;};


	@Override
	public void backUpCompleteDataSet() {


	}



	@Override
	public void footerButtonLongClick(View v) {
		//Long Click일 경우에는 백업을 실행한다.
		if (!GlobalState.isStorageAllowed(getActivity())){
			onCallPermissionDialog();
		}else {
			if (adapter != null) {
				// pks and s are parallel lists: index i holds the package name and source dir of
				// the same checked app, and onBackUpApps receives them as pairs.
				ArrayList<String> pks = new ArrayList<String>();
				ArrayList<String> s = new ArrayList<String>();
				for (int i = 0; i < adapter.getCount(); i++) {
					AppInfo in = adapter.getItem(i);
					if(in.check){
						pks.add(in.pk);
						s.add(in.soruceDir);
					}

				}
				if (s.size() > 0) {
					// The multi-app path passes true as the second argument here, while the
					// single-app backup paths pass false.
					if (GlobalState.getBackupDialogShow(getActivity(), true)) {
						new MaterialDialog.Builder(getActivity())
								.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_title, s.size())))
								.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_message, GlobalState.getBackUpOutPath(getContext()))))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										getCallBack().onBackUpApps(pks, s);
									}
								})
								.positiveText(getString(R.string.notice_backup_button))
								.positiveColor(ContextCompat.getColor(getContext(), R.color.material_blue_600))
								.show();
					} else {
						getCallBack().onBackUpApps(pks, s);
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.notice_no_choiced), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void listItemClick(AdapterView<?> parent, View view, int position, long id, final int actionType) {
		// Click and long click do the same lookup; only the actionType chosen by the caller makes
		// them behave differently.
		AppInfo s = (AppInfo) parent.getAdapter().getItem(position);
		if (s != null) {
			onItemClickedAction(parent, view, position, actionType, s);
		}
	}


	@Override
	public void listItemLongClick(AdapterView<?> parent, View view, int position, long id,final int actionType) {
		AppInfo s = (AppInfo) parent.getAdapter().getItem(position);
		if (s != null) {
			onItemClickedAction(parent, view, position, actionType, s);
		}
	}



	/**
	 * Toggles the row and adjusts the badge by one from its current count instead of recounting,
	 * so the badge stays correct only if it matched the check flags before.
	 */
	@Override
	public void onClickCheckBox(int posithon, CheckBox check) {

		AppInfo i = adapter.getItem(posithon);
		i.check = !i.check;
		check.setChecked(i.check);
		updateNotificationsBadge(i.check ? getNotificationsCount() + 1 : getNotificationsCount() - 1);
		refreshShowFotterButton();
	}

	public void setSortFilter(int flag) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e = sp.edit();
		e.putInt(getSortFilterKey(), flag);
		// commit writes synchronously, so a following getSortFilter on any page sees the new
		// value.
		e.commit();
	}

	public int getSortFilter() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return sp.getInt(getSortFilterKey(), 0);// 0 : install fileter
	}

	public void setSortUpFilter(boolean flag) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean(getSortUpFilterKey(), flag);
		e.commit();
	}

	public boolean getSortUpFilter() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return sp.getBoolean(getSortUpFilterKey(), true);
	}


	/**
	 * findItem returns null when the inflated menu lacks that id, so the check is skipped rather
	 * than failing.
	 */
	private void setUpMenuCheck(MenuItem e,boolean ck){
		if(e!=null){
			e.setChecked(ck);
		}
	}



	/**
	 * Reloads both sort settings from preferences and checks the matching menu item; a stored code
	 * outside 0..5 checks no sort item, and only the direction item is set.
	 */
	public void setUpMenu(Menu menu) {
		if (menu != null) {

			sortFlag = getSortFilter();
			sortUp = getSortUpFilter();
			switch (sortFlag) {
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
				case 4:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_nofilter),true);
					break;
				case 5:
					setUpMenuCheck(menu.findItem(R.id.menu_sort_update),true);
					break;
			}
			setUpMenuCheck(menu.findItem(R.id.menu_sort_up),sortUp);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i=item.getItemId();
		// ACTION_PICK_ACTIVITY with a CREATE_SHORTCUT target lets the user choose any activity
		// that offers shortcuts; its result arrives in onActivityResult under
		// REQUEST_PICK_SHORTCUT.
		if (i == R.id.menu_shortcut_create) {
			Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			pickIntent.putExtra(Intent.EXTRA_INTENT,new Intent(Intent.ACTION_CREATE_SHORTCUT));
			pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.menu_shortcut_create));
			startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
		} else if (i == R.id.menu_sort_install) {
			sortFlag = 0;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			// Invalidating the options menu makes the menu rebuild, so the newly chosen sort item
			// is shown checked.
			getActivity().invalidateOptionsMenu();
		} else if (i == R.id.menu_sort_update) {
			sortFlag = 5;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		}  else if (i == R.id.menu_sort_size) {
			sortFlag = 2;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		} else if (i == R.id.menu_sort_check) {
			sortFlag = 3;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		} else if (i == R.id.menu_sort_name) {
			sortFlag = 1;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		} else if (i == R.id.menu_sort_nofilter) {
			sortFlag = 4;
			setSortFilter(sortFlag);
			adapter.setSort(sortFlag);
			getActivity().invalidateOptionsMenu();
		} else if (i == R.id.menu_sort_up) {
			// The direction toggle keeps the current field, resorts with the new direction and
			// updates its own checkmark directly, without rebuilding the menu.
			sortUp = !sortUp;
			setSortUpFilter(sortUp);
			adapter.setSort(sortFlag, sortUp);
			item.setChecked(sortUp);
		}else if(i== R.id.menu_action_click_item){
			onItemActionMenuDialog(false);
		}else if(i== R.id.menu_action_longclick_item){
			onItemActionMenuDialog(true);
		}
		// Every branch falls through to the superclass, whose return value is passed back whether
		// or not an item was handled here.
		return super.onOptionsItemSelected(item);
	}

	public void changeDetailApp(AppInfo info) {

	}

	//삭제시
	public void dataRemove(AppInfo info) {
		if (adapter != null&&info!=null) {
			try {
				adapter.remove(info);

			} catch (Exception e) {
				for(int i=adapter.getCount()-1;i>=0;i--){
					if(adapter.getItem(i).pk.equals(info.pk)){
						adapter.remove(adapter.getItem(i));
					}
				}
			}
			if (listLastVisiblePosition()) {
				//마지막이면 actionbar Show
				getCallBack().showActionBar();
			}
			// Recounts badge, totals and the fast-scroll setting for the shorter list.
			updateAllviews();
		}
	}

	/**
	 * result chooses between startActivityForResult with REQUEST_CODE_SELECT_UNINSTALLS and a
	 * plain start; the uninstall paths in onItemClickedAction pass false, so no result comes back
	 * from them.
	 */
	protected void onRequestUninstalls(String pkg, boolean result) {
		if (pkg != null) {
			Intent i = Utilty.createIntentForPackageUninstall(getActivity().getPackageManager(), pkg);
			if (i != null) {
				if (result) {
					startActivityForResult(i, REQUEST_CODE_SELECT_UNINSTALLS);
				} else {
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Same pattern as onRequestUninstalls, but opens the system app-details screen, with
	 * REQUEST_CODE_SELECT_DETAILS when a result is wanted.
	 */
	protected void onRequestDetails(String pkg, boolean result) {
		if (pkg != null) {
			Intent i = Utilty.createIntentForAndroidSettingsDETAILS(getActivity().getPackageManager(), pkg);
			if (i != null) {
				if (result) {
					startActivityForResult(i, REQUEST_CODE_SELECT_DETAILS);
				} else {
					startActivity(i);
				}
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//숏컷 생성
		if(requestCode==REQUEST_PICK_SHORTCUT){
			if (resultCode == Activity.RESULT_OK) {
				// The data returned by the picker is the intent for the chosen shortcut-providing
				// activity, which is launched as-is to obtain the actual shortcut.
				startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
			}
		}else if (requestCode == REQUEST_CREATE_SHORTCUT) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing shortcut name becomes an empty string.
				String str = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
				if(str==null){
					str="";
				}
				Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

				Bitmap bitmap = null;
				Parcelable icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				// The icon comes either as a ready Bitmap or as a ShortcutIconResource naming a
				// resource in another package; the bitmap is tried first.
				if (icon != null && icon instanceof Bitmap) {

						bitmap = (Bitmap) icon;


				} else {
					Parcelable extra = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
					if (extra != null && extra instanceof Intent.ShortcutIconResource) {
						try {
							Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;

							final PackageManager packageManager = getActivity().getPackageManager();
							Resources resources = packageManager.getResourcesForApplication(iconResource.packageName);
							if (resources != null) {
								// getIdentifier with null type and package expects resourceName to
								// be the fully qualified name, as ShortcutIconResource stores it.
								final int id = resources.getIdentifier(iconResource.resourceName, null, null);
								bitmap= Utilty.drawableToBitmap(resources.getDrawable(id));
							}
						} catch (PackageManager.NameNotFoundException e) {

						}
					}
				}
				// No icon means no shortcut: an unknown package from NameNotFoundException or a
				// missing extra leaves bitmap null and only a toast is shown.
				if(bitmap==null){
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.notice_intent_createshortcut_error), Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = Utilty.createIntentForHomeShortcut(getActivity(),str,bitmap,shortcutIntent);
					if(intent!=null) {
						getActivity().sendBroadcast(intent);
					}
				}










			}
		}
	}



	/**
	 * Builds the action list for one app as numeric codes that DetailAdapter renders: 1 open, 2
	 * details, 3 uninstall, 4 backup, 5 store, 6 share, 9 shortcut. These codes differ from the
	 * actionType codes used by onItemClickedAction. Example: a non-user app with a launch intent
	 * gets [1, 2, 4, 5, 6, 9]; a user app without one gets [2, 4, 5, 6, 3].
	 */
	private void showDetailAppMenuDialog(AppInfo info){
		if(info!=null){
			final PackageManager pm=getActivity().getPackageManager();
			List<Integer> li=new ArrayList<Integer>();
			final boolean open=Utilty.hasIntentPackageAvailable(pm, info.pk);
			if(open){
				li.add(1);//open App
			}
			li.add(2);//Details

			li.add(4);//backup
			li.add(5);//Google play

			li.add(6);//Share
			if(open){
				li.add(9);//shortcut
			}

			if(info.user){
				li.add(3);//Uninstall
			}
			final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
					.title(info.ver!=null?VersionSuportUtility.fromHtml(info.name+getString(R.string.dialog_version,info.ver)):info.name)
					.icon(Utilty.getPackageIcon(pm, info.pk))
					.listSelector(R.drawable.dialog_item_selector)
					.maxIconSizeRes(R.dimen.list_icon_size_normal)
					.adapter(new DetailAdapter(getActivity(), li, base_text_scale),null);
			final MaterialDialog dialog=builder.build();
			ListView listView=dialog.getListView();
			if(listView!=null){
				// Row clicks go through the dialog's ListView instead of a builder callback; the
				// cast unboxes the Integer code from DetailAdapter. Most branches only set intent
				// and fall through to the shared start and dismiss at the end, while backup and
				// shortcut handle everything themselves and return.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int item=(int)parent.getAdapter().getItem(position);
						Intent intent=null;
						switch (item){
							case 1:{
								intent=Utilty.createIntentForOpenApp(pm, info.pk);
								break;
							}
							case 2:{
								intent=Utilty.createIntentForAndroidSettingsDETAILS(pm,info.pk);
								break;
							}
							case 3:{
								intent=Utilty.createIntentForPackageUninstall(pm,info.pk);
								break;
							}
							case 4:{
								if (!GlobalState.isStorageAllowed(getActivity())){
									onCallPermissionDialog();
									// Returning here without dismiss leaves the action dialog open
									// behind the permission dialog.
									return;
								}else {
									if (GlobalState.getBackupDialogShow(getActivity(), false)) {
										new MaterialDialog.Builder(getActivity())
												.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_single_title, info.name)))
												.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_message, GlobalState.getBackUpOutPath(getContext()))))
												.onPositive(new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(MaterialDialog dialog, DialogAction which) {
														onBackUpSingleCall(info);
													}
												})
												.positiveText(getString(R.string.notice_backup_button))
												.positiveColor(ContextCompat.getColor(getContext(), R.color.material_blue_600))
												.show();
									}else {
										onBackUpSingleCall(info);
									}
								}
								// Backup starts no activity, so it dismisses and returns before
								// the shared startActivity step.
								dialog.dismiss();
								return;
							}
							case 5:{
								intent=Utilty.createIntentForPackageGooglePlay(pm,info.pk);
								break;
							}

							case 6:{
								intent=Utilty.createIntentForSendMessage(getString(R.string.notice_share_subject,info.name), getString(R.string.notice_share_message, info.name, Utilty.createGooglePlayUrlForPackage(info.pk)));
								break;
							}
							case 9:{
								String pk=info.pk;
								String name = info.getName(getActivity().getPackageManager());
								// Checks package name, label and launch availability again before
								// building the shortcut; every outcome dismisses the dialog and
								// returns, with a toast on failure.
								if (pk != null && name != null && Utilty.hasIntentPackageAvailable(getActivity(), info.pk)) {

									Intent pkintent = getActivity().getPackageManager().getLaunchIntentForPackage(pk);


									Drawable iconDrawable = Utilty.getPackageIcon(getActivity(), pk);
									intent = Utilty.createIntentForHomeShortcut(getActivity(), name, Utilty.drawableToBitmap(iconDrawable), pkintent);
									if (intent != null) {
										getActivity().sendBroadcast(intent);
										dialog.dismiss();
										return;
									}else{
										Toast.makeText(getActivity().getApplicationContext(), getString(R.string.notice_intent_createshortcut_error), Toast.LENGTH_SHORT).show();
										dialog.dismiss();
										return;
									}

								}else{
									Toast.makeText(getActivity().getApplicationContext(), getString(R.string.notice_intent_createshortcut_error), Toast.LENGTH_SHORT).show();
									dialog.dismiss();
									return;
								}


							}
							default:{
								break;
							}
						}
						if(intent!=null){
							startActivity(intent);
						}
						dialog.dismiss();
					}
				});
			}
			dialog.show();
		}


	}

	/**
	 * The loader is given the application context, so a loader that outlives the activity does not
	 * hold on to it. The source data comes from the callback's getDatas.
	 */
	@Override
	public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
		showProgresss();
		return new LoadSelectAppsTask(getActivity().getApplicationContext(), getCallBack().getDatas(), id, getDisableFlag());
	}

	@Override
	public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> result) {
		// Results are dropped if the adapter was never created; otherwise the list is replaced,
		// not merged.
		if (adapter != null) {
			adapter.removeAll();
			if (result != null) {
				adapter.addAll(result);
				// Sort settings are re-read from preferences on every load, so a sort chosen on
				// another instance using the same key applies here too.
				sortFlag = getSortFilter();
				sortUp = getSortUpFilter();
				adapter.setSort(sortFlag, sortUp);
			}


			// Progress is hidden even for a null result, which leaves an empty list.
			hideProgresss();
			updateAllviews();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<AppInfo>> loader) {

	}

	/**
	 * Reapplies the cached settings without reading preferences, so it uses the values from the
	 * last setUpMenu, load or menu choice.
	 */
	public void onSort() {
		if (adapter != null) {
			adapter.setSort(sortFlag, sortUp);
		}
	}

	/**
	 * Clears the flags only; the badge, footer and row checkboxes are not refreshed here.
	 */
	@Override
	public void resetCheck() {
		if (adapter != null) {
			for (int i = adapter.getCount() - 1; i >= 0; i--) {
				adapter.getItem(i).check = false;
			}
		}
	}
	/**
	 * One pass over the adapter gives the checked count c, the total byte size and the row count
	 * max. With no adapter all three stay 0, which clears the badge and the info text.
	 */
	public void updateAllviews() {
		int c = 0;
		long size = 0;
		int max = 0;
		if (adapter != null) {
			for (int i = 0; i <adapter.getCount() ; i++) {
				AppInfo p =adapter.getItem(i);
				if (p.check) {
					c++;
				}
				size += p.size;
				max++;
			}
		}
		updateNotificationsBadge(c);
		// The footer is refreshed only when the callback reports this fragment as the current
		// page.
		if (getCallBack().getCurrentPage(this)) {
			refreshShowFotterButton();
		}
		if (max>0){
			// The info line shows the app count and the summed size formatted by
			// Converter.convertFileSize(size, 10), together with StorageUtility's internal-memory
			// figure for that size.
			setInfoText(VersionSuportUtility.fromHtml(getString(R.string.info_app_count, max) + "  :  " + getString(R.string.info_size, Converter.convertFileSize(size, 10), StorageUtility.getInternalMemoryFreeUsage(size))));
		}else{
			setInfoText("");
		}



		// long lists get the fast scroller
		if (max>=150) {
			VersionSuportUtility.setFastScrolledEnabled(getListView(), true);
		} else {
			VersionSuportUtility.setFastScrolledEnabled(getListView(), false);
		}
	}




	/**
	 * Maps actionType codes to menu labels using the same codes as onItemClickedAction: 0 none, 1
	 * check, 2 open, 3 details, 4 uninstall, 5 backup, 6 store, 7 share, 8 shortcut, 10 action
	 * list. An unknown code gives an empty label and a null array gives null.
	 */
	@Override
	public CharSequence[] createActionTypeSelectListValues(int[]entris){
		CharSequence[]s=null;
		if(entris==null){

		}else{
			s=new CharSequence[entris.length];
			for(int i=0,b=entris.length;i<b;i++){
				switch (entris[i]){
					case 0: {
						s[i] = getString(R.string.no_action);
						break;
					}
					case 2:{
						s[i] = getString(R.string.app_open);
						break;
					}
					case 4:{
						s[i] = getString(R.string.uninstall);
						break;
					}
					case 3:{
						s[i] = getString(R.string.detail);
						break;
					}
					case 6:{
						s[i] = getString(R.string.g_play);
						break;
					}
					case 5:{
						s[i] = getString(R.string.backup);
						break;
					}
					case 1:{
						s[i] = getString(R.string.check_action);
						break;
					}
					case 7:{
						s[i] = getString(R.string.share);
						break;
					}
					case 8:{
						s[i] = getString(R.string.shortcut_create);
						break;
					}

					case 10:{
						s[i] = getString(R.string.action_list);
						break;
					}
					default:{
						s[i] = "";
					}
				}
			}
		}
		return s;
	}


	/**
	 * Runs the action configured for a click or long click; code 0 and unknown codes do nothing.
	 */
	protected void onItemClickedAction(AdapterView<?> parent, View view, int position,final int actionType, final AppInfo info){
		if(info!=null){
			Intent intent;
			switch (actionType){
				case 0:{//none
					break;
				}
				case 10:{//action list
					showDetailAppMenuDialog(info);
					break;
				}
				case 2:{//open
					// Without a launchable intent nothing happens and no message is shown; the
					// toast covers only a failed intent build.
					if(Utilty.hasIntentPackageAvailable(getActivity().getPackageManager(), info.pk)) {
						intent= Utilty.createIntentForOpenApp(getActivity().getPackageManager(), info.pk);
						if(intent!=null) {
							startActivity(intent);
						}else{
							Toast.makeText(getActivity(), getString(R.string.notice_intent_notfound_action), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
				case 4:{//uninstall
					// When checkSouceDir accepts the app's source dir, a red caution dialog must
					// be confirmed first; both paths end in the same uninstall request.
					if(BaseBackUpService.checkSouceDir(info.soruceDir)) {
						new MaterialDialog.Builder(getActivity())
								.title(getString(R.string.notice_caution))
								.titleColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
								.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_with_uninstall_message)))
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {
										onRequestUninstalls(info.pk,false);
									}
								})
								.positiveText(getString(R.string.notice_backup_with_uninstall_button))
								.positiveColor(ContextCompat.getColor(getContext(), R.color.material_red_600))
								.show();
					}else{
						onRequestUninstalls(info.pk,false);
					}
					break;
				}
				case 3:{//details
					intent=Utilty.createIntentForAndroidSettingsDETAILS(getActivity().getPackageManager(),info.pk);
					if(intent!=null) {
						startActivity(intent);
					}
					break;
				}
				case 6:{//Google play
					intent=Utilty.createIntentForPackageGooglePlay(getActivity().getPackageManager(),info.pk);
					if(intent!=null) {
						startActivity(intent);
					}
					break;
				}
				case 5:{//backup
					if (!GlobalState.isStorageAllowed(getActivity())){
						onCallPermissionDialog();
					}else {
						// The single-app path asks with false, the same as the backup entry in the
						// action dialog.
						if (GlobalState.getBackupDialogShow(getActivity(), false)) {
							new MaterialDialog.Builder(getActivity())
									.title(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_single_title, info.name)))
									.content(VersionSuportUtility.fromHtml(getString(R.string.notice_backup_message, GlobalState.getBackUpOutPath(getContext()))))
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(MaterialDialog dialog, DialogAction which) {
											onBackUpSingleCall(info);

										}
									})
									.positiveText(getString(R.string.notice_backup_button))
									.positiveColor(ContextCompat.getColor(getContext(), R.color.material_blue_600))
									.show();
						} else {
							onBackUpSingleCall(info);

						}
					}
					break;
				}
				case 1:{//check
					info.check = !info.check;

					// Updates the row's own checkbox when the view has one; otherwise the whole
					// adapter redraws so the new state becomes visible. The badge then moves by
					// one from its current count, as in onClickCheckBox.
					CheckBox check=(CheckBox)view.findViewById(android.R.id.checkbox);
					if(check!=null) {
						check.setChecked(info.check);
					}else{
						adapter.notifyDataSetChanged();
					}
					updateNotificationsBadge(info.check ? getNotificationsCount() + 1 : getNotificationsCount() - 1);
					refreshShowFotterButton();

					break;
				}


				case 7:{//share
					intent=Utilty.createIntentForSendMessage(getString(R.string.notice_share_subject,info.name), getString(R.string.notice_share_message, info.name, Utilty.createGooglePlayUrlForPackage(info.pk)));
					if(intent!=null) {
						startActivity(intent);
					}
					break;
				}


				case 8:{//shortcut
					PackageManager mPm = getActivity().getPackageManager();
					String pk=info.pk;
					String name = info.getName(mPm);
					// Unlike the action-dialog version, a failure here is silent: no toast is
					// shown.
					if (pk != null && name != null && Utilty.hasIntentPackageAvailable(getActivity(), info.pk)) {

						Intent pkintent = getActivity().getPackageManager().getLaunchIntentForPackage(pk);


						Drawable iconDrawable = Utilty.getPackageIcon(getActivity(), pk);
						intent = Utilty.createIntentForHomeShortcut(getActivity(), name, Utilty.drawableToBitmap(iconDrawable), pkintent);
						if (intent != null) {
							getActivity().sendBroadcast(intent);
						}

					}
					break;
				}
			}
		}
	}

	/**
	 * Wraps one app into one-element parallel lists so it goes through the same onBackUpApps
	 * callback as the multi-app footer backup; any exception thrown there is discarded.
	 */
	private void onBackUpSingleCall(AppInfo info){

		if(info!=null){

			try {
				ArrayList<String> pks = new ArrayList<String>();
				pks.add(info.pk);


				ArrayList<String> s = new ArrayList<String>();
				s.add(info.soruceDir);


				getCallBack().onBackUpApps(pks, s);
			}catch(Exception e){

			}
		}

	}


	/**
	 * Pushes the base class's current package-name setting into the adapter; the text-scale method
	 * below does the same for base_text_scale.
	 */
	@Override
	public void updatePackageShow(){
		if(adapter!=null){
			adapter.setPackageShow(package_name_show);
		}
	}
	@Override
	public void updateTextScale(){
		if(adapter!=null){
			adapter.setBaseTextScale(base_text_scale);
		}
	}

}
