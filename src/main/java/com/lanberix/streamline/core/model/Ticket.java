/*
 * Models a ticket that is stored as an ORMLite row in the tickets table, mapped to JSON through
 * its Gson-exposed fields, and streamed by hand through Externalizable. The comparators and
 * compareTo all rank tickets with getPriorityValue, which turns the priority string into a number;
 * ByLoginSite and ByAcknowledge first split tickets by another test. Dynamic parameters live in
 * two places: the dynamics array and the localDynamicParameter list. addFlexDynamic and
 * cancelParameter edit the list, and getMergedDynamicParameters joins the two. Equality and
 * hashing rest on id alone.
 */
package com.lanberix.streamline.core.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.SiteProvider;
import com.lanberix.streamline.core.controller.provider.SiteProviderImpl;
import com.lanberix.streamline.core.model.flex.FlexDynamic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

/**
 * Provide a basic definition of a ticket object.
 * 
 */
@DatabaseTable(tableName = "tickets")
public class Ticket extends UserDependency implements Externalizable, Comparable<Ticket> {
	
	public static final String KEY_ID = "id";
	public static final String KEY_SITE_ID = "site_id";
	public static final String KEY_SITE_NAME = "site_name";
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "long";
	public static final String KEY_DYNAMIC = "dinamic";
	public static final String KEY_PROJECT_ID = "project_id";
	public static final String KEY_CELL_ID = "cell_id";

	public static final String KEY_TITLE = "title";
	public static final String KEY_SEVERITY = "severity";
	public static final String KEY_DUE_DATE = "due_date";
	public static final String KEY_TEMPLATE = "template";
	public static final String KEY_ASK_ACCEPT = "ask_for_accept";
	public static final String KEY_ATTACHMENTS = "attachments";
	public static final String KEY_DYNAMIC_CHANGED = "dynamic_changed";

	/** Sorting comparator */
	public static Comparator<Ticket> ByPriority = new Comparator<Ticket>() {
		// Sorts by descending priority value: a Critical ticket (3) against a Minor one (1)
		// returns -1, so the Critical ticket comes first; equal values return 0.
		@Override
		public int compare(final Ticket t1, final Ticket t2) {
			int t1Priority = t1.getPriorityValue();
			int t2Priority = t2.getPriorityValue();
			if (t1Priority > t2Priority) {
				return -1;
			}
			
			if (t1Priority < t2Priority) {	
				return 1;
			}
			
			return 0;
		}		
	};

	public static Comparator<Ticket> ByLoginSite = new Comparator<Ticket>() {
		@Override
		public int compare(final Ticket t1, final Ticket t2) {
			// The site provider is fetched on every comparison, and siteId must be non-null
			// because it is upper-cased before being compared with the logged site's ID.
			SiteProvider sp = DependencyInjector.getInstance(SiteProviderImpl.class);
			final boolean d1 = t1.siteId.toUpperCase().equals(sp.getLoggedSite().getSiteID());
			final boolean d2 = t2.siteId.toUpperCase().equals(sp.getLoggedSite().getSiteID());
			
			// Tickets on the logged site go before all others; within each group the order falls
			// back to descending priority, as in ByPriority.
			if (d1 && !d2) {
				return -1;
			}
			
			if (!d1 && d2) {
				return 1;
			}
			
			if ((d1 && d2) || (!d1 && !d2)) {
				int t1Priority = t1.getPriorityValue();
				int t2Priority = t2.getPriorityValue();
				if (t1Priority > t2Priority) {
					return -1;
				}
				
				if (t1Priority < t2Priority) {
					return 1;
				}
				
				return 0;
			}
			
			return 0;
		}		
	};

	public static Comparator<Ticket> ByAcknowledge = new Comparator<Ticket>() {
		@Override
		public int compare(final Ticket t1, final Ticket t2) {
			// Tickets whose aknowledge flag is true come first; two tickets with the same flag
			// compare equal, so a stable sort keeps their existing order.
			final boolean d1 = t1.aknowledge;
			final boolean d2 = t2.aknowledge;
			
			if ((d1 && d2) || (!d1 && !d2)) {
				return 0;
			}
			
			if (d1 && !d2) {
				return -1;
			}
			
			return 1;
		}		
	};

	/** Unique ID for the ticket element */
	@Expose
	@SerializedName(KEY_ID)
	@DatabaseField(columnName = KEY_ID, id = true)
	public int id = -1;

	/** Reference site ID */
	@Expose
	@SerializedName(KEY_SITE_ID)
	@DatabaseField(columnName = KEY_SITE_ID)
	public String siteId;
	
	/** Reference site name ID */
	@Expose
	@SerializedName(KEY_SITE_NAME)
	@DatabaseField(columnName = KEY_SITE_NAME)
	public String siteName;
	
	/** Reference site latitude */
	@Expose
	@SerializedName(KEY_LATITUDE)
	@DatabaseField(columnName = KEY_LATITUDE)
	public double Lat;
	
	/** Reference site longitude */
	@Expose
	@SerializedName(KEY_LONGITUDE)
	@DatabaseField(columnName = KEY_LONGITUDE)
	public double Long;
	
	/**
	 * May be null; containsServerDynamicWithId searches only this array, and the whole array is
	 * kept in one serialized column.
	 */
	@Expose
	@SerializedName(KEY_DYNAMIC)
	@DatabaseField(columnName = KEY_DYNAMIC, dataType = DataType.SERIALIZABLE)
	public FlexDynamic[] dynamics;
	
	@Expose
	@SerializedName(KEY_PROJECT_ID)
	@DatabaseField(columnName = KEY_PROJECT_ID)
	public  String project_id;
	
	/**
	 * Uses the JSON key KEY_CELL_ID, but the annotation names no column, so ORMLite takes the
	 * column name from the field.
	 */
	@Expose
	@SerializedName(KEY_CELL_ID)
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public  String[] cgi;
	
	/** Ticket template */
	@DatabaseField(columnName=KEY_TEMPLATE, foreignAutoRefresh = false, foreign=true)
	public Template template;

	/** Ticket status */
	@DatabaseField
	public String status;

	/** Ticket priority */
	@DatabaseField
	public String priority;
	
	/** Ticket title/summary for web */
	@Expose
	@SerializedName(KEY_TITLE)
	@DatabaseField(columnName = KEY_TITLE)
	public String title;
	
	/** Ticket severity for web */
	@Expose
	@SerializedName(KEY_SEVERITY)
	@DatabaseField(columnName =KEY_SEVERITY)
	public String severity;
	
	/** Ticket due date */
	@Expose
	@SerializedName(KEY_DUE_DATE)
	@DatabaseField(columnName = KEY_DUE_DATE)
	public Date dueDate;
	
	/** Template for web */
	@Expose
	@SerializedName(KEY_TEMPLATE)
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public TemplateBase templateBase;
	
	@Expose
	@SerializedName(KEY_ATTACHMENTS)
	@DatabaseField(columnName = KEY_ATTACHMENTS, dataType = DataType.SERIALIZABLE)
	public TicketAttachmentFile[] attachmentFiles;
	
	@Expose
	@SerializedName(KEY_ASK_ACCEPT)
	@DatabaseField(columnName = KEY_ASK_ACCEPT)
	public boolean aknowledge;

	/** Ticket comments */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<TicketComment> comments;
	
	/** Ticket was saved on local storage */
	@DatabaseField
	public boolean saved;
	
	@DatabaseField
	public boolean offline;
	
	@DatabaseField
	public int bindEvent;
	
	/**
	 * Parameters edited through addFlexDynamic, which keeps at most one entry per id here;
	 * getMergedDynamicParameters gives these precedence over equal entries in dynamics.
	 */
	@DatabaseField(columnName = KEY_DYNAMIC_CHANGED, dataType = DataType.SERIALIZABLE)
	protected ArrayList<FlexDynamic> localDynamicParameter;
	/** Empty constructor */
	public Ticket() {		
		// Creates these two lists; the other constructors call this one first.
		comments = new ArrayList<TicketComment>(2);
		localDynamicParameter = new ArrayList<FlexDynamic>();			
	}

	/**
	 * Constructor.
	 *
	 * @param siteID - site ID
	 * @param template - ticket template
	 */
	public Ticket(final int id, final String siteID, final String siteName, final Template template, final String status, final String priority) {
		this();
		this.id = id;
		siteId = siteID;
		this.siteName = siteName;
		this.template = template;
		this.status = status;
		this.priority = priority;
	}
	
	public Ticket(final String siteID, final Template template) {
		this();
		siteId = siteID;
		this.template = template;
		// The current time in milliseconds is cast to int, which keeps only its low 32 bits.
		id =  (int)System.currentTimeMillis();
	}
	
	public Ticket setProject_id(final String project_id) {
		this.project_id = project_id;
		return this;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(Lat, Long);
	}

	/**
	 * Critical gives 3, Major 2 and Minor 1; any other string, including null, gives 0, because
	 * equals is called on the constant rather than on priority.
	 */
	int getPriorityValue() {

        if (Priority.CRITICAL.equals(priority)) {
            return 3;			
        }
        else if (Priority.MAJOR.equals(priority)) {
            return 2;                
        }
        else if (Priority.MINOR.equals(priority)) {
            return 1;
        }

        return 0;
    }	
	
	@Override
	public String toString() {

        // -1 is the id set by the field initializer, so a ticket built with the empty constructor
        // prints as New TT; a ticket with id 42 prints TT#42.
        if (id == -1)
            return "New TT";

        return "TT#" + id;
	}

	@Override
	public int hashCode() {
		// Constant hash; equality is decided by id alone
		return 1;
	}
	
	public boolean hasAttachment()
	{
		return attachmentFiles != null && attachmentFiles.length > 0;			
	}
	
	/**
	 * Local parameters go into the HashSet first, and HashSet.add keeps an element that is already
	 * present, so a local parameter wins over an equal one from dynamics, with equality as
	 * FlexDynamic defines it. The set's order is unspecified, and a null dynamics array adds
	 * nothing.
	 */
	public Set<FlexDynamic> getMergedDynamicParameters() {
		Set<FlexDynamic> merge = new HashSet<FlexDynamic>();
		for (FlexDynamic flexDynamic : localDynamicParameter)
		{
			merge.add(flexDynamic);
		}
		if(dynamics!=null)
			for (FlexDynamic flexDynamic : dynamics)
			{
				merge.add(flexDynamic);
			}
		return merge;
	}
	public void cancelParameter(FlexDynamic param)
	{
		cancelParameter(param.getId());
	}
	/**
	 * Removes only the first local parameter with a matching id and leaves dynamics untouched;
	 * each local entry needs a non-null id because equals is called on it.
	 */
	public void cancelParameter(String id)
	{
		
		Iterator<FlexDynamic> it = localDynamicParameter.iterator();
		while (it.hasNext()) {
			FlexDynamic paramFlex = it.next();
			if(paramFlex.getId().equals(id))
			{
				it.remove();
				break;
			}
			
		}
	}
	/**
	 * Removing any entry with the same id before adding means that adding a parameter twice
	 * replaces it rather than duplicating it.
	 */
	public void addFlexDynamic(FlexDynamic parameter) {
		cancelParameter(parameter);
		localDynamicParameter.add(parameter);
	}
	/**
	 * Checks only dynamics, not local parameters; a null array gives false.
	 */
	public boolean containsServerDynamicWithId(String id)
	{
		if(dynamics == null)
			return false;
		for(FlexDynamic d : dynamics )
			if(d.getId().equals(id))
				return true;
		return false;
	}
	public interface Priority {
		String CRITICAL = "Critical";
		String MAJOR = "Major";
		String MINOR = "Minor";
	}

	/**
	 * Uses the same descending priority order as ByPriority, so two tickets of equal priority
	 * compare 0 even when their ids differ.
	 */
	@Override
	public int compareTo(final Ticket t2) {

		if (getPriorityValue() > t2.getPriorityValue()) {
			return -1;
		}
		
		if (getPriorityValue() < t2.getPriorityValue()) {
			return 1;
		}
		
		return 0;
	}

	/**
	 * Compares ids only; o is cast directly, so it must be a non-null Ticket.
	 */
	@Override
	public boolean equals(final Object o) {		
		return  (id == ((Ticket) o).id );
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal writes. Lat, Long and the three flags arrive as
		// boxed objects because writeExternal passes them to writeObject, hence the casts to
		// Double and Boolean.
		id = in.readInt();
		siteId = (String) in.readObject();
		siteName = (String) in.readObject();
		Lat = (Double) in.readObject();
		Long = (Double) in.readObject();
		template = (Template) in.readObject();
		status = (String) in.readObject();
		priority = (String) in.readObject();
		title = (String) in.readObject();
		severity = (String) in.readObject();
		dueDate = (Date) in.readObject();
		aknowledge = (Boolean) in.readObject();
		saved = (Boolean) in.readObject();
		offline = (Boolean) in.readObject();
		cgi = (String[]) in.readObject();
		project_id = (String) in.readObject();
		bindEvent = in.readInt();
	}
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Only these fields travel in the stream; dynamics, attachments, comments, templateBase
		// and the local parameters are not written. Any change to the order or to the set of
		// fields here needs the same change in readExternal.
		out.writeInt(id);
		out.writeObject(siteId);
		out.writeObject(siteName);
		out.writeObject(Lat);
		out.writeObject(Long);
		out.writeObject(template);
		out.writeObject(status);
		out.writeObject(priority);
		out.writeObject(title);
		out.writeObject(severity);
		out.writeObject(dueDate);
		out.writeObject(aknowledge);
		out.writeObject(saved);
		out.writeObject(offline);
		out.writeObject(cgi);
		out.writeObject(project_id);
		out.writeInt(bindEvent);	
	}
}
