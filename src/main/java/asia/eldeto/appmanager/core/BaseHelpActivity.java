/*
 * Shows a help screen as an animated expandable list of five titled groups, each with at most one
 * message entry. Subclasses may override getHelpChildString to change the messages, and taps on a
 * group header expand or collapse it with animation.
 */
package asia.eldeto.appmanager.core;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.idunnololz.widgets.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHelpActivity extends ActionBarActivity{
	private List<String> group;
	private List<List<String>> child;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_help);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		final AnimatedExpandableListView listView = (AnimatedExpandableListView) findViewById(R.id.help_list);
		// If the layout has no list view, the screen is shown with no list set up.
		if(listView != null){
			
			listView.setLastGroupAnimation(true);
			listView.setAnimationDelay(200);
			
			if(group == null){
				group = new ArrayList<String>();
				group.add(getString(R.string.help_common_title));
				group.add(getString(R.string.help_user_title));
				group.add(getString(R.string.help_system_title));
				group.add(getString(R.string.help_apk_title));
				group.add(getString(R.string.help_other_title));
			}
			if(child == null){
				child = new ArrayList<List<String>>();
				// Indices match the order of the group titles above; index 4 gets null by default,
				// so the last group has no entry unless a subclass overrides getHelpChildString.
				child.add(createHelpChild(0));
				child.add(createHelpChild(1));
				child.add(createHelpChild(2));
				child.add(createHelpChild(3));
				child.add(createHelpChild(4));
			}
			HelpExpandableAdapter adpter = new HelpExpandableAdapter(getApplicationContext(), group, child);
			listView.setAdapter(adpter);
			listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					if(listView.isGroupExpanded(groupPosition)){
						listView.collapseGroupWithAnimation(groupPosition);
					}else{
						listView.expandGroupWithAnimation(groupPosition);
					}
					// Returning true consumes the click, so the list's default toggle does not run
					// in addition to the animated one.
					return true;
				}
			});
		}
	}
	
	//For override
	public String getHelpChildString(int flag){
		// Flags 0 to 3 map to help messages; any other flag yields null, which createHelpChild
		// turns into an empty entry list.
		String message = null;
		switch(flag){
		case 0:
			message = getString(R.string.help_common_message);
			break;
		case 1:
			message = getString(R.string.help_user_message);
			break;
		case 2:
			message = getString(R.string.help_system_message);
			break;
		case 3:
			message = getString(R.string.help_apk_message);
			break;
		}
		return message;
	}
	
	private List<String> createHelpChild(int flag){
		List<String> child = new ArrayList<String>();
		String mes = getHelpChildString(flag);
		if(mes != null) child.add(mes);
		return child;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// The Up button closes the screen; the superclass handler still runs afterwards.
			finish();
			break;
		}
        return super.onOptionsItemSelected(item); 
	}
}
