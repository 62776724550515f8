/*
 * Holds a single ticket id that is read from or written to the JSON key ticket_id.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TicketCreated implements Serializable{
	
	public static final String KEY_ID = "ticket_id";
	
	@Expose
	@SerializedName(KEY_ID)
	public int ticketId;
}
