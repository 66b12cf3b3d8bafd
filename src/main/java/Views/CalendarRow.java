/*
 * Holds one selectable row's checked state, title and id as public mutable fields.
 */
package Views;

public class CalendarRow {
	public CalendarRow()
	{
		
	}
	public CalendarRow(boolean checked,String header,String itemid)
	{
		isChecked=checked;
		title=header;
		id= itemid;
	}
	public boolean isChecked;
	public String title;
	public String id;
}
