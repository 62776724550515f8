/*
 * Declares getters and setters for four dates: a start-from date, a start time, an end time and a
 * due date.
 */
package com.lanberix.streamline.core.model;

import java.util.Date;

public interface TimeBased {
	public Date getStartFromDate();
	public void setStartFromDate(Date date);
	public Date getStartTime();
	public void setStartTime(Date date);
	public Date getEndTime();
	public void setEndTime(Date date);
	public Date getDueDate();
	public void setDueDate(Date date);
}
