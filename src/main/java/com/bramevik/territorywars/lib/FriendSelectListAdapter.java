/*
 * Backs a checkable list of friends, optionally headed by a non-clickable title row at position 0.
 * When a title is set, every position-based method shifts the index by one, so friend rows map to
 * friends.get(position - 1). The selection is held as user IDs, capped by maxSelected.
 * toggleFriend and setFriends notify the registered observers so the list redraws its check marks,
 * and getSelected turns the IDs back into User objects.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bramevik.territorywars.models.User;

import java.util.ArrayList;
import java.util.List;

public class FriendSelectListAdapter implements ListAdapter
{
	private List<User> friends = new ArrayList<User>();
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	private Context context;
	/**
	 * IDs of checked friends, stored as Integer, so removal uses indexOf; otherwise
	 * List.remove(int) would treat the ID as an index.
	 */
	private List<Integer> selectedFriends = new ArrayList<Integer>();
	private String title = null;
	/**
	 * Cap on checked friends; the value 1 makes toggleFriend single-choice, where a new pick
	 * replaces the old one.
	 */
	private int maxSelected = 3;
	
	public FriendSelectListAdapter( Context context )
	{
		this.context = context;
	}
	
	@Override
	public boolean areAllItemsEnabled( )
	{
		// A title row means at least one item is disabled, so the list has to ask isEnabled for
		// each position.
		return (title == null);
	}
	
	@Override
	public int getCount( )
	{
		return friends.size() + (title == null ? 0 : 1);
	}
	
	@Override
	public Object getItem( int position )
	{
		// With a title, position 0 is the title string and position 3 is friends.get(2); without
		// one, positions map straight to friends.
		return (title == null || (position != 0)) ? friends.get(position - (title == null ? 0 : 1)) : title;
	}
	
	@Override
	public long getItemId( int position )
	{
		return (title == null || (position != 0)) ? friends.get(position - (title == null ? 0 : 1)).id : 0;
	}
	
	@Override
	public int getItemViewType( int position )
	{
		// Type 0 is the title TextView and type 1 the CheckedTextView friend row, so getView is
		// only handed a recycled view of the matching class.
		return (title == null || (position != 0)) ? 1 : 0;
	}
	
	public List<User> getSelected( )
	{
		List<User> selected = new ArrayList<User>();
		// The result follows the order of friends, not the order of selection, and selected IDs
		// that are no longer in friends are dropped.
		for (User user : friends)
			if (selectedFriends.contains(user.id))
				selected.add(user);
			
		return selected;
	}
	
	public int getSelectedCount( )
	{
		return selectedFriends.size();
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View result;
		if (title != null && position == 0)
		{	
			/* Title */
			TextView text;
			if (convertView != null)
			{
				text = (TextView) convertView;
				result = text;
			}
			else
			{
				text = new TextView( context );
				result = text;
			}
			// Half of 16dp, i.e. 8dp in pixels; at density 2.0 this gives 16px on each side.
			int padding = (int)(16 * context.getResources().getDisplayMetrics().density * 0.5f);
			text.setPadding( padding, padding, padding, padding );
			text.setText( title );
		}
		else
		{
			/* Friend */
			if (convertView != null)
			{
				result = (CheckedTextView) convertView;
			}
			else
			{
				result = new CheckedTextView( context );
			}
			((CheckedTextView) result).setBackgroundResource( R.drawable.checked_list_item );
			User user = (User) getItem( position );
			((CheckedTextView) result).setText( user.username );
			((CheckedTextView) result).setChecked( selectedFriends.contains(user.id) );
		}
		return result;
	}
	
	@Override
	public int getViewTypeCount( )
	{
		return 2;
	}
	
	@Override
	public boolean hasStableIds( )
	{
		return true;
	}
	
	@Override
	public boolean isEmpty( )
	{
		return (title == null && friends.isEmpty() );
	}
	
	@Override
	public boolean isEnabled( int position )
	{
		return title == null || (position != 0);
	}
	
	@Override
	public void registerDataSetObserver( DataSetObserver observer )
	{
		observers.add(observer);
	}
	
	public void setFriends( List<User> friends )
	{
		// If List.equals finds the same contents, the current selection is kept and no redraw
		// happens.
		if (this.friends.equals( friends ))
			return;
		
		// Old IDs may not exist in the new list, so the selection resets; the given list is stored
		// as is.
		selectedFriends.clear();
		this.friends = friends;
		
		for (DataSetObserver o : observers)
			o.onChanged();
	}
	
	public void setMaxSelected( int max )
	{
		maxSelected = max;
	}
	
	public void setTitle( String title )
	{
		// Setting or clearing the title adds or removes row 0, which shifts every friend row by
		// one.
		this.title = title;
	}
	
	public boolean toggleFriend( int id )
	{
		boolean added = false;
		
		if (selectedFriends.contains(id))
		{
			selectedFriends.remove(selectedFriends.indexOf(id));
		}
		else
		{
			// A new pick is accepted below the cap, or always in single-choice mode. Example: with
			// max 3 and 3 already checked, a 4th is rejected; with max 1, the pick swaps.
			if (selectedFriends.size() < maxSelected || maxSelected == 1)
			{
				Log.d( "FriendSelect", "Selected friend with ID " + id );
				if (maxSelected == 1)
				{
					// The old pick is cleared before the ID is looked up in friends, so an unknown
					// ID leaves nothing selected.
					selectedFriends.clear();
				}
				for (User user : friends)
				{
					if (user.id == id)
					{
						selectedFriends.add( id );
						added = true;
						break;
					}
				}
			}
		}
		
		// Observers are notified even when nothing changed, such as a pick rejected over the cap.
		for (DataSetObserver o : observers)
			o.onChanged();
		
		// True only when an ID was newly checked; false for an uncheck or a rejected pick.
		return added;
	}
	
	@Override
	public void unregisterDataSetObserver( DataSetObserver observer )
	{
		observers.remove(observer);
	}

}
