package se.dorviro.voip.android.phone;

/**
 * What the address book knows of a caller: name, number, number type and contact id.
 */
public class CallerInfo {
	public String name;
	public String phoneNumber;
	public String phoneLabel;
	public long person_id;
}
