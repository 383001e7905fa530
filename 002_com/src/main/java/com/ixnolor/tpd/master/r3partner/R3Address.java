package com.ixnolor.tpd.master.r3partner;

import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.AddressInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class representing all addresses for use with <code>TradingPartner</code>'s.
 *
 * An address is read from a backend address structure into this class.
 */
public class R3Address implements AddressInterface {

	// Backend field names (note that these names are used by the backend, so if these
	// change in the backend then they would need to change here as well)
	protected static final String CITY = "CITY";
	protected static final String COUNTRY = "COUNTRY";
	protected static final String DEPARTMENT = "DEPARTMENT";
	protected static final String COMPANY_NAME1 = "COMPANY_NAME1";
	protected static final String POBOX = "POBOX";
	protected static final String POSTAL_CODE = "POSTAL_CODE";
	protected static final String ROOM_NUMBER = "ROOM_NUMBER";
	protected static final String REGION = "REGION";
	protected static final String STREET = "STREET";
	protected static final String FAX_NUMBER = "FAX_NUMBER";
	protected static final String TELEPHONE_NUMBER = "TELEPHONE_NUMBER";
	protected static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";

	/**
	 * The constructor and clearStrings set every field except Email, Fax, Province and Telephone
	 * to a string; the no-argument constructor leaves those four null.
	 */
	private String ExternalAddressId; // not used with SAP backend - TPD internal usage only
	private String AddressOwner;
	private String AddressType;
	private String Name; // company name
	private String DisplayName;
	private String Name2; // not used with SAP backend
	private String Name3; // not used with SAP backend
	private String Street;
	private String City;
	private String State;
	private String Country;
	private String PostalCode;
	private String StreetSupplement; // not used with SAP backend
	private String RoomNumber;
	private String Department;
	private String Floor; // not used with SAP backend
	private String Building; // not used with SAP backend
	private String PoBox;
	private String HouseNumber;
	private String District; // not used with SAP backend
	private String MailStop; // not used with SAP backend
	private String CreateTimestamp; // not used with SAP backend
	private String ModifyTimestamp; // not used with SAP backend
	private String Email;
	private String Fax;
	private String Province;
	private String Telephone;
	
     private static final IUMTrace trace;
     public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3Address.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)";

     static{ 
	trace = InternalUMFactory.getTrace("$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3Address.java#1 $ from $DateTime: 2002/06/10 16:17:05 $ ($Change: 69302 $)");
     }

	/** Create an empty address.
	 */
	public R3Address() {
	  // Starts every address field as an empty string so getters return "" rather than null,
	  // except for the four contact fields that clearStrings leaves alone.
	  clearStrings();
	}

    /** Create a new address from an R/3 backend address structure.
     */
    public R3Address(JCO.Structure addressStruct) {
      // Settings strings
      City = addressStruct.getString(CITY);
      // Fields the backend structure does not carry are blanked here, so only the backend-read
      // fields can still be null after this block.
      Building = "";
      Country = addressStruct.getString(COUNTRY);
      Department = addressStruct.getString(DEPARTMENT);
      CreateTimestamp = "";
      DisplayName = "";
      District = "";
      ExternalAddressId = "";
      Floor = "";
      HouseNumber = "";
      MailStop = "";
      ModifyTimestamp = "";
      Name = addressStruct.getString(COMPANY_NAME1);
      PoBox = addressStruct.getString(POBOX);
      PostalCode = addressStruct.getString(POSTAL_CODE);
      RoomNumber = addressStruct.getString(ROOM_NUMBER);
      // REGION feeds both State and Province, so the two always match for a backend address.
      State = addressStruct.getString(REGION);

      // Depending on set method to set this...
      setStreet(addressStruct.getString(STREET));
      setAddressType(""); // not set from the backend

      // Fax, province, one phone number and email are read from the backend
      setFax(addressStruct.getString(FAX_NUMBER));
      setProvince(addressStruct.getString(REGION));
      setTelephone(addressStruct.getString(TELEPHONE_NUMBER));
      setEmail(addressStruct.getString(EMAIL_ADDRESS));

      // Catch all non initialized fields!
      if (ExternalAddressId==null) {
      	ExternalAddressId="";
      }
      if (AddressOwner==null) {
      	AddressOwner="";
      }
      if (AddressType==null) {
      	AddressType="";
      }
      if (Name==null) {
      	Name="";
      }
      if (DisplayName==null) {
      	DisplayName="";
      }
      if (Name2==null) {
      	Name2="";
      }
      if (Name3==null) {
      	Name3="";
      }
      if (Street==null) {
      	Street="";
      }
      if (City==null) {
      	City="";
      }
      if (State==null) {
      	State="";
      }
      if (Country==null) {
      	Country="";
      }
      if (PostalCode==null) {
      	PostalCode="";
      }
      if (StreetSupplement==null) {
      	StreetSupplement="";
      }
      if (RoomNumber==null) {
      	RoomNumber="";
      }
      if (Department==null) {
      	Department="";
      }
      if (Floor==null) {
      	Floor="";
      }
      if (Building==null) {
      	Building="";
      }
      if (PoBox==null) {
      	PoBox="";
      }
      if (HouseNumber==null) {
      	HouseNumber="";
      }
      if (District==null) {
      	District="";
      }
      if (MailStop==null) {
      	MailStop="";
      }
      if (Fax==null) {
      	Fax="";
      }
      if (Telephone==null) {
      	Telephone="";
      }
      if (Province==null) {
      	Province="";
      }
      // AddressType is checked a second time here; the repeat does nothing.
      if (AddressType==null) {
      	AddressType="";
      }
      if (CreateTimestamp==null) {
      	CreateTimestamp="";
      }
      if (ModifyTimestamp==null) {
      	ModifyTimestamp="";
      }
    }

	/** Sets an external address id.
	 *
	 * This is not used by the SAP backend - this is used by TPD internally.
	 */
	public void setAddressId(String strAid) {
		ExternalAddressId = strAid;
	}

	/** Sets an address owner.
	 *
	 * This is not used by the SAP backend.
	 */
	public void setAddressOwner(String strAOwner) {
		AddressOwner = strAOwner;
	}

	/** Sets a name.
	 */
	public void setName(String strName) {
		Name = strName;
	}

	/** Sets a display name.
	 * This is not used by the SAP backend.
	 */
	public void setDisplayName(String strDisplayName) {
		DisplayName = strDisplayName;
	}

	/** Sets a name line 2.
	 * This is not used by the SAP backend.
	 */
	public void setNameLine2(String strName2) {
		Name2 = strName2;
	}

	/** Sets a name line 3.
	 * This is not used by the SAP backend.
	 */
	public void setNameLine3(String strName3) {
		Name3 = strName3;
	}

	/** Sets a street.
	 */
	public void setStreet(String strStreet) {
		Street = strStreet;
	}

	/** Sets a city.
	 */
	public void setCity(String strCity) {
		City = strCity;
	}

	/** Sets a state.
	 */
	public void setState(String strState) {
		State = strState;
	}

	/** Sets a country.
	 */
	public void setCountry(String strCountry) {
		Country = strCountry;
	}

	/** Sets a postal code.
	 */
	public void setPostalCode(String strPostalCode) {
		PostalCode = strPostalCode;
	}

	/** Sets a street supplement.
	 * This is not used by the SAP backend.
	 */
	public void setStreetSupplement(String strStreetSup) {
		StreetSupplement = strStreetSup;
	}

	/** Sets a room number.
	 */
	public void setRoomNumber(String strRoomNumber) {
		RoomNumber = strRoomNumber;
	}

	/** Sets a department.
	 */
	public void setDepartment(String strDepartment) {
		Department = strDepartment;
	}

	/** Sets a floor.
	 * This is not used by the SAP backend.
	 */
	public void setFloor(String strFloor) {
		Floor = strFloor;
	}

	/** Sets a building.
	 * This is not used by the SAP backend.
	 */
	public void setBuilding(String strBuilding) {
		Building = strBuilding;
	}

	/** Sets a postal box.
	 */
	public void setPoBox(String strPoBox) {
		PoBox = strPoBox;
	}

	/** Sets a street number.
	 * This is not used by the SAP backend.
	 */
	public void setHouseNumber(String strHouseNumber) {
		HouseNumber = strHouseNumber;
	}

	/** Sets a district.
	 * This is not used by the SAP backend.
	 */
	public void setDistrict(String strDistrict) {
		District = strDistrict;
	}

	/** Sets a mail stop.
	 * This is not used by the SAP backend.
	 */
	public void setMailStop(String strMailStop) {
		MailStop = strMailStop;
	}

	/** Sets a create timestamp.
	 * This is not used by the SAP backend.
	 */
	public void setCreateTimestamp(Date dateCreateTimestamp) {
		 // The Date is kept as text in the default SimpleDateFormat pattern and read back through
		 // getDateFromString, which parses with that same default pattern.
		 CreateTimestamp = new SimpleDateFormat().format(dateCreateTimestamp);
	}

	/** Sets a modify timestamp.
	 * This is not used by the SAP backend.
	 */
	public void setModifyTimestamp(Date dateModifyTimestamp) {
		ModifyTimestamp = new SimpleDateFormat().format(dateModifyTimestamp);
	}

	/** Sets the external address id.
	 * This is not used by the SAP backend.
	 */
	public void setExternalAddressId(String s) {
		ExternalAddressId = s;
	}

	/** Sets the street from the first entry of the list.
	 */
	public void setStreet(List streets) {
		 // Only the first entry is kept. An empty list throws IndexOutOfBoundsException, and the
		 // element must be a String or the cast fails.
		 Street = (String)streets.get(0);
	}

	/** Sets the address type.
	 */
	public void setAddressType(String addressType) {
		 AddressType = addressType;
	}

	/** Sets the fax number.
	 */
	public void setFax(String fax) {
		 Fax = fax;
	}

	/** Sets the province.
	 */
	public void setProvince(String province) {
		 Province = province;
	}

	/** Sets the phone number.
	 */
	public void setTelephone(String telephone) {
		 Telephone = telephone;
	}


	/** Sets the email address.
	 */
	public void setEmail(String email) {
		 Email = email;
	}

	/** Retrieves the address owner.
	 */
	public String getAddressOwner() {
		return AddressOwner;
	}

	/** Retrieves the name.
	 */
	public String getName() {
		return Name;
	}

	/** Retrieves the display name.
	 * This is not used by the SAP backend.
	 */
	public String getDisplayName() {
		return DisplayName;
	}

	/** Retrieves the name line 2.
	 * This is not used by the SAP backend.
	 */
	public String getNameLine2() {
		return Name2;
	}

	/** Retrieves the name line 3.
	 * This is not used by the SAP backend.
	 */
	public String getNameLine3() {
		return Name3;
	}

	/** Retrieves the city.
	 */
	public String getCity() {
		return City;
	}

	/** Retrieves the state.
	 */
	public String getState() {
		return State;
	}

	/** Retrieves the country.
	 */
	public String getCountry() {
		return Country;
	}

	/** Retrieves the postal code.
	 */
	public String getPostalCode() {
		return PostalCode;
	}

	/** Retrieves the street supplement.
	 * This is not used by the SAP backend.
	 */
	public String getStreetSupplement() {
		return StreetSupplement;
	}
	
	/** Retrieves the room number.
	 */
	public String getRoomNumber() {
		return RoomNumber;
	}

	/** Retrieves the department.
	 */
	public String getDepartment() {
		return Department;
	}

	/** Retrieves the floor.
	 * This is not used by the SAP backend.
	 */
	public String getFloor() {
		return Floor;
	}

	/** Retrieves the building.
	 * This is not used by the SAP backend.
	 */
	public String getBuilding() {
		return Building;
	}

	/** Retrieves the postal box.
	 */
	public String getPoBox() {
		return PoBox;
	}

	/** Retrieves the (street) number.
	 * This is not used by the SAP backend.
	 */
	public String getHouseNumber() {
		return HouseNumber;
	}

	/** Retrieves the district.
	 * This is not used by the SAP backend.
	 */
	public String getDistrict() {
		return District;
	}

	/** Retrieves the mail stop.
	 * This is not used by the SAP backend.
	 */
	public String getMailStop() {
		return MailStop;
	}

	/** Retrieves the create timestamp.
	 * This is not used by the SAP backend.
	 */
	public Date getCreateTimestamp() {
		// An empty or unparsable stored string gives the current time, not null, so a blank
		// timestamp reads as "now".
		return getDateFromString(CreateTimestamp);
	}

	/** Retrieves the modify timestamp.
	 * This is not used by the SAP backend.
	 */
	public Date getModifyTimestamp() {
		return getDateFromString(ModifyTimestamp);
	}

	/** Retrieves the external address id.
	 * This is not used by the SAP backend.
	 */
	public String getExternalAddressId() {
		return ExternalAddressId;
	}


	/** Retrieves the street.
	 */
	public List getStreet() {
		// The single street is returned in a new one-element list, so changing the list does not
		// change this address.
		List l = new ArrayList(1);
		l.add(Street);
		return l;
	}

	/** Retrieves the address type.
	 */
	public String getAddressType() {
		return AddressType;
	}

	/** Retrieves the fax number.
	 */
	public String getFax() {
		return Fax;
	}

	/** Retrieves the province.
	 */
	public String getProvince() {
		return Province;
	}

	/** Retrieves the phone number.
	 */
	public String getTelephone() {
		return Telephone;
	}

	/** Retrieves the email address.
	 */
	public String getEmail() {
		return Email;
	}

	/** Provides a simple String representation of the Address.
	 */
	public String toString() {
		// getStreet() returns a List, so the street prints in list brackets, for example "[Main
		// St]".
		return "Housenumber, Street, Streetsuppl.: " +
		            getHouseNumber() + " " + getStreet() + " " + getStreetSupplement() +
		           "\nBuilding: " + getBuilding() +
		           "\nMailstop: " + getMailStop() +
		           "\nPO Box: " + getPoBox() +
		           "\nCity, District, POCode: " + getCity()  + ", " + getDistrict() + " [" + getState() + "] " +
		              getPostalCode() +
		           "\nType: " + getAddressType() + "\nOwner: " + getAddressOwner() +
		            "\nEmail: " + getEmail() + "\nFax: " + getFax();

	}

	/** Clears the address strings (email, fax, province and telephone are left untouched). */
	public void clearStrings() {
      City = "";
      Building = "";
      Country = "";
      Department = "";
      CreateTimestamp =  "";
      DisplayName = "";
      District = "";
      ExternalAddressId =  "";
      Floor =  "";
      HouseNumber =  "";
      MailStop =  "";
      ModifyTimestamp =  "";
      Name =  "";
      PoBox =  "";
      PostalCode = "";
      RoomNumber = "";
      State = "";
      // This passes a String, so it calls the String overload.
      setStreet("");
      AddressOwner = "";
      AddressType = "";
      Name2 = "";
      Name3 = "";
      StreetSupplement = "";
	}

	/** Helper: parses a date string with the default format, falling back to the current date.
	 */
	static Date getDateFromString(String dateString) {
		// No pattern is given, so the pattern comes from the default locale and the parse result
		// can differ between locales.
		SimpleDateFormat format = new SimpleDateFormat();
		Date result = null;
		try {
			result = format.parse(dateString);
		} catch (ParseException e) {
			trace.errorT("getDateFromString","could not parse the date",e);
			result = new Date();
		}
		return result;
	}
}
