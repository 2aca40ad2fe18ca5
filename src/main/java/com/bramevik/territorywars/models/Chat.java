package com.bramevik.territorywars.models;

import android.util.Log;

import com.bramevik.territorywars.api.models.Response;

import java.util.ArrayList;

/**
 * Chat model object that allows the adding of chat lines and managing of the
 * currently active listener.
 * 
 */
public class Chat extends Response {
	public long gameId;
	public int playerId;

	public boolean isModerated;
	public boolean isSubscribed;

	public ArrayList<ChatLine> lines;

	private ChatListener listener;

	public interface ChatListener {
		void onChat(ChatLine cl);
	}

	/**
	 * Add a chat line to the list of chats
	 * 
	 * @param line
	 *            ChatLine to add
	 */
	public void addLine(ChatLine line) {
		// Throws NullPointerException if line is null.
		Log.d("Chat", "Adding line: " + line.text);

		// lines must already be set, since no constructor here creates it.
		lines.add(line);

		// Only one listener is kept; setting a new one replaces the old one.
		if (listener != null)
			listener.onChat(line);
	}

	public void setChatListener(ChatListener listener) {
		this.listener = listener;
	}
}
