/*
 * Shows feed items in a ListView through a private adapter that reads the items list given to the
 * constructor, so the caller and the view share one list. Each row shows the title, the content
 * rendered from HTML and the action text. Tapping a row calls the item's listener action. The
 * dismiss button asks the listener whether to remove the item and removes it when allowed or when
 * there is no listener. It then tells the registered observers the data is invalid so the list
 * redraws.
 */
package com.bramevik.territorywars.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class FeedView extends ListView {

	private Context context;
	/**
	 * Read on every adapter call and shrunk by dismiss clicks.
	 */
	private List<Item> items;

	public FeedView(Context context) {
		this(context, new ArrayList<Item>());
	}
	public FeedView(Context context, List<Item> items) {
		super(context);

		this.context = context;
		this.items = items;

		this.setAdapter(new Adapter());
	}
	private class Adapter implements ListAdapter {

		/**
		 * ListAdapter is an interface, so the adapter tracks its observers itself; the ListView
		 * registers one when the adapter is set, and onInvalidated notifies every entry here.
		 */
		private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public int getCount() {
			return FeedView.this.items.size();
		}
		@Override
		public Object getItem(int position) {
			return FeedView.this.items.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, which matches hasStableIds returning false.
			return 0;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View result = v;
			if (result == null)
				result = View.inflate(context, R.layout.feed_item, null);

			// The listeners are reassigned on each bind, so a recycled view always acts on the
			// item now at this position.
			final Item item = FeedView.this.items.get(position);

			// Empty or null fields clear the recycled view's old text.
			if (item.title != null && item.title.length() > 0)
				((TextView)result.findViewById(R.id.header)).setText(item.title);
			else
				((TextView)result.findViewById(R.id.header)).setText("");

			if (item.content != null && item.content.length() > 0)
				((TextView)result.findViewById(R.id.content)).setText(Html.fromHtml(item.content));
			else
				((TextView)result.findViewById(R.id.content)).setText("");

			if (item.actionText != null && item.actionText.length() > 0)
				((TextView)result.findViewById(R.id.action)).setText(item.actionText);
			else
				((TextView)result.findViewById(R.id.action)).setText("");

			ImageButton dismiss = (ImageButton)result.findViewById(R.id.dismiss);
			dismiss.setImageResource(item.dismissDrawable);
			dismiss.setVisibility(item.dismissable ? View.VISIBLE : View.GONE);
			dismiss.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, a dismissable item is always removed.
					boolean dismiss = true;
					if (item.listener != null)
						dismiss = item.listener.dismiss(item);
					if (dismiss)
						items.remove(item);
					onInvalidated();
				}
			});

			result.setClickable(true);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.listener != null)
						item.listener.action(item);
				}
			});
			return result;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isEmpty() {
			return items.isEmpty();
		}
		@Override
		public boolean isEnabled(int position) {
			// Rows with null action text are disabled, which is why areAllItemsEnabled reports
			// false; an empty string still counts as enabled.
			return items.get(position).actionText != null;
		}
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			this.observers.add(observer);
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			this.observers.remove(observer);
		}
		private void onInvalidated() {
			for (DataSetObserver o : this.observers)
				o.onInvalidated();
		}
	}
	
	public static class Item {
		public String title;
		public String content;
		public String actionText;
		public boolean dismissable= false;
		public int dismissDrawable= R.drawable.ic_remove;
		public DateTime timestamp;
		public Object ref;
		public ItemActionListener listener;
	}
	/**
	 * dismiss returns whether the item should be removed from the feed; action runs when the row
	 * is tapped.
	 */
	public interface ItemActionListener {
		public boolean dismiss(Item item);
		public void action(Item item);
	}
}
